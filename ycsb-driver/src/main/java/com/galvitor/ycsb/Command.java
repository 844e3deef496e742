/*
 * Holds one external command or inline script read from the configuration, and runs it with
 * Commons Exec in the configured working directory. Output goes to a log file under logs/.
 * Foreground runs block and close their log before returning. Background runs return at once with
 * a Desc that holds a watchdog, a result handler and the open log stream, so the caller can stop
 * the process, wait for it and close the stream. run picks the command form over the script form
 * when both are set.
 */
package com.galvitor.ycsb;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.galvitor.ycsb.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Command {
    private static final Logger _logger = LoggerFactory.getLogger(Command.class);

    private String name;

    public String getName() {
        return name;
    }

    private String cmd;

    public String getCmd() {
        return cmd;
    }

    /**
     * Interpreter used only for the script form; the command form ignores it.
     */
    private String runwith = "/bin/bash";

    private String script;

    public String getRunwith() {
        return runwith;
    }

    public String getScript() {
        return script;
    }

    private boolean background = false;

    public boolean isBackground() {
        return background;
    }

    /**
     * Callers use this as the delay, in seconds, before a background process is destroyed; 0 means
     * as soon as the stop is scheduled.
     */
    @JsonProperty("linger_for")
    private int linger_for = 0;

    public int getLingerFor() {
        return linger_for;
    }

    /**
     * Handle to one started run. watchDog and resultHandler are set only for background runs, and
     * out is null once a foreground run has finished.
     */
    public class Desc {
        ExecuteWatchdog watchDog;
        OutputStream out;
        DefaultExecuteResultHandler resultHandler;

        public Command command() {
            return Command.this;
        }
    }

    public Desc run(Config config) throws IOException {
        if (cmd != null) {
            return runCommand(config);
        }
        if (script != null) {
            return runScript(config);
        }
        throw new IllegalArgumentException("Either a command or a script must be specified.");
    }

    private Desc runScript(Config config) throws IOException {
        if (script.length() == 0) {
            throw new IllegalArgumentException("Can not run empty script.");
        }
        // The script text goes to a temporary .sh file, deleted when the JVM exits, and is passed
        // as the only argument to runwith. The file therefore needs no executable permission.
        File scriptFile = File.createTempFile("ycsb", ".sh");
        scriptFile.deleteOnExit();
        FileUtils.writeStringToFile(scriptFile, script, StandardCharsets.UTF_8);
        CommandLine cmdLine = new CommandLine(new File(runwith));
        cmdLine.addArgument(scriptFile.getAbsolutePath());
        return start(config, cmdLine);
    }

    private Desc runCommand(Config config) throws IOException {
        if (cmd.length() == 0) {
            throw new IllegalArgumentException("Can not run empty command.");
        }
        // CommandLine.parse splits on whitespace and honours quotes; the first token is the
        // executable.
        CommandLine cmdLine = CommandLine.parse(cmd);
        return start(config, cmdLine);
    }


    private Desc start(Config config, CommandLine cmdLine) throws IOException {
        _logger.info("Starting {}.", cmdLine.toString());
        DefaultExecutor executor = new DefaultExecutor();
        executor.setWorkingDirectory(config.getWorkingDir());
        // With no configured name, the executable's base name is used, e.g. "/usr/bin/iostat -x 5"
        // gives "iostat". It is stored in the field, so later runs keep it.
        if (name == null) {
            name = new File(cmdLine.getExecutable()).getName();
        }
        // The suffix is a random number from 0 to 1023, e.g. logs/iostat_517_out.log. The logs
        // directory must already exist, or FileOutputStream throws FileNotFoundException.
        File logFile = new File(config.getWorkingDir(), "./logs/" + name + "_" + (int) (Math.random() * 1024) + "_out.log");
        _logger.info("Logging output to '{}'", logFile);
        Desc desc = new Desc();
        desc.out = new FileOutputStream(logFile);
        executor.setStreamHandler(new PumpStreamHandler(desc.out));
        // Execution is asynchronous here. The infinite-timeout watchdog never kills the process on
        // its own; it only lets the caller call destroyProcess later. The log stream stays open
        // for the caller to close.
        if (background) {
            desc.resultHandler = new DefaultExecuteResultHandler();
            desc.watchDog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
            executor.setWatchdog(desc.watchDog);
            executor.execute(cmdLine, desc.resultHandler);
        } else {
            // Synchronous execution blocks until exit. Commons Exec throws ExecuteException on a
            // non-zero exit code, and the finally block closes the log even then.
            try {
                executor.execute(cmdLine);
            } finally {
                desc.out.close();
            }
            // Cleared so that callers who close any non-null stream do not close it twice.
            desc.out = null;
        }
        return desc;
    }

    @Override
    public String toString() {
        return cmd != null ? cmd : script;
    }
}
