// Stand-in for the document database's client library (not served by any registry).
package com.galvitor.db.exceptions;

public class TableExistsException extends DBException {

    public TableExistsException(String message) {
        super(message);
    }
}
