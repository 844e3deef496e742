/*
 * Runs on each benchmark node, from the session folder the Driver set up. It reads this node's
 * index and the node count from the id file and gives the node an even slice of the insert key
 * range. It starts the launcher-level run_before commands, then runs each enabled workload through
 * WorkloadRunner between that workload's own before and after commands. Background helper
 * processes are destroyed on a single-thread scheduler after their linger time. The method waits
 * for those stops before returning 0.
 */
package com.galvitor.ycsb;

import ch.qos.logback.classic.LoggerContext;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.galvitor.ycsb.ssh.Cluster;
import com.galvitor.ycsb.workload.Benchmark;
import com.galvitor.ycsb.workload.Workload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher extends App {

    private static final Logger _logger = LoggerFactory.getLogger(Launcher.class);

    /**
     * The launcher section of the configuration. db overrides client selection in WorkloadRunner,
     * and env becomes the environment map for each benchmark client process.
     */
    public static class Config {
        private String client;
        private Map<String, String> env;
        private Command[] runBefore;
        private Command[] runAfter;

        @JsonProperty("db")
        public String getClient() {
            return client;
        }

        @JsonProperty("env")
        public Map<String, String> getEnv() {
            return env;
        }

        @JsonProperty("run_before")
        public Command[] getRunBefore() {
            return runBefore;
        }

        @JsonProperty("run_after")
        public Command[] getRunAfter() {
            return runAfter;
        }
    }

    private int node_id;
    private int node_count;

    @Override
    public int run0() throws Exception {

        // A relative path, resolved against the current directory, which the Driver's launch
        // command sets to the session folder.
        File idFile = new File(Cluster.ID_FILE);
        if (!idFile.exists()) {
            _logger.error("Unable to find 'id' file in the current directory, terminating.");
            return 1;
        }

        String java_bin = config.getJavaInfo().getBin();
        if (!new File(java_bin).exists()) {
            _logger.error("The specified java binary '{}' does not exist.", java_bin);
            return 1;
        }
        _logger.info("Found java binary at {}", java_bin);

        try (BufferedReader reader = new BufferedReader(new FileReader(idFile))) {
            // The first line has the form "id:count", e.g. "2:3" gives node_id 2 and node_count 3.
            // A missing line, colon or number throws, is caught below, and returns 1.
            String[] parts = reader.readLine().split(":");
            node_id = Integer.parseInt(parts[0]);
            node_count = Integer.parseInt(parts[1]);
            _logger.info("Node id: {}.", node_id);
        } catch (Exception e) {
            _logger.error("Unable to get id from the file. " + e.getMessage(), e);
            return 1;
        }

        // Overrides applied to every enabled workload, so each one writes into this node's key
        // slice of the same table.
        Map<String, String> props = Maps.newHashMap();

        props.put("table", config.getTableInfo().getTable());
        props.put("columnfamily", config.getTableInfo().getFamily());

        Benchmark benchmark = config.getBenchmark();

        // E.g. 1000 documents on 3 nodes gives 333 rows each, starting at 0, 333 and 666, and the
        // last node also takes the remainder, row 999. A node_count of 0 throws
        // ArithmeticException.
        long rowPerNode = benchmark.getDocumentCount() / node_count;
        long startRow = rowPerNode * node_id;
        if (node_id == node_count - 1) {
            rowPerNode += benchmark.getDocumentCount() % node_count;
        }

        props.put("insertstart", String.valueOf(startRow));
        props.put("insertcount", String.valueOf(rowPerNode));

        Config launcherConfig = config.getLauncherConfig();

        // One thread destroys each background run_before process linger_for seconds after its
        // workloads end. Those processes can therefore overlap the run_after commands.
        ScheduledExecutorService shutDownScheduler = Executors.newScheduledThreadPool(1);
        // Started once, before any workload, so background ones keep running through every
        // workload until the stop at the end.
        List<Command.Desc> cmdDescList = runBefore(launcherConfig.runBefore);

        for (Workload workload : benchmark.getWorkloads()) {
            if (workload.isEnabled()) {
                _logger.info("Starting workload {}.", workload.getId());
                workload.override(props);
                List<Command.Desc> workloadDescList = runBefore(workload.getRunBefore());
                // A non-zero result ends the run at once; later workloads and all run_after
                // commands are skipped.
                int err = new WorkloadRunner(config).run(workload);
                if (err != 0) {
                    _logger.error("Error {} encountered during workload execution.", err);
                    return err;
                }
                // Stops are only scheduled here, so this workload's background processes may still
                // be alive while its run_after commands run.
                stopLater(shutDownScheduler, workloadDescList);
                runAfter(workload.getRunAfter());
                _logger.info("Workload {} completed.", workload.getId());
            } else {
                _logger.info("Workload {} is disabled.", workload.getId());
            }
        }

        stopLater(shutDownScheduler, cmdDescList);
        runAfter(launcherConfig.runAfter);

        // After shutdown, delayed tasks already scheduled still run under the executor's default
        // policy. awaitTermination then blocks until they finish, for up to Integer.MAX_VALUE
        // milliseconds.
        shutDownScheduler.shutdown();
        shutDownScheduler.awaitTermination(Integer.MAX_VALUE, TimeUnit.MILLISECONDS);

        return 0;
    }

    /**
     * Foreground commands block here until they exit; background ones return at once. The list
     * holds both kinds, and stopLater skips entries that have no watchdog.
     */
    private List<Command.Desc> runBefore(Command[] commands) throws IOException {
        List<Command.Desc> cmdDescList = Lists.newLinkedList();
        if (commands != null) {
            for (Command cmd : commands) {
                cmdDescList.add(cmd.run(config));
            }
        }
        return cmdDescList;
    }

    /**
     * Each background process gets its own delayed task, run linger_for seconds from now, which
     * kills it and then flushes and closes its log stream.
     */
    private void stopLater(ScheduledExecutorService shutDownScheduler, List<Command.Desc> cmdDescList) {
        if (!cmdDescList.isEmpty()) {
            _logger.info("Shutting down previously launched processes.");
            for (Command.Desc desc : cmdDescList) {
                if (desc.watchDog != null) {
                    shutDownScheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            _logger.debug("Terminating {}.", desc.command());
                            try {
                                desc.watchDog.destroyProcess();
                                if (desc.out != null) {
                                    desc.out.flush();
                                    desc.out.close();
                                }
                            } catch (IOException e) {
                                _logger.debug(e.getMessage(), e);
                            }

                        }
                    }, desc.command().getLingerFor(), TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Commands run one after another. A background command is waited for through its result
     * handler, so each finishes and has its log closed before the next starts.
     */
    private void runAfter(Command[] commands) throws IOException, InterruptedException {
        if (commands != null) {
            for (Command cmd : commands) {
                Command.Desc desc = cmd.run(config);
                if (desc.resultHandler != null) {
                    desc.resultHandler.waitFor();
                }
                if (desc.out != null) {
                    desc.out.flush();
                    desc.out.close();
                }
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return _logger;
    }

    public int getId() {
        return node_id;
    }

    public static void main(String[] args) throws Exception {
        // Removes the STDOUT appender from the root logger and this package's loggers, so console
        // output is not written by these loggers.
        LoggerContext logCtx = (LoggerContext) LoggerFactory.getILoggerFactory();
        logCtx.getLogger("ROOT").detachAppender("STDOUT");
        logCtx.getLogger("com.galvitor.ycsb").detachAppender("STDOUT");

        String ip = InetAddress.getLocalHost().getHostAddress();
        _logger.info("Starting Launcher on {}.", ip);
        int ret = ToolRunner.run(new Launcher(), args);
        System.exit(ret);
    }
}
