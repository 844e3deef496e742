// Stand-in for the document database's client library (not served by any registry).
package com.galvitor.db;

import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.impl.MapRDBImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Admin {

    /**
     * Makes the table's folder and records its families and split keys in it, one a line.
     */
    public void createTable(TableDescriptor descriptor, String[] splitKeys) {
        File dir = MapRDBImpl.tableDir(descriptor.getPath());
        if (dir.exists()) {
            throw new TableExistsException("Table exists: " + descriptor.getPath());
        }
        List<String> lines = new ArrayList<>();
        for (FamilyDescriptor family : descriptor.getFamilies()) {
            lines.add("family " + family);
        }
        for (String split : splitKeys) {
            lines.add("split " + split);
        }
        try {
            Files.createDirectories(dir.toPath());
            Files.write(new File(dir, Table.DESCRIPTOR).toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DBException("Unable to create " + descriptor.getPath() + ": " + e.getMessage());
        }
    }
}
