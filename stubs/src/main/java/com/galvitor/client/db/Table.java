// Stand-in for the document database's client library (not served by any registry).
package com.galvitor.client.db;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ojai.Document;

public class Table extends com.galvitor.db.Table {

    public Table(File dir) {
        super(dir);
    }

    /**
     * Writes the document as the file named by its _id; it is done when this returns.
     */
    public void insertOrReplaceAsync(Document document) throws IOException {
        Files.write(new File(dir, document.getIdString()).toPath(), document.asJsonString().getBytes(StandardCharsets.UTF_8));
    }
}
