/*
 * Runs the Launcher, the size calculator and the document-table tools, some in child JVMs from the
 * jar and some in this JVM, with every table kept under db in the temp folder. Each test builds
 * its own session folder from the sample config and creates the table it needs. It then inspects
 * the table files and the logs the run leaves behind.
 */
package com.galvitor.ycsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.ycsb.config.Config;
import com.galvitor.ycsb.config.ConfigTest;
import com.galvitor.ycsb.db.DBSummary;
import com.galvitor.ycsb.db.MapRDBAdminClient;
import com.galvitor.ycsb.db.MapRDBJavaClient;
import com.yahoo.ycsb.ByteArrayByteIterator;
import com.yahoo.ycsb.ByteIterator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Launcher and the document-table tools, run from the shaded jar against the document-database
 * stand-in in a temp folder.
 */
public class LauncherIT {

    /**
     * Read from the jar system property; every child JVM and every session config uses it as the
     * class path.
     */
    public static final String JAR = System.getProperty("jar");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String root;

    @Before
    public void setRoot() {
        root = new File(folder.getRoot(), "db").getPath();
        // Set in this JVM so that MapRDBImpl.tableDir and the in-process tools see the same root
        // the child JVMs get through their java args.
        System.setProperty("galvitor.db.root", root);
    }

    /** A session folder with logs/ and the sample config on the given table, run from the jar. */
    private File session(String table, String... fromTo) throws Exception {
        File dir = folder.newFolder();
        new File(dir, "logs").mkdir();
        // Pairs: the java args gain the db root, the class path becomes the jar, and the sample
        // table is renamed to the given one.
        List<String> pieces = new ArrayList<>(Arrays.asList("\"-Xmx256m\"", "\"-Xmx256m\", \"-Dgalvitor.db.root=" + root + "\"",
                "\"classpath\": null", "\"classpath\": \"" + JAR + "\"", "/tables/usertable", table));
        pieces.addAll(Arrays.asList(fromTo));
        return ConfigTest.sampleWith(dir, pieces.toArray(new String[0]));
    }

