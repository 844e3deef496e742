// Stand-in for the document database's client library (not served by any registry).
package com.galvitor.db;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.json.Json;

/**
 * A table: a folder holding one JSON file per document, named by its _id.
 */
public class Table implements AutoCloseable {

    public enum TableOption {
        EXCLUDEID
    }

    /** The file that records the table's families and split keys. */
    public static final String DESCRIPTOR = ".table";

    protected final File dir;
    private final EnumSet<TableOption> options = EnumSet.noneOf(TableOption.class);

    public Table(File dir) {
        this.dir = dir;
    }

    public Table setOption(TableOption option, boolean value) {
        if (value) {
            options.add(option);
        } else {
            options.remove(option);
        }
        return this;
    }

    /**
     * Every document, in _id order.
     */
    public DocumentStream find() throws IOException {
        String[] ids = dir.list((folder, name) -> !name.startsWith("."));
        Arrays.sort(ids);
        StringBuilder documents = new StringBuilder();
        for (String id : ids) {
            String json = new String(Files.readAllBytes(new File(dir, id).toPath()), StandardCharsets.UTF_8);
            if (options.contains(TableOption.EXCLUDEID)) {
                Document document = Json.newDocument(json);
                document.delete("_id");
                json = document.asJsonString();
            }
            documents.append(json).append('\n');
        }
        return Json.newDocumentStream(new ByteArrayInputStream(documents.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void close() {
    }
}
