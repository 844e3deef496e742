// Stand-in for the document database's client library (not served by any registry).
package com.galvitor.db;

import java.util.ArrayList;
import java.util.List;

public class TableDescriptor {
    private String path;
    private final List<FamilyDescriptor> families = new ArrayList<>();

    public TableDescriptor setPath(String path) {
        this.path = path;
        return this;
    }

    public String getPath() {
        return path;
    }

    public TableDescriptor addFamily(FamilyDescriptor family) {
        families.add(family);
        return this;
    }

    public List<FamilyDescriptor> getFamilies() {
        return families;
    }
}
