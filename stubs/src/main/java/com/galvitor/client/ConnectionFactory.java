// Stand-in for the document database's client library (not served by any registry).
package com.galvitor.client;

import com.galvitor.client.impl.MapRClient;

public class ConnectionFactory {
    private static final MapRClient CLIENT = new MapRClient();

    public static MapRClient getConnection() {
        return CLIENT;
    }
}
