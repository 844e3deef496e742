// Stand-in for the document database's client library (not served by any registry).
package com.galvitor.client.impl;

public class Constant {
    public static final long YCSB_INSERT_SLEEP_MICROSECONDS = 10;
}
