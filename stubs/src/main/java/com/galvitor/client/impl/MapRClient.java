// Stand-in for the document database's client library (not served by any registry).
package com.galvitor.client.impl;

import com.galvitor.client.db.Table;
import com.galvitor.db.impl.MapRDBImpl;

import java.io.IOException;

public class MapRClient {
    public void start() {
    }

    public void stop() {
    }

    public Table getTable(String path) throws IOException {
        if (!MapRDBImpl.tableExists(path)) {
            throw new IOException("Table not found: " + path);
        }
        return new Table(MapRDBImpl.tableDir(path));
    }
}
