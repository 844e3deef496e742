// Stand-in for the document database's client library (not served by any registry).
package com.galvitor.db;

/**
 * A column family of a table: its name, the field path it holds and its storage options.
 */
public class FamilyDescriptor {

    public enum Compression {
        None
    }

    private final String name;
    private final String jsonPath;
    private Compression compression = Compression.None;
    private boolean inMemory;

    public FamilyDescriptor(String name, String jsonPath) {
        this.name = name;
        this.jsonPath = jsonPath;
    }

    public FamilyDescriptor setCompression(Compression compression) {
        this.compression = compression;
        return this;
    }

    public FamilyDescriptor setInMemory(boolean inMemory) {
        this.inMemory = inMemory;
        return this;
    }

    @Override
    public String toString() {
        return name + " " + jsonPath + " " + compression + (inMemory ? " inmemory" : "");
    }
}