    /** Runs a main class of the jar in dir, checks its exit code and returns its output. */
    public static String run(int exitCode, File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", JAR));
        command.addAll(Arrays.asList(args));
        // Stderr goes straight to the test's console, and stdout is read to its end before
        // waitFor, so the child cannot block on a full pipe.
        Process process = new ProcessBuilder(command).directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the failure message, so a wrong exit code shows what the child printed.
        assertEquals(output, exitCode, process.waitFor());
        return output;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void launcherRunsItsSliceWorkloadsAndCommands() throws Exception {
        // The load gains run_before and run_after commands, a disabled scan workload named off
        // goes before the mix, and the mix's updates are set to 0.
        File conf = session("/tables/launcher",
                "\"props\": { \"threadcount\": \"2\" } }", "\"props\": { \"threadcount\": \"2\" },"
                        + " \"run_before\": [ { \"cmd\": \"touch load_before\" } ], \"run_after\": [ { \"cmd\": \"touch load_after\" } ] }",
                "{ \"type\": \"mixed\"", "{ \"type\": \"scan\", \"id\": \"off\", \"enabled\": false, \"props\": {} }, { \"type\": \"mixed\"",
                "\"insertproportion\"", "\"updateproportion\": \"0\", \"insertproportion\"");
        File dir = conf.getParentFile();
        Config config = Config.load(conf);
        assertTrue(config.getTableInfo().createTable(config));
        // "2:3" makes this node 2 of 3, which takes the last slice of the load.
        Files.write(new File(dir, "id").toPath(), "2:3\n".getBytes(StandardCharsets.UTF_8));

        run(0, dir, "com.galvitor.ycsb.Launcher", conf.getPath());

        // 178 records on 3 nodes: the last loads 59 and the remainder, user118 to user177; the
        // run inserts 200 more from user178.
        File table = MapRDBImpl.tableDir("/tables/launcher");
        assertEquals(60 + 200, table.list((d, name) -> name.startsWith("user")).length);
        // user117 belongs to the slice of node 1, so it is absent here.
        assertFalse(new File(table, "user117").exists());
        assertTrue(new File(table, "user177").exists() && new File(table, "user377").exists());
        assertTrue(read(new File(dir, "logs/run_status.log")).contains("[INSERT], Return=OK, 200"));
        // A disabled workload leaves no output log.
        assertFalse(new File(dir, "logs/off_out.log").exists());
        // The commands ran in the session folder, the Launcher's working folder.
        assertTrue(new File(dir, "load_before").exists() && new File(dir, "load_after").exists());
        File[] after = new File(dir, "logs").listFiles((d, name) -> name.startsWith("after_"));
        assertEquals("done\n", read(after[0]));

        // Runs in this JVM, reading the table through the root set in setRoot and writing into the
        // session's logs folder.
        DBSummary.printSummary(config);
        String summary = read(new File(dir, "logs/dbsummary_out.log"));
        // user118 is the first record of this node's slice, listed with its _id.
        assertTrue(summary, summary.contains("user118: {") && summary.contains("\"_id\":\"user118\""));
    }

    @Test
    public void launcherWithoutIdFileExits1() throws Exception {
        File dir = session("/tables/noid").getParentFile();
        // No id file was written, so the Launcher exits 1 and logs why.
        run(1, dir, "com.galvitor.ycsb.Launcher", "conf.json");
        assertTrue(read(new File(dir, "logs/ycsb.log")).contains("Unable to find 'id' file"));
    }

    @Test
    public void adminClientCreatesATableOnce() throws Exception {
        // Runs in this JVM: four regions mean three split points, and multicf adds the family
        // cfother for field0.
        assertEquals(0, ToolRunner.run(new MapRDBAdminClient(), new String[] {"-Dnum_regions=4", "-Dmulticf=true", "create", "/tables/admin"}));
        List<String> lines = Files.readAllLines(new File(MapRDBImpl.tableDir("/tables/admin"), ".table").toPath());
        assertEquals(3, lines.stream().filter(line -> line.startsWith("split user")).count());
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("family cfother field0")));
        // A second create and an empty argument list both return 1.
        assertEquals(1, ToolRunner.run(new MapRDBAdminClient(), new String[] {"create", "/tables/admin"}));
        assertEquals(1, ToolRunner.run(new MapRDBAdminClient(), new String[0]));
    }

    @Test
    public void insertIntoAMissingTableFails() throws Exception {
        MapRDBJavaClient db = new MapRDBJavaClient();
        Properties props = new Properties();
        props.setProperty("dbconfigfile", ConfigTest.SAMPLE.getPath());
        db.setProperties(props);
        db.init();
        HashMap<String, ByteIterator> values = new HashMap<>();
        values.put("field0", new ByteArrayByteIterator("x".getBytes(StandardCharsets.UTF_8)));
        // Without the table, insert reports -1 instead of throwing.
        assertEquals(-1, db.insert("/tables/missing", "user1", values));
        db.cleanup();
    }

    @Test
    public void documentSizeOfTheSchemaSetsTheRecordCount() throws Exception {
        // Switches the type to json and the builder to the schema a:10, b:20.
        File conf = session("/tables/size", "\"json-java\"", "\"json\"",
                "{ \"type\": \"ycsb\" }", "{ \"type\": \"withschema\", \"schema\": { \"a\": 10, \"b\": 20 } }");
        long size = Long.parseLong(run(0, conf.getParentFile(), "com.galvitor.ycsb.db.DocumentSizeCalculator", conf.getPath()).trim());
        // The expected size is the length of that model string, 45, which the calculator prints on
        // stdout.
        assertEquals("{'a':'0123456789','b':'01234567890123456789'}".length(), size);
        // 200000 / 45 gives 4444 documents, so the schema size, not the default row size, sets the
        // count.
        assertEquals(200000 / size, Config.load(conf).getBenchmark().getDocumentCount());
    }
}
