/*
 * Reads the command line, loads the shared configuration and fixes a session name, then hands
 * control to a subclass through run0. Hadoop's ToolRunner calls run, so configFile, config and
 * sessionName are set only by then; the getters return null before it. Generic -D options are
 * taken into the Hadoop Configuration, and only positional arguments reach the checks here. The
 * Java binary setting is required before any subclass work starts.
 */
package com.galvitor.ycsb;

import com.galvitor.ycsb.config.Config;

import java.io.File;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.slf4j.Logger;

public abstract class App extends Configured implements Tool {

    private File configFile;
    protected Config config;
    private String sessionName;

    @Override
    public int run(String[] args) throws Exception {
        // GenericOptionsParser strips options such as -Dkey=value, so exactly one or two
        // positional arguments must remain: the config path and an optional session name.
        String[] otherArgs = new GenericOptionsParser(getConf(), args).getRemainingArgs();
        if (otherArgs == null || otherArgs.length < 1 || otherArgs.length > 2) {
            usage();
            return 1;
        }
        configFile = new File(otherArgs[0]);
        config = Config.load(configFile);

        String java_bin = config.getJavaInfo().getBin();
        if (java_bin == null) {
            getLogger().error("The setting 'java' is required but missing in the config file.");
            return 1;
        }
        // Without a second argument the session name is the current time in milliseconds, so
        // separate runs get separate names.
        sessionName = otherArgs.length > 1 ? otherArgs[1] : String.valueOf(System.currentTimeMillis());

        return run0();
    }

    protected File getConfigFile() {
        return configFile;
    }

    protected Config getConfig() {
        return config;
    }

    /**
     * Called last in run, after config, configFile and sessionName are set; its return value
     * becomes the process exit code.
     */
    protected abstract int run0() throws Exception;

    protected abstract Logger getLogger();

    protected void usage() {
        System.out.println("YCSB" + this.getClass().getSimpleName() + " 1.0\n" + "Usage:\n");
        System.out.println(this.getClass().getName() + " [-Doption=value]... <path_to_conf_file> [<session_name>]");
    }

    public String getSessionName() {
        return sessionName;
    }
}
