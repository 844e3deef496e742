/*
 * Command-line Hadoop tool that creates, drops, enables or disables one HBase table. run reads the
 * operation and table name from the two positional arguments and the other settings from the
 * configuration, then run0 opens an admin connection, keeps it in admin_ for the operation methods
 * and dispatches on the operation. CREATE pre-splits the new table using row keys built by
 * getSplits.
 */
package com.yahoo.ycsb.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseAdminClient extends Configured implements Tool {

  private static final Logger _logger = LoggerFactory.getLogger(HBaseAdminClient.class);

  private static final String PARAM_NAME_NUM_REGIONS = "num_regions";
  private static final String PARAM_NAME_FAMILY = "family";
  private static final String PARAM_NAME_COMPRESSION = "compression";
  private static final String PARAM_NAME_TYPE = "type";
  private static final String PARAM_NAME_KEY_PREFIX = "key_prefix";

  private static final int PARAM_NAME_NUM_REGIONS_DEFAULT = 100;
  private static final String PARAM_NAME_FAMILY_DEFAULT = "family";
  private static final String PARAM_NAME_COMPRESSION_DEFAULT = "NONE";
  private static final String PARAM_NAME_TYPE_DEFAULT = "hbase";
  private static final String PARAM_NAME_KEY_PREFIX_DEFAULT = "user";

  public enum Operation {
    CREATE, DROP, ENABLE, DISABLE
  }

  public HBaseAdminClient() {
    super(HBaseConfiguration.create());
  }

  /**
   * Set by run0 and valid only while its try-with-resources block is open; the operation methods
   * depend on it.
   */
  HBaseAdmin admin_;

  String compression_;

  protected int num_splits_;
  protected TableName tablename_;
  protected String family_;
  protected String type_;
  protected String key_prefix_;

  protected Operation operation_;



  public int run(String[] args) throws Exception
  {
    // Generic options such as -Dnum_regions=10 are folded into getConf, so only the operation and
    // table name should remain.
    final String[] otherArgs = new GenericOptionsParser(getConf(),args).getRemainingArgs();
    if ((otherArgs == null) || (otherArgs.length !=2))
    {
      usage();
      return 1;
    }

    tablename_ = TableName.valueOf(otherArgs[1]);
    // Upper-casing makes the operation case-insensitive; an unknown name makes valueOf throw
    // IllegalArgumentException.
    operation_ = Operation.valueOf(otherArgs[0].toUpperCase());
    family_ = getConf().get(PARAM_NAME_FAMILY, PARAM_NAME_FAMILY_DEFAULT);
    type_ = getConf().get(PARAM_NAME_TYPE, PARAM_NAME_TYPE_DEFAULT).toUpperCase();
    key_prefix_ = getConf().get(PARAM_NAME_KEY_PREFIX, PARAM_NAME_KEY_PREFIX_DEFAULT);
    compression_ = getConf().get(PARAM_NAME_COMPRESSION, PARAM_NAME_COMPRESSION_DEFAULT).toUpperCase();
    // Holds the number of split points, one fewer than the requested regions: the default of 100
    // regions gives 99 splits.
    num_splits_ = getConf().getInt(PARAM_NAME_NUM_REGIONS, PARAM_NAME_NUM_REGIONS_DEFAULT) - 1;
    return run0();
  }

  protected int run0() throws IOException {
    try (HBaseAdmin admin = new HBaseAdmin(getConf())) {
      admin_ = admin;
      switch(operation_) {
        case CREATE:
          return createTable();
        case DROP:
          return dropTable();
        case ENABLE:
          return enableTable();
        case DISABLE:
          return disableTable();
        default:
          return 1;
      }
    }
  }

  /**
   * Returns 0 whether the table gets disabled here or was already disabled; a failed disable is
   * logged and rethrown.
   */
  protected int disableTable() throws IOException {
    int result = 0;
    if (admin_.isTableEnabled(tablename_)) {
      _logger.info("Disabling table: {}",tablename_);
      try {
        admin_.disableTable(tablename_);
        _logger.info("Table: {} disabled", tablename_);
      } catch (IOException e) {
        _logger.error("Error disabling table: " + tablename_ + ".\n", e);
        throw e;
      }
    } else {
      _logger.info("Table: {} is already disabled.",tablename_);
    }
    return result;
  }

  protected int enableTable() throws IOException {
    int result = 0;
    // Same shape as disableTable: already enabled is not an error and still returns 0.
    if(admin_.isTableDisabled(tablename_)) {
      _logger.info("Enabling table: "+tablename_);
      try {
        admin_.enableTable(tablename_);
        _logger.info("Table: {} enabled.",tablename_);
      } catch (IOException e) {
        _logger.error("Error enabling table: " + tablename_ + ".", e);
        throw e;
      }
    } else {
      _logger.info("Table: {} is already enabled.",tablename_);
    }
    return result;
  }

  protected int dropTable() throws IOException {
    int result = 0;
    // HBase deletes only disabled tables, so the table is disabled first; disableTable skips this
    // if it is already disabled.
    result = disableTable();
    _logger.info("Deleting table: "+tablename_);
    try {
      admin_.deleteTable(tablename_);
      _logger.info("Table: {} deleted.",tablename_);
    } catch (IOException e) {
      _logger.error("Error deleting table: " + tablename_ + ".",e);
      throw e;
    }
    return result;
  }

  protected int createTable() throws IOException {
    int result = 0;
    if (admin_.tableExists(tablename_)) {
      _logger.error("Table: {} already exists.",tablename_);
      // An existing table is left unchanged and reported through exit code 1.
      result = 1;
    } else {
      _logger.info("Creating table: {} with column family: {} and total {} regions.", tablename_, family_, (num_splits_ + 1));
      HTableDescriptor descriptor = new HTableDescriptor(tablename_);
      HColumnDescriptor family = new HColumnDescriptor(family_);
      // The upper-cased setting must match a Compression.Algorithm constant name such as NONE;
      // otherwise valueOf throws IllegalArgumentException.
      family.setCompressionType(Compression.Algorithm.valueOf(compression_));
      descriptor.addFamily(family);
      // Stores the upper-cased type setting, "HBASE" by default, as a TABLETYPE attribute on the
      // table descriptor.
      descriptor.setValue("TABLETYPE", type_);
      try {
        admin_.createTable(descriptor, getSplits());
        _logger.info("Table: {} created.",tablename_);
      } catch (IOException e) {
        _logger.error("Error creating table: "+tablename_+".\n"+e.getMessage());
        throw e;
      }
    }
    return result;
  }

  protected void usage() {
    System.out.println("HBaseAdminClient 1.0\n"
        + "Usage:\n");
    System.out.println("" + this.getClass().getName()
        + " [-Doption=value]... <operation> <table_path>");
    return;
  }

  protected byte[][] getSplits() {
    long start = (long) 1e6;
    long end = 9999999L;
    // Splits are spaced evenly over the 7-digit range; Math.max avoids dividing by zero for a
    // single region. With 99 splits, delta = 8999999/99 = 90909, giving keys from prefix+1090909
    // up to prefix+9999991.
    long delta = (end - start)/Math.max(num_splits_, 1);
    List<String> splitKeys = new ArrayList<String>();
    long split = start;
    for (int i=0; i<num_splits_; i++) {
      split = split + delta;
      splitKeys.add(key_prefix_ + split);
    }
    // Every number has seven digits and the same prefix, so string order equals numeric order; the
    // sort keeps the keys ascending as HBase requires.
    Collections.sort(splitKeys);
    _logger.info("Split keys: {}", splitKeys);
    byte[][] splits = new byte[num_splits_][];
    int i=0;
    for (String key: splitKeys) {
      // Uses the platform default charset to turn each key into bytes.
      splits[i++] = key.getBytes();
    }
    return splits;
  }

  public static void main(String[] args) throws InterruptedException, ExecutionException, Exception {
    _logger.info("Starting HBaseAdminClient");
    // ToolRunner applies the generic options and calls run, whose return value becomes the process
    // exit code.
    int ret = ToolRunner.run(new HBaseAdminClient(), args);
    System.exit(ret);
  }

}
