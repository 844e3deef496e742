/*
 * Exercises HBaseAdminClient through ToolRunner against a live HBase and checks each effect with
 * the HBase Admin API. It also runs the Launcher from the jar on an HBase table created by
 * TableInfo.
 */
package com.galvitor.ycsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.ycsb.config.Config;
import com.galvitor.ycsb.config.ConfigTest;
import com.yahoo.ycsb.db.HBaseAdminClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HBaseAdminClient and HBase tables in the Launcher, against the HBase that .ci/services starts.
 */
public class HBaseIT {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int admin(String... args) throws Exception {
        return ToolRunner.run(new HBaseAdminClient(), args);
    }

    @Test
    public void adminClientCreatesDisablesEnablesAndDropsATable() throws Exception {
        // The time suffix keeps table names apart between runs on the same HBase.
        String table = "admin" + System.currentTimeMillis();
        TableName name = TableName.valueOf(table);
        try (Connection connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
                Admin hbase = connection.getAdmin()) {
            // num_regions=3 presplits the table, so three regions exist right after create.
            assertEquals(0, admin("-Dfamily=f", "-Dnum_regions=3", "-Dcompression=NONE", "create", table));
            assertEquals(3, hbase.getTableRegions(name).size());
            assertTrue(hbase.getTableDescriptor(name).hasFamily("f".getBytes(StandardCharsets.UTF_8)));
            // Creating an existing table is reported with exit code 1, not an exception.
            assertEquals(1, admin("create", table));
            assertEquals(0, admin("disable", table));
            assertTrue(hbase.isTableDisabled(name));
            assertEquals(0, admin("enable", table));
            assertTrue(hbase.isTableEnabled(name));
            assertEquals(0, admin("drop", table));
            assertFalse(hbase.tableExists(name));
            // After the drop the name is free again, and num_regions=1 leaves the table unsplit.
            assertEquals(0, admin("-Dnum_regions=1", "create", table));
            assertEquals(1, hbase.getTableRegions(name).size());
            assertEquals(0, admin("drop", table));
        }
        // A call with no command also returns 1.
        assertEquals(1, admin());
    }

    @Test(expected = IOException.class)
    public void adminClientFailsWhenTheTableCannotBeDisabled() throws Exception {
        // The meta table cannot be disabled, and the client reports this as an IOException rather
        // than as an exit code.
        admin("disable", TableName.META_TABLE_NAME.getNameAsString());
    }

    @Test
    public void launcherLoadsItsRecordsAndReadsThemBack() throws Exception {
        File dir = folder.getRoot();
        new File(dir, "logs").mkdir();
        // Pairs: the jar becomes the class path, the table gets a unique name, the type hbase
        // selects HBaseAdminClient, and the mix workload turns from inserts to reads.
        File conf = ConfigTest.sampleWith(dir, "\"classpath\": null", "\"classpath\": \"" + LauncherIT.JAR + "\"",
                "/tables/usertable", "launcher" + System.currentTimeMillis(), "\"json-java\"", "\"hbase\"",
                "\"readproportion\": \"0\", \"insertproportion\": \"1\"", "\"readproportion\": \"1\", \"updateproportion\": \"0\"");
        Config config = Config.load(conf);
        assertTrue(config.getTableInfo().createTable(config));
        // The id file "0:1" makes this the only node, so it loads all 178 records.
        Files.write(new File(dir, "id").toPath(), "0:1\n".getBytes(StandardCharsets.UTF_8));

        LauncherIT.run(0, dir, "com.galvitor.ycsb.Launcher", conf.getName());

        String load = new String(Files.readAllBytes(new File(dir, "logs/load_status.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(load, load.contains("[INSERT], Return=OK, 178"));
        String run = new String(Files.readAllBytes(new File(dir, "logs/run_status.log").toPath()), StandardCharsets.UTF_8);
        // All 200 run operations are reads that return OK.
        assertTrue(run, run.contains("[READ], Return=OK, 200"));
    }
}
