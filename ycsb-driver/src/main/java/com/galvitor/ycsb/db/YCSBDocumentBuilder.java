/*
 * Chooses on each call between the plain YCSB layout and the schema layout of its parent, using
 * the type in the shared Config.
 */
package com.galvitor.ycsb.db;

import com.yahoo.ycsb.ByteIterator;

import java.util.Map;

import org.ojai.Document;
import org.ojai.json.Json;

/**
 * One string field per YCSB value; with the type "withschema" the schema's fields instead, so the
 * stored size matches the one Benchmark computes.
 */
public class YCSBDocumentBuilder extends SchemaDocumentBuilder {

    public YCSBDocumentBuilder(Config config) {
        super(config);
    }

    @Override
    public Document newDocument(Map<String, ByteIterator> values) {
        // The check ignores case, so "WithSchema" also selects the schema layout; any other type
        // falls through to the YCSB layout.
        if ("withschema".equalsIgnoreCase(config.type)) {
            return super.newDocument(values);
        }
        Document document = Json.newDocument();
        // Unlike the schema path, this one needs a non-null map with non-null values.
        for (Map.Entry<String, ByteIterator> value : values.entrySet()) {
            document.set(value.getKey(), value.getValue().toString());
        }
        return document;
    }
}
