/*
 * Computes the encoded byte size of one document built from the benchmark's document builder
 * config. calculate first tries this in the current JVM. If anything is thrown, it starts a child
 * JVM running this class, whose run0 prints the size as its only stdout line, and parses that
 * number back.
 */
package com.galvitor.ycsb.db;

import com.google.common.io.ByteStreams;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.ycsb.App;
import com.galvitor.ycsb.config.Config;
import com.yahoo.ycsb.DBException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentSizeCalculator extends App {

    private static final Logger _logger = LoggerFactory.getLogger(DocumentSizeCalculator.class) ;

    @Override
    protected int run0() throws Exception {

        System.out.println(getDocumentSize(config)) ;
        return 0 ;
    }

    private long getDocumentSize(final Config config) throws DBException {

        final Document document = new SchemaDocumentBuilder(config.getBenchmark().getDocumentBuilderConfig()).newDocument(null);

        final ByteBuffer buff = RowcolCodec.encode(document);
        // The size is the number of readable bytes in the RowcolCodec encoding of the document.
        return buff.remaining() ;
    }


    @Override
    protected Logger getLogger() {
        return _logger ;
    }


    public static long calculate(final Config config) {

        try {

            // Any Throwable, Errors included, is swallowed here so that the external process is
            // tried instead.
            return new DocumentSizeCalculator().getDocumentSize(config) ;

        } catch (final Throwable t) {
            // fall back to launch process.
        }

        _logger.debug("Unable to calculate in-process, will launch externally");
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream(512) ;

            // The GC log option points any GC logging at /dev/null, which keeps it out of the
            // output parsed below.
            CommandLine cmdLine = config.getJavaCmdLine()
                                        .addArgument("-Xloggc:/dev/null")
                                        .addArgument("com.galvitor.ycsb.db.DocumentSizeCalculator")
                                        .addArgument(config.getConfigFile().getAbsolutePath()) ;


            DefaultExecutor executor = new DefaultExecutor() ;
            // Stdout is captured in memory and stderr is discarded, so only the printed size
            // reaches the parse.
            executor.setStreamHandler(new PumpStreamHandler(baos, ByteStreams.nullOutputStream()));

            executor.execute(cmdLine) ;

            // trim drops the newline left by println, so "2048\n" becomes 2048; any other text in
            // the output makes parseLong throw.
            String sizeStr = new String(baos.toByteArray(), StandardCharsets.UTF_8).trim() ;
            _logger.debug("Calculated record size = '{}'", sizeStr);
            return Long.parseLong(sizeStr) ;

        } catch (final Exception e) {
            // Unlike the in-process attempt, a failure here, including a non-zero exit or
            // unparsable output, is rethrown unchecked.
            _logger.error(e.getMessage());
            throw new RuntimeException(e) ;
        }
    }

    public static void main(final String[] args) throws InterruptedException, ExecutionException, Exception {
        int ret = ToolRunner.run(new DocumentSizeCalculator(), args);
        System.exit(ret);
    }
}
