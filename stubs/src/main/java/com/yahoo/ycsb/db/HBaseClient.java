// Stand-in for the YCSB client's HBase binding (the YCSB client is not served by any registry), on
// hbase-client 1.7.2. Each field is a column of the family named by the property "columnfamily".
package com.yahoo.ycsb.db;

import com.yahoo.ycsb.ByteArrayByteIterator;
import com.yahoo.ycsb.ByteIterator;
import com.yahoo.ycsb.DB;
import com.yahoo.ycsb.DBException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Put, Get, Scan and Delete on one HBase table; 0 on success, 1 for a missing row, -1 on an error.
 */
public class HBaseClient extends DB {
    private static final Logger _logger = LoggerFactory.getLogger(HBaseClient.class);

    private Connection connection;
    private Table table;
    private byte[] family;

    @Override
    public void init() throws DBException {
        // Nothing here checks that columnfamily is set before it is used, unlike YCSB's HBase
        // binding, which throws a DBException when the property is missing.
        family = Bytes.toBytes(getProperty("columnfamily"));
        try {
            connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
        } catch (IOException e) {
            throw new DBException("Unable to connect to HBase", e);
        }
    }

    @Override
    public void cleanup() throws DBException {
        try {
            if (table != null) {
                table.close();
            }
            connection.close();
        } catch (IOException e) {
            throw new DBException("Unable to close the HBase connection", e);
        }
    }

    /**
     * After the first call, the name is ignored and the first table is kept. YCSB's HBase binding
     * instead opens the table again when the name changes.
     */
    private Table table(String name) throws IOException {
        if (table == null) {
            table = connection.getTable(TableName.valueOf(name));
        }
        return table;
    }

    private static HashMap<String, ByteIterator> row(Result result) {
        HashMap<String, ByteIterator> row = new HashMap<>();
        for (Cell cell : result.rawCells()) {
            row.put(Bytes.toString(CellUtil.cloneQualifier(cell)), new ByteArrayByteIterator(CellUtil.cloneValue(cell)));
        }
        return row;
    }

    @Override
    public int read(String tableName, String key, Set<String> fields, HashMap<String, ByteIterator> result) {
        Get get = new Get(Bytes.toBytes(key));
        if (fields == null) {
            get.addFamily(family);
        } else {
            for (String field : fields) {
                get.addColumn(family, Bytes.toBytes(field));
            }
        }
        try {
            Result row = table(tableName).get(get);
            if (row.isEmpty()) {
                return 1;
            }
            result.putAll(row(row));
            return 0;
        } catch (IOException e) {
            _logger.error("Read of {} failed", key, e);
            return -1;
        }
    }

    @Override
    public int scan(String tableName, String startkey, int recordcount, Set<String> fields,
            Vector<HashMap<String, ByteIterator>> result) {
        Scan scan = new Scan(Bytes.toBytes(startkey));
        scan.setCaching(recordcount);
        if (fields == null) {
            scan.addFamily(family);
        } else {
            for (String field : fields) {
                scan.addColumn(family, Bytes.toBytes(field));
            }
        }
        try (ResultScanner scanner = table(tableName).getScanner(scan)) {
            for (Result row = scanner.next(); row != null && result.size() < recordcount; row = scanner.next()) {
                result.add(row(row));
            }
            return 0;
        } catch (IOException e) {
            _logger.error("Scan from {} failed", startkey, e);
            return -1;
        }
    }

    @Override
    public int update(String tableName, String key, HashMap<String, ByteIterator> values) {
        Put put = new Put(Bytes.toBytes(key));
        for (Map.Entry<String, ByteIterator> value : values.entrySet()) {
            put.addColumn(family, Bytes.toBytes(value.getKey()), value.getValue().toString().getBytes(StandardCharsets.UTF_8));
        }
        try {
            table(tableName).put(put);
            return 0;
        } catch (IOException e) {
            _logger.error("Put of {} failed", key, e);
            return -1;
        }
    }

    @Override
    public int insert(String tableName, String key, HashMap<String, ByteIterator> values) {
        return update(tableName, key, values);
    }

    @Override
    public int delete(String tableName, String key) {
        try {
            table(tableName).delete(new Delete(Bytes.toBytes(key)));
            return 0;
        } catch (IOException e) {
            _logger.error("Delete of {} failed", key, e);
            return -1;
        }
    }
}
