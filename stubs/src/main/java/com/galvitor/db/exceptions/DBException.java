// Stand-in for the document database's client library (not served by any registry).
package com.galvitor.db.exceptions;

public class DBException extends RuntimeException {

    public DBException(String message) {
        super(message);
    }
}
