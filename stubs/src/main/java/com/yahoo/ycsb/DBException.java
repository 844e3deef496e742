// Stand-in for the YCSB client's DBException (the YCSB client is not served by any registry).
package com.yahoo.ycsb;

public class DBException extends Exception {

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
