/*
 * Reads the JSON config with Jackson into the sections that the driver, the launchers and the
 * table tools share, then links the benchmark back to the whole config so it can read the other
 * sections. The file's absolute path anchors the working folder. getJavaCmdLine builds the java
 * command that starts further JVMs from this jar or from a configured class path, optionally
 * extended by the output of "hadoop classpath".
 */
package com.galvitor.ycsb.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvitor.ycsb.Driver;
import com.galvitor.ycsb.Launcher;
import com.galvitor.ycsb.workload.Benchmark;
import com.galvitor.ycsb.workload.Workload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;

/**
 * The whole JSON config file: java, driver, launcher, tableinfo and benchmark sections.
 */
public class Config {

    @JsonProperty("java")
    private JavaInfo javaInfo = new JavaInfo();

    @JsonProperty("driver")
    private Driver.Config driverConfig = new Driver.Config();

    @JsonProperty("launcher")
    private Launcher.Config launcherConfig = new Launcher.Config();

    @JsonProperty("tableinfo")
    private TableInfo tableInfo = new TableInfo();

    @JsonProperty("benchmark")
    private Benchmark benchmark;

    private File configFile;

    public static Config load(File file) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Workload is read polymorphically, so its subtypes must be registered before readValue,
        // or the typed workload entries of the benchmark section cannot be resolved.
        mapper.registerSubtypes(Workload.getSubTypes());
        Config config = mapper.readValue(file, Config.class);
        // Kept absolute so getWorkingDir has a parent even when the file was given as a bare name
        // such as conf.json.
        config.configFile = file.getAbsoluteFile();
        // The benchmark section is required, since it is dereferenced here once every other
        // section has been parsed.
        config.benchmark.setConfig(config);
        return config;
    }

    public JavaInfo getJavaInfo() {
        return javaInfo;
    }

    public Driver.Config getDriverConfig() {
        return driverConfig;
    }

    public Launcher.Config getLauncherConfig() {
        return launcherConfig;
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    public Benchmark getBenchmark() {
        return benchmark;
    }

    public File getConfigFile() {
        return configFile;
    }

    /**
     * The folder that holds the config file; on a node that is the session folder.
     */
    public File getWorkingDir() {
        return configFile.getParentFile();
    }

    /**
     * The jar (or class folder) these classes were loaded from.
     */
    public File getJarFile() {
        try {
            return new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The java binary, its args and the class path; callers add the main class.
     */
    public CommandLine getJavaCmdLine() throws IOException {
        String classpath = javaInfo.getClasspath() != null ? javaInfo.getClasspath() : getJarFile().getAbsolutePath();
        if (javaInfo.includeHadoopClasspath()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DefaultExecutor executor = new DefaultExecutor();
            executor.setStreamHandler(new PumpStreamHandler(out));
            // Runs hadoop from the PATH and blocks until it exits; a non-zero exit makes
            // DefaultExecutor throw, so the whole command line fails.
            executor.execute(new CommandLine("hadoop").addArgument("classpath"));
            classpath += ":" + new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        }
        CommandLine cmdLine = new CommandLine(javaInfo.getBin());
        if (javaInfo.getArgs() != null) {
            cmdLine.addArguments(javaInfo.getArgs());
        }
        // The order is bin, java args, -cp and the class path, so the caller's main class and its
        // arguments come last.
        return cmdLine.addArgument("-cp").addArgument(classpath);
    }
}
