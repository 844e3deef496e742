/*
 * Holds the tableinfo section and creates the table through the admin tool chosen by its type.
 */
package com.galvitor.ycsb.config;

import com.galvitor.ycsb.db.MapRDBAdminClient;
import com.yahoo.ycsb.db.HBaseAdminClient;

import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class TableInfo {
    private String table;
    private String family;
    private String type;
    private boolean multicf;

    public String getTable() {
        return table;
    }

    public String getFamily() {
        return family;
    }

    public String getType() {
        return type;
    }

    public boolean getMulticf() {
        return multicf;
    }

    /**
     * Creates the table with the admin tool of its type: document tables for json and json-java,
     * HBase for any other. True when the tool returns 0.
     */
    public boolean createTable(Config config) throws Exception {
        Tool admin = "json".equalsIgnoreCase(type) || "json-java".equalsIgnoreCase(type)
                ? new MapRDBAdminClient() : new HBaseAdminClient();
        // ToolRunner parses the -D options into the tool's configuration and leaves "create" and
        // the table path as its arguments. A table that already exists makes the tools return 1,
        // so this call then yields false.
        return ToolRunner.run(admin, new String[] {"-Dfamily=" + family, "-Dmulticf=" + multicf, "create", table}) == 0;
    }
}
