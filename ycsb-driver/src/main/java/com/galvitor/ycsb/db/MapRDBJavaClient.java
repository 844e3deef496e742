/*
 * YCSB database binding that only inserts: each insert builds a document from the YCSB values,
 * sets the key as its id and writes it asynchronously. All instances share one static client,
 * started by the first init and stopped when the last cleanup brings a reference count to zero.
 * They also share one document builder config, loaded on the first insert. Each instance caches
 * the table it first writes to.
 */
package com.galvitor.ycsb.db;

import com.galvitor.client.ConnectionFactory;
import com.galvitor.client.db.Table;
import com.galvitor.client.impl.Constant;
import com.galvitor.client.impl.MapRClient;
import com.galvitor.ycsb.config.Config;
import com.yahoo.ycsb.ByteIterator;
import com.yahoo.ycsb.DB;
import com.yahoo.ycsb.DBException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.ojai.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapRDBJavaClient extends DB {

  private static final Logger _logger = LoggerFactory.getLogger(MapRDBJavaClient.class);

  public static final int Ok = 0;
  public static final int ServerError = -1;
  private static AtomicInteger insertCount = new AtomicInteger(0);
  /**
   * Counts init calls not yet matched by cleanup.
   */
  private static AtomicInteger mapRClientRefCount = new AtomicInteger(0);

  private volatile Table table_ = null;
  private static volatile MapRClient client = null;
  private static volatile DocumentBuilder.Config config_;

  /**
   * Class-level synchronization ensures that only one client is created even when several threads
   * call init together.
   */
  private static synchronized MapRClient getMapRClient() {
    if (client == null) {
      client = ConnectionFactory.getConnection();
      client.start();
    }
    mapRClientRefCount.incrementAndGet();
    return client;
  }

  private static synchronized void stopMapRClient() {
    int refCount = mapRClientRefCount.decrementAndGet();
    if ((refCount == 0) && (client != null)) {
      client.stop();
      client = null;
      _logger.debug(insertCount.intValue() + " documents were inserted");
    }
  }

  public void init()
  {
    getMapRClient();
  }

  public void cleanup()
    throws DBException
  {
    stopMapRClient();
  }

    /**
     * The first caller's file decides the config for the whole JVM. Later calls return the cached
     * config whatever file they pass, and a null file gives a default Config.
     */
    private static synchronized DocumentBuilder.Config getConfig(final String file) throws DBException {

      if (config_ == null) {

        try {
          if (file != null) {
            config_ = Config.load(new File(file)).getBenchmark().getDocumentBuilderConfig();
          }
          else {
            config_ = new DocumentBuilder.Config() ;
          }
        }
        catch (IOException e) {
          throw new DBException("Unable to load the specified config file: " + file, e);
        }
      }
      return config_ ;
    }

  /**
   * Only insert is supported; scan, read, update and delete throw UnsupportedOperationException
   * instead of returning an error code.
   */
  public int scan(String tableName, String startkey, int recordcount, Set<String> fields, Vector<HashMap<String, ByteIterator>> result)
  {
    throw new UnsupportedOperationException("Scan is not supported for MapR DB Java client.");
  }

  public int read(String tableName, String key, Set<String> fields, HashMap<String, ByteIterator> result)
  {
    throw new UnsupportedOperationException("Read is not supported for MapR DB Java client.");
  }

  public int update(String tableName, String key, HashMap<String, ByteIterator> values)
  {
    throw new UnsupportedOperationException("Update is not supported for MapR DB Java client.");
  }

  public int insert(String tableName, String key, HashMap<String, ByteIterator> values)
  {
    try {

      Table table = getTable(tableName);

      DocumentBuilder.Config config = getConfig(getProperty("dbconfigfile"));
      DocumentBuilder recordBuilder = new YCSBDocumentBuilder(config) ;
      Document record = recordBuilder.newDocument(values) ;
      // The YCSB key becomes the document id, so inserting the same key again replaces the earlier
      // document.
      record.setId(key);

      // The result of the asynchronous write is not awaited, so Ok means the write was issued.
      table.insertOrReplaceAsync(record);

      insertCount.incrementAndGet();
      // Each call pauses the calling thread after issuing the write; an interrupt during the pause
      // is caught below and returns ServerError.
      TimeUnit.MICROSECONDS.sleep(Constant.YCSB_INSERT_SLEEP_MICROSECONDS);

      return Ok;
    } catch (Exception e) {
      _logger.error(e.getMessage(), e);
    }

    return ServerError;
  }

  public int delete(String tableName, String key)
  {
    throw new UnsupportedOperationException("Delete is not supported for MapR DB Java client.");
  }

  /**
   * Double-checked locking on the volatile field creates the table once per instance. The first
   * tableName sticks, and init must already have set client.
   */
  private Table getTable(String tableName)
    throws DBException, IOException
  {
    if (table_ == null) {
      synchronized (this) {
        if (table_ == null) {
          table_ = client.getTable(tableName);
        }
      }
    }
    return table_;
  }
}
