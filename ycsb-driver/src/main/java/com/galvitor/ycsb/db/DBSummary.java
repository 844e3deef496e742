/*
 * Logs up to ten sample documents from the configured table. It does this either when run as an
 * App in its own JVM through main, or through printSummary. printSummary starts that JVM from the
 * config's Java command line, adding this class and the config file path, and writes the child's
 * output to a log file.
 */
package com.galvitor.ycsb.db;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.ycsb.App;
import com.galvitor.ycsb.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSummary extends App {

    private static final Logger _logger = LoggerFactory.getLogger(DBSummary.class) ;

    @Override
    protected int run0() throws Exception {

        try (Table table = MapRDBImpl.getTable(config.getTableInfo().getTable())) {

            // Turning EXCLUDEID off keeps each document's _id, which getIdString reads for the log
            // line.
            table.setOption(Table.TableOption.EXCLUDEID, false);

            try (DocumentStream stream = table.find()) {

                _logger.info("Sampling 10 documents from the table.");

                int count = 0;

                // Only the first ten documents are logged and an empty table logs none; the stream
                // and the table still close on the break.
                for (final Document record : stream) {
                    _logger.info("{}: {}", record.getIdString(), record);
                    count++;
                    if (count == 10) {
                        // break the for loop.
                        break;
                    }
                }
            }
        }

        return 0 ;
    }


    @Override
    protected Logger getLogger() {
        return _logger ;
    }



    public static void printSummary(final Config config) {

        // The file sits in the working directory's logs folder, which is created if absent, and it
        // is overwritten on each call.
        final File logFile = new File(config.getWorkingDir(), "./logs/dbsummary_out.log") ;
        logFile.getParentFile().mkdirs();

        try (OutputStream logStream = new FileOutputStream(logFile)) {

            CommandLine cmdLine = config.getJavaCmdLine()
                                        .addArgument("com.galvitor.ycsb.db.DBSummary")
                                        .addArgument(config.getConfigFile().getAbsolutePath()) ;


            DefaultExecutor executor = new DefaultExecutor() ;
            // Both stdout and stderr of the child go to the log file; execute blocks until the
            // child exits and throws on a non-zero exit code.
            executor.setStreamHandler(new PumpStreamHandler(logStream));

            executor.execute(cmdLine) ;


        } catch (final Exception e) {
            // Failures are only logged, so the caller carries on without a summary.
            _logger.error(e.getMessage());
            _logger.debug(e.getMessage(), e);
        }


    }


    public static void main(final String[] args) throws InterruptedException, ExecutionException, Exception {

        _logger.info("Starting DBSummary");

        int ret = ToolRunner.run(new DBSummary(), args);
        System.exit(ret);
    }

}
