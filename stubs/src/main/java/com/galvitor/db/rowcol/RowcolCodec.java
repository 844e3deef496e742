// Stand-in for the document database's client library (not served by any registry): a document is
// stored as its JSON text.
package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.ojai.Document;

public class RowcolCodec {

    public static ByteBuffer encode(Document document) {
        return ByteBuffer.wrap(document.asJsonString().getBytes(StandardCharsets.UTF_8));
    }
}
