/*
 * Base of the builders that turn one YCSB record's field values into a document; subclasses read
 * their choice of layout and the schema from the shared Config.
 */
package com.galvitor.ycsb.db;

import com.yahoo.ycsb.ByteIterator;

import java.util.Map;

import org.ojai.Document;

/**
 * Builds the document that is stored for one YCSB record.
 */
public abstract class DocumentBuilder {

    public static class Config {
        /**
         * "ycsb", or "withschema" to build the fields of the schema.
         */
        public String type = "ycsb";
        /**
         * Field name to field length, in field order.
         */
        public Map<String, Integer> schema;
    }

    /**
     * Kept by reference, so newDocument reads type and schema from it on each call.
     */
    protected final Config config;

    protected DocumentBuilder(Config config) {
        this.config = config;
    }

    public abstract Document newDocument(Map<String, ByteIterator> values);
}
