// Stand-in for the YCSB client's command-line Client (the YCSB client is not served by any
// registry): "-db <class>", "-p key=value"..., "-load" to load, "-s" for status (always on here).
package com.yahoo.ycsb;

import com.yahoo.ycsb.workloads.CoreWorkload;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs the workload's operations on threadcount threads, each with its own instance of the DB
 * class, then writes the counts to the exportfile (stdout without one).
 */
public class Client {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        String dbName = null;
        boolean load = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-db")) {
                dbName = args[++i];
            } else if (args[i].equals("-p")) {
                String[] property = args[++i].split("=", 2);
                props.setProperty(property[0], property[1]);
            } else if (args[i].equals("-load")) {
                load = true;
            } else if (!args[i].equals("-s") && !args[i].equals("-t")) {
                System.err.println("Unknown option " + args[i]);
                System.exit(1);
            }
        }
        if (dbName == null) {
            System.err.println("Usage: Client -db <class> [-load] [-p name=value]...");
            System.exit(1);
        }

        CoreWorkload workload = new CoreWorkload(props, load);
        List<Thread> threads = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        for (int t = Integer.parseInt(props.getProperty("threadcount", "1")); t > 0; t--) {
            DB db = (DB) Class.forName(dbName).getDeclaredConstructor().newInstance();
            db.setProperties(props);
            Thread thread = new Thread(() -> {
                try {
                    db.init();
                    while (workload.doOperation(db)) {
                    }
                    db.cleanup();
                } catch (Throwable e) {
                    e.printStackTrace();
                    synchronized (errors) {
                        errors.add(e);
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        workload.export(props.getProperty("exportfile"));
        System.exit(errors.isEmpty() ? 0 : 1);
    }
}
