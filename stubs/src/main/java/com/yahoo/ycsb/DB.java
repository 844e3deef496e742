// Stand-in for the YCSB client's DB, the base of every binding (the YCSB client is not served by
// any registry).
package com.yahoo.ycsb;

import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * A database binding. Client makes one per thread, hands it the -p properties, calls init, the
 * operations (0 is success) and cleanup.
 */
public abstract class DB {
    private Properties properties = new Properties();

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void init() throws DBException {
    }

    public void cleanup() throws DBException {
    }

    public abstract int read(String table, String key, Set<String> fields, HashMap<String, ByteIterator> result);

    public abstract int scan(String table, String startkey, int recordcount, Set<String> fields,
            Vector<HashMap<String, ByteIterator>> result);

    public abstract int update(String table, String key, HashMap<String, ByteIterator> values);

    public abstract int insert(String table, String key, HashMap<String, ByteIterator> values);

    public abstract int delete(String table, String key);
}
