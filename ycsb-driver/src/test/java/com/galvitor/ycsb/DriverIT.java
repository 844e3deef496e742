/*
 * Runs the Driver main class as a child JVM on a sample config widened to two local nodes. It then
 * checks the per-node log tarballs, the loaded records and the summary log. It also checks the
 * failures for an existing table and for a missing java binary.
 */
package com.galvitor.ycsb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.ycsb.config.ConfigTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Driver on two nodes, 127.0.0.1 and 127.0.0.2, over the sshd that .ci/services starts.
 */
public class DriverIT {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Points the document database at db under the temp folder; passed both to the Driver JVM and,
     * through the java args, to the node JVMs.
     */
    private String root() {
        return "-Dgalvitor.db.root=" + new File(folder.getRoot(), "db");
    }

    private File config(String... fromTo) throws Exception {
        List<String> pieces = new ArrayList<>(Arrays.asList("\"127.0.0.1\"", "\"127.0.0.[1-2]\"", "\"-Xmx256m\"", "\"-Xmx256m\", \"" + root() + "\""));
        pieces.addAll(Arrays.asList(fromTo));
        return ConfigTest.sampleWith(folder.getRoot(), pieces.toArray(new String[0]));
    }

    private String runDriver(int exitCode, File conf, String session) throws Exception {
        return LauncherIT.run(exitCode, folder.getRoot(), root(), "com.galvitor.ycsb.Driver", conf.getName(), session);
    }

    @Test
    public void driverRunsBothNodesAndBringsTheirLogsBack() throws Exception {
        File conf = config();
        runDriver(0, conf, "mysession");

        for (String host : new String[] {"127.0.0.1", "127.0.0.2"}) {
            File tarball = new File(folder.getRoot(), "logs/ycsb_mysession_" + host + ".tar.bz2");
            String content = list(tarball);
            assertTrue(content, content.contains("logs/load_out.log") && content.contains("logs/hostname") && content.contains("conf.json"));
        }
        File table = new File(folder.getRoot(), "db/tables/usertable");
        // 200000 bytes over 1123 per row gives 178 records, user0 to user177, split over the two
        // nodes.
        for (int i = 0; i < 178; i++) {
            assertTrue("user" + i, new File(table, "user" + i).exists());
        }
        assertTrue(new File(folder.getRoot(), "logs/dbsummary_out.log").length() > 0);

        // The same table again: its creation fails, so the second session exits with 1.
        String output = runDriver(1, conf, "again");
        assertTrue(output, output.contains("Unable to create table"));
        assertFalse(new File("/var/ycsb/again_0_dir").exists());
    }

    @Test
    public void driverStopsWhenJavaIsMissingOnTheNodes() throws Exception {
        // The java binary becomes a path that does not exist, and table creation is switched off.
        File conf = config("\"/usr/bin/java\"", "\"/usr/bin/no-such-java\"", "\"createtable\": true", "\"createtable\": false");
        String output = runDriver(1, conf, "nojava");
        assertTrue(output, output.contains("does not exist on at least one node"));
    }

    private static String list(File tarball) throws Exception {
        Process tar = new ProcessBuilder("tar", "-tjf", tarball.getPath()).start();
        return new String(tar.getInputStream().readAllBytes());
    }
}
