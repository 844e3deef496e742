/*
 * Builds documents whose fields follow the configured schema, so every stored record has the same
 * field set whatever YCSB passes.
 */
package com.galvitor.ycsb.db;

import com.yahoo.ycsb.ByteIterator;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.ojai.Document;
import org.ojai.json.Json;

/**
 * One string field per schema entry: the YCSB value of that field when given, else random
 * characters of the schema's length.
 */
public class SchemaDocumentBuilder extends DocumentBuilder {

    public SchemaDocumentBuilder(Config config) {
        super(config);
    }

    @Override
    public Document newDocument(Map<String, ByteIterator> values) {
        Document document = Json.newDocument();
        // Only schema names are written: YCSB values under other keys are dropped, and a schema
        // field missing from values gets random text.
        for (Map.Entry<String, Integer> field : config.schema.entrySet()) {
            // A null map is allowed and makes every field random.
            ByteIterator value = values == null ? null : values.get(field.getKey());
            document.set(field.getKey(), value != null ? value.toString() : randomString(field.getValue()));
        }
        return document;
    }

    private static String randomString(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Lowercase letters only, drawn from the calling thread's own generator; a length of 0
            // gives an empty string.
            text.append((char) ('a' + ThreadLocalRandom.current().nextInt(26)));
        }
        return text.toString();
    }
}
