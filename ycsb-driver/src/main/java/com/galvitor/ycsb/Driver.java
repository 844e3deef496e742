/*
 * Coordinates a distributed benchmark from one machine, over the SSH-backed Cluster. It can create
 * the table first. It then checks the Java binary on every node, builds a session folder on each
 * node and writes an id file there. Next it copies the config file and jar, starts the Launcher on
 * all nodes, gathers the requested files, archives each node's logs and copies the archives back,
 * and finally prints a summary. Each Cluster call returns one Future per host, and the helpers
 * block on every Future, so each step finishes on all nodes before the next one starts. Path
 * strings carry the literal tokens ${node_id} and ${node_host}, passed to Cluster unchanged.
 */
package com.galvitor.ycsb;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jcraft.jsch.JSchException;
import com.galvitor.ycsb.db.DBSummary;
import com.galvitor.ycsb.ssh.Cluster;
import com.galvitor.ycsb.ssh.CopyFromRemote;
import com.galvitor.ycsb.ssh.CopyToRemote;
import com.galvitor.ycsb.ssh.RunCommand;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.exec.util.StringUtils;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Driver extends App {

    private static final Logger _logger = LoggerFactory.getLogger(Driver.class);
    private Cluster cluster;

    private String sessionFolder;
    private String sessionLogFolder;

    /**
     * The driver section of the configuration. hosts is handed to Cluster as it stands,
     * createtable asks for table creation before any node work, and files_to_collect names files
     * to copy into each node's log folder.
     */
    public static class Config {
        private String hosts;
        private boolean createtable;
        @JsonProperty("files_to_collect")
        private String[] files_to_collect;

        public String getHosts() {
            return hosts;
        }

        public boolean isCreatetable() {
            return createtable;
        }

        public String[] getFilesToCollect() {
            return files_to_collect;
        }
    }


    @Override
    public int run0() throws Exception {
        Config driverConfig = config.getDriverConfig();
        // The table is created once, from this machine, before the cluster is contacted; a failure
        // returns 1 with no SSH connections opened.
        if (driverConfig.isCreatetable() && !config.getTableInfo().createTable(config)) {
            _logger.error("Unable to create table '{}'.", config.getTableInfo().getTable());
            return 1;
        }

        String hosts = driverConfig.getHosts();
        cluster = new Cluster(hosts);

        String java_bin = config.getJavaInfo().getBin();
        // Runs "which" on every node. exec returns false if any node exits non-zero, and each
        // failing host is logged.
        if (!exec("which " + java_bin + " >/dev/null")) {
            _logger.error("The path specified by setting 'ycsb.java' does not exist on at least one node. See log for details.");
            return 1;
        }

        // One folder per session and node under /var/ycsb, e.g. session "s1" gives
        // /var/ycsb/s1_${node_id}_dir, with the token left for Cluster.
        sessionFolder = "/var/ycsb/" + getSessionName() + "_${node_id}_dir";
        sessionLogFolder = sessionFolder + "/logs";

        _logger.info("Creating session folder '{}' on each node.", sessionFolder);
        // mkdir -p on the logs subfolder also creates the session folder itself. Exit codes are
        // not checked at this step.
        createSessionFolder(sessionLogFolder);

        _logger.info("Generating ID file on each node.");
        // The Futures are read in order, and the run stops at the first host whose id-file command
        // exits non-zero; the Launcher needs this file to find its slice of the data.
        for (Future<RunCommand> result : cluster.copyId(sessionFolder)) {
            RunCommand cmd = result.get();
            if (cmd.getExitCode() != 0) {
                _logger.error("Unable to create id file on " + cmd.getHost());
                return 1;
            }
        }
        // The config keeps its local file name, so the remote Launcher is given the same settings
        // file this process loaded.
        String remoteConfPath = sessionFolder + "/" + getConfigFile().getName();
        _logger.info("Copying configuration file '{}' to remote nodes.", getConfigFile().getAbsolutePath());
        copyToRemote(getConfigFile().getAbsolutePath(), remoteConfPath);


        String remoteJarPath = sessionFolder + "/" + config.getJarFile().getName();
        _logger.info("Copying the jar file '{}' to remote nodes.", config.getJarFile().getAbsolutePath());
        copyToRemote(config.getJarFile().getAbsolutePath(), remoteJarPath);


        // The cd matters because the Launcher resolves the id file and logs/ relative to its
        // current directory. LOG_DIR is set as an environment variable for the remote JVM.
        StringBuilder launcher = new StringBuilder()
                .append("cd ").append(sessionFolder).append(" && ")
                .append("LOG_DIR=" + sessionLogFolder + " ")
                .append(java_bin).append(" -cp ").append(remoteJarPath)
                .append(" com.galvitor.ycsb.Launcher ").append(remoteConfPath);

        _logger.info("Starting YCSB benchmark on all nodes.");
        _logger.info("Total record count: {}, avg record size: {}", config.getBenchmark().getDocumentCount(), config.getBenchmark().getRowSize());

        // The result is ignored here: per-node failures are only logged, and file collection and
        // log archiving still go ahead.
        exec(launcher.toString());

        _logger.info("YCSB benchmark execution completed.");

        String[] filesToCollect = driverConfig.getFilesToCollect();
        if (filesToCollect != null && filesToCollect.length > 0) {
            // The names are joined with spaces, e.g. {"/tmp/a.txt", "/proc/meminfo"} gives "cd
            // <logs> && cp /tmp/a.txt /proc/meminfo .". This puts the copies inside the archive.
            launcher = new StringBuilder()
                    .append("cd ").append(sessionLogFolder).append(" && ")
                    .append("cp ").append(StringUtils.toString(filesToCollect, " ")).append(" .");
            _logger.info("Collecting requested files.");
            exec(launcher.toString());
        }

        String tarballName = "ycsb_" + getSessionName() + "_${node_host}.tar.bz2";
        String sessionLogTarball = sessionFolder + "/" + tarballName;
        // touch creates an empty file named after the node's fully qualified host name inside
        // logs, so each archive shows its origin. The bzip2 tarball holds the logs folder and the
        // config file.
        launcher = new StringBuilder()
                .append("cd ").append(sessionFolder).append(" && ")
                .append("touch ").append(sessionLogFolder).append("/`hostname -f` && ")
                .append("tar -cjf ").append(sessionLogTarball).append(" logs ").append(getConfigFile().getName());

        _logger.info("Archiving execution logs on all nodes.");
        exec(launcher.toString());

        File localLogDir = new File(config.getWorkingDir(), "logs");
        localLogDir.mkdirs();
        _logger.info("Collecting execution logs from all nodes.");
        File localTarFile = new File(localLogDir, tarballName);
        // The local target name keeps the ${node_host} token as well, and the parent logs
        // directory was created just above.
        copyFromRemote(sessionLogTarball, localTarFile.getAbsolutePath());
        _logger.info("Execution logs is copied to {}.", localLogDir);

        _logger.info("Shutting down the cluster connections.");
        cluster.shutdown();
        _logger.info("Cluster connections are shutdown.");

        printSummary();

        return 0;
    }

    private void printSummary() throws Exception {
        String client = config.getLauncherConfig().getClient();
        String type = config.getTableInfo().getType();
        // Only JSON-type tables, or the two JSON client classes, get the database summary; other
        // clients end without one.
        if ("com.galvitor.ycsb.db.MapRDBClient".equals(client) || "json".equalsIgnoreCase(type)
                || "com.galvitor.ycsb.db.MapRDBJavaClient".equals(client) || "json-java".equalsIgnoreCase(type)) {
            DBSummary.printSummary(config);
        }
    }

    /**
     * Waits on every host's Future rather than stopping at the first failure, so every failing
     * host is logged. A host that cannot run the command raises ExecutionException from get.
     */
    public boolean exec(String cmd) throws JSchException, InterruptedException, ExecutionException {
        List<Future<RunCommand>> results = cluster.runCommand(cmd);
        boolean success = true;
        for (Future<RunCommand> result : results) {
            RunCommand run_cmd = result.get();
            if (run_cmd.getExitCode() != 0) {
                _logger.error("Command execution failed on " + run_cmd.getHost());
                success = false;
            }
        }
        return success;
    }

    /**
     * get rethrows a failed copy on any node as ExecutionException, which aborts run0.
     */
    public void copyToRemote(final String localFilePath, final String remoteFilePath) throws InterruptedException, ExecutionException, JSchException {
        List<Future<CopyToRemote>> results = cluster.copyToRemote(localFilePath, remoteFilePath);
        for (Future<CopyToRemote> result : results) {
            result.get();
        }
    }

    public void copyFromRemote(final String remoteFilePath, final String localFilePath) throws InterruptedException, ExecutionException, JSchException {
        // The local parent directory must exist before remote files can be written into it.
        new File(localFilePath).getParentFile().mkdirs();

        List<Future<CopyFromRemote>> results = cluster.copyFromRemote(remoteFilePath, localFilePath);
        for (Future<CopyFromRemote> result : results) {
            result.get();
        }
    }

    /**
     * get only waits for completion; a non-zero mkdir exit code is not detected here.
     */
    public void createSessionFolder(String folder) throws JSchException, InterruptedException, ExecutionException {
        List<Future<RunCommand>> results = cluster.runCommand("mkdir -p " + folder);
        for (Future<RunCommand> cmd : results) {
            cmd.get();
        }
    }

    @Override
    protected Logger getLogger() {
        return _logger;
    }

    /**
     * ToolRunner parses the generic options, calls run, and the returned code becomes the JVM exit
     * status.
     */
    public static void main(String[] args) throws InterruptedException, ExecutionException, Exception {
        _logger.info("Starting YCSB Driver");
        int ret = ToolRunner.run(new Driver(), args);
        System.exit(ret);
    }
}
