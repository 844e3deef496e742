/*
 * Checks that the sample config loads with its workloads, row size, document count and java
 * command. It also provides sampleWith, which writes a text-edited copy of the sample that the
 * integration tests build on.
 */
package com.galvitor.ycsb.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.ycsb.workload.Benchmark;
import com.galvitor.ycsb.workload.Load;
import com.galvitor.ycsb.workload.Mix;
import com.galvitor.ycsb.workload.Workload;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

    /**
     * Resolved against the current folder, so the tests need the module folder as their working
     * folder.
     */
    public static final File SAMPLE = new File("conf/sample.json");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The sample config as conf.json in dir, with each given piece of its text replaced by the next. */
    public static File sampleWith(File dir, String... fromTo) throws Exception {
        String text = new String(Files.readAllBytes(SAMPLE.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < fromTo.length; i += 2) {
            // Fails loudly when a from text is missing, so a changed sample cannot turn an edit
            // into a silent no-op.
            assertTrue(fromTo[i], text.contains(fromTo[i]));
            // String.replace changes every occurrence, and an odd count of pieces throws at
            // fromTo[i + 1].
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        File file = new File(dir, "conf.json");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void loadsTheSampleWithItsWorkloadsAndSizes() throws Exception {
        Config config = Config.load(SAMPLE);
        // The working folder is the absolute parent of the sample, its conf folder.
        assertEquals(SAMPLE.getAbsoluteFile().getParentFile(), config.getWorkingDir());
        assertEquals("json-java", config.getTableInfo().getType());
        assertEquals(1, config.getLauncherConfig().getRunBefore()[0].getLingerFor());

        Benchmark benchmark = config.getBenchmark();
        Workload[] workloads = benchmark.getWorkloads();
        assertTrue(workloads[0] instanceof Load);
        assertTrue(workloads[1] instanceof Mix);
        assertTrue(workloads[0].getParams().toString().endsWith(" -load"));
        // keysize 23 + 10 fields of 100 bytes and 10 bytes overhead each.
        assertEquals(1123, benchmark.getRowSize());
        // 200000 / 1123 is 178.09, truncated to 178, which also becomes the mix's recordcount.
        assertEquals(200000 / 1123, benchmark.getDocumentCount());
        assertEquals("178", workloads[1].props.get("recordcount"));

        // The arguments are printed comma-separated, so this checks that -cp follows the last java
        // arg.
        assertTrue(config.getJavaCmdLine().toString().contains("-Xmx256m, -cp"));
    }

    @Test
    public void multicfTableSizesTheLastFieldNinetyTimes() throws Exception {
        Config config = Config.load(sampleWith(folder.getRoot(), "\"multicf\": false", "\"multicf\": true"));
        // multicf keeps 9 fields at 110 and sizes the last as 90 times 100 plus 10: 23 + 990 +
        // 9010 = 10023, which gives 19 documents.
        assertEquals(23 + 9 * 110 + 9010, config.getBenchmark().getRowSize());
        assertEquals(200000 / 10023, config.getBenchmark().getDocumentCount());
    }

    @Test
    public void workloadPropsWinOverCommonAndOverrideWinsOverBoth() throws Exception {
        Config config = Config.load(sampleWith(folder.getRoot(),
                "\"threadcount\": \"2\"", "\"threadcount\": \"2\", \"fieldcount\": \"5\", \"recordcount\": \"7\""));
        Workload load = config.getBenchmark().getWorkloads()[0];
        assertEquals("5", load.props.get("fieldcount"));
        assertEquals("7", load.props.get("recordcount"));
        assertEquals("100", load.props.get("fieldlength"));
        // The mix still has the common fieldcount of 10.
        assertEquals("10", config.getBenchmark().getWorkloads()[1].props.get("fieldcount"));

        // override replaces only the given key, so fieldlength stays at its common 100.
        load.override(Collections.singletonMap("fieldcount", "3"));
        assertEquals("3", load.props.get("fieldcount"));
        assertEquals("100", load.props.get("fieldlength"));
    }
}
