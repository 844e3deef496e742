// Stand-in for the document database's client library (not served by any registry). Tables are
// folders under one root, the system property galvitor.db.root (default: the temp folder's
// galvitor-db), shared by every JVM on the machine.
package com.galvitor.db.impl;

import com.galvitor.db.Admin;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.DBException;

import java.io.File;

import org.apache.hadoop.conf.Configuration;

public class MapRDBImpl {

    public static File tableDir(String path) {
        String root = System.getProperty("galvitor.db.root", new File(System.getProperty("java.io.tmpdir"), "galvitor-db").getPath());
        return new File(root, path);
    }

    public static boolean tableExists(String path) {
        return tableDir(path).isDirectory();
    }

    public static Table getTable(String path) {
        if (!tableExists(path)) {
            throw new DBException("Table not found: " + path);
        }
        return new Table(tableDir(path));
    }

    public static Admin newAdmin(Configuration conf) {
        return new Admin();
    }

    public static TableDescriptor newTableDescriptor() {
        return new TableDescriptor();
    }

    public static FamilyDescriptor newDefaultFamilyDescriptor() {
        return new FamilyDescriptor("default", "");
    }

    public static FamilyDescriptor newFamilyDescriptor(String name, String jsonPath) {
        return new FamilyDescriptor(name, jsonPath);
    }
}
