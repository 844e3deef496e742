/*
 * Runs one YCSB workload as a child JVM and returns its exit status. It picks the database client
 * class and builds the Java command line from the configuration plus the workload's own
 * parameters. Output goes to logs/<id>_out.log, with optional pauses before and after the run. Any
 * exception, including a failed launch, is logged and turned into 1.
 */
package com.galvitor.ycsb;

import com.galvitor.ycsb.config.Config;
import com.galvitor.ycsb.workload.Workload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkloadRunner {
    private static final Logger _logger = LoggerFactory.getLogger(WorkloadRunner.class);

    private Config config;

    public WorkloadRunner(Config config) {
        this.config = config;
    }

    public int run(Workload workload) {

        // The logs directory under the working directory must already exist, or opening the stream
        // throws and run returns 1.
        File logFile = new File(config.getWorkingDir(), "./logs/" + workload.getId() + "_out.log");

        try (OutputStream logStream = new FileOutputStream(logFile)) {
            String client = config.getLauncherConfig().getClient();
            // An explicit launcher.db wins. Otherwise the table type selects the client: "json"
            // and "json-java" map to the JSON client, and any other type maps to HBase.
            if (client == null) {
                String dbType = config.getTableInfo().getType();
                if (dbType == null) {
                    _logger.error("Either 'tableinfo.type' or 'launcher.db' must be specified.");
                    return 1;
                }
                if (dbType.equalsIgnoreCase("json") || dbType.equalsIgnoreCase("json-java")) {
                    client = "com.galvitor.ycsb.db.MapRDBJavaClient";
                } else {
                    client = "com.yahoo.ycsb.db.HBaseClient";
                }
            }
            // Fixed arguments come first and the workload's parameters last, parsed into tokens.
            // The GC log and export paths are relative and resolve against the working directory
            // set on the executor below.
            CommandLine cmdLine = config.getJavaCmdLine()
                    .addArgument("-Xloggc:./logs/" + workload.getId() + "_gc.log")
                    .addArgument("com.yahoo.ycsb.Client")
                    .addArgument("-s")
                    .addArgument("-db").addArgument(client)
                    .addArgument("-p").addArgument("workload=com.yahoo.ycsb.workloads.CoreWorkload")
                    .addArgument("-p").addArgument("dbconfigfile=" + config.getConfigFile().getAbsolutePath())
                    .addArgument("-p").addArgument("exportfile=./logs/" + workload.getId() + "_status.log")
                    .addArgument("-p").addArgument("multicf=" + config.getTableInfo().getMulticf())
                    .addArguments(CommandLine.parse(workload.getParams().toString()).toStrings());


            _logger.info("Launching {}.", cmdLine.toString());

            DefaultExecutor executor = new DefaultExecutor();
            executor.setWorkingDirectory(config.getWorkingDir());
            _logger.info("Logging output to '{}'", logFile);
            executor.setStreamHandler(new PumpStreamHandler(logStream));
            // The pause is in seconds, converted with int arithmetic, e.g. 30 gives
            // Thread.sleep(30000).
            if (workload.getWaitBefore() > 0) {
                _logger.info("Sleeping for {} seconds", workload.getWaitBefore());
                Thread.sleep(workload.getWaitBefore() * 1000);
            }
            // A null env map means the current environment is inherited. With the default expected
            // exit value of 0, a non-zero exit throws ExecuteException, skips the wait_after pause
            // and ends in the catch returning 1.
            int code = executor.execute(cmdLine, config.getLauncherConfig().getEnv());
            if (workload.getWaitAfter() > 0) {
                _logger.info("Sleeping for {} seconds", workload.getWaitAfter());
                Thread.sleep(workload.getWaitAfter() * 1000);
            }
            return code;
        } catch (Exception e) {
            _logger.error(e.getMessage(), e);
            return 1;
        }
    }
}
