// Stand-in for the YCSB client's CoreWorkload (the YCSB client is not served by any registry).
package com.yahoo.ycsb.workloads;

import com.yahoo.ycsb.ByteArrayByteIterator;
import com.yahoo.ycsb.ByteIterator;
import com.yahoo.ycsb.DB;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keys are "user" and a number. A load inserts insertcount records from insertstart (else
 * recordcount from 0); a run does operationcount operations, read, update, insert or scan by their
 * proportions, on keys below recordcount, inserting new keys from recordcount on.
 */
public class CoreWorkload {
    /**
     * This stub has no read-modify-write operation, which YCSB's CoreWorkload offers through
     * readmodifywriteproportion.
     */
    private static final String[] OPERATIONS = {"READ", "UPDATE", "INSERT", "SCAN"};

    private final String table;
    private final int fieldCount;
    private final int fieldLength;
    private final long recordCount;
    private final int maxScanLength;
    private final double[] proportions = new double[OPERATIONS.length];
    private final boolean load;
    private final AtomicLong remaining;
    private final AtomicLong nextInsert;
    private final long started = System.currentTimeMillis();
    /** Per operation: successes, failures. */
    private final Map<String, AtomicLong[]> counts = new TreeMap<>();

    public CoreWorkload(Properties props, boolean load) {
        this.load = load;
        table = props.getProperty("table", "usertable");
        fieldCount = Integer.parseInt(props.getProperty("fieldcount", "10"));
        fieldLength = Integer.parseInt(props.getProperty("fieldlength", "100"));
        recordCount = Long.parseLong(props.getProperty("recordcount", "0"));
        maxScanLength = Integer.parseInt(props.getProperty("maxscanlength", "100"));
        String[] defaults = {"0.95", "0.05", "0", "0"};
        for (int i = 0; i < OPERATIONS.length; i++) {
            proportions[i] = Double.parseDouble(props.getProperty(OPERATIONS[i].toLowerCase() + "proportion", defaults[i]));
            counts.put(OPERATIONS[i], new AtomicLong[] {new AtomicLong(), new AtomicLong()});
        }
        if (load) {
            nextInsert = new AtomicLong(Long.parseLong(props.getProperty("insertstart", "0")));
            remaining = new AtomicLong(Long.parseLong(props.getProperty("insertcount", String.valueOf(recordCount))));
        } else {
            nextInsert = new AtomicLong(recordCount);
            remaining = new AtomicLong(Long.parseLong(props.getProperty("operationcount", "0")));
        }
    }

    /**
     * Does the next operation on db; false when there are none left.
     */
    public boolean doOperation(DB db) {
        if (remaining.getAndDecrement() <= 0) {
            return false;
        }
        String operation = load ? "INSERT" : choose();
        // Key numbers are used as they come, so keys follow insert order. YCSB's CoreWorkload by
        // default (insertorder=hashed) hashes the number before adding the user prefix.
        String key = "user" + (operation.equals("INSERT") ? nextInsert.getAndIncrement()
                : ThreadLocalRandom.current().nextLong(Math.max(recordCount, 1)));
        int result;
        try {
            switch (operation) {
                case "READ":
                    result = db.read(table, key, null, new HashMap<>());
                    break;
                case "UPDATE":
                    result = db.update(table, key, values());
                    break;
                case "SCAN":
                    result = db.scan(table, key, 1 + ThreadLocalRandom.current().nextInt(maxScanLength), null, new Vector<>());
                    break;
                default:
                    result = db.insert(table, key, values());
            }
        } catch (RuntimeException e) {
            System.err.println(operation + " " + key + ": " + e);
            result = -1;
        }
        counts.get(operation)[result == 0 ? 0 : 1].incrementAndGet();
        return true;
    }

    private String choose() {
        double total = 0;
        for (double proportion : proportions) {
            total += proportion;
        }
        double r = ThreadLocalRandom.current().nextDouble() * total;
        for (int i = 0; i < OPERATIONS.length; i++) {
            r -= proportions[i];
            if (r < 0) {
                return OPERATIONS[i];
            }
        }
        return OPERATIONS[0];
    }

    private HashMap<String, ByteIterator> values() {
        HashMap<String, ByteIterator> values = new HashMap<>();
        for (int i = 0; i < fieldCount; i++) {
            byte[] bytes = new byte[fieldLength];
            for (int j = 0; j < fieldLength; j++) {
                bytes[j] = (byte) (' ' + 1 + ThreadLocalRandom.current().nextInt(94));
            }
            values.put("field" + i, new ByteArrayByteIterator(bytes));
        }
        return values;
    }

    /**
     * Writes the run time and, per operation done, its count, successes and failures.
     */
    public void export(String file) throws IOException {
        // Only counts are written here, whereas YCSB's exporter also writes overall throughput and
        // per-operation latency figures.
        try (PrintWriter out = new PrintWriter(file == null ? new PrintWriter(System.out) : new FileWriter(file))) {
            out.println("[OVERALL], RunTime(ms), " + (System.currentTimeMillis() - started));
            for (Map.Entry<String, AtomicLong[]> count : counts.entrySet()) {
                long ok = count.getValue()[0].get();
                long failed = count.getValue()[1].get();
                if (ok + failed > 0) {
                    out.println("[" + count.getKey() + "], Operations, " + (ok + failed));
                    out.println("[" + count.getKey() + "], Return=OK, " + ok);
                    out.println("[" + count.getKey() + "], Return=ERROR, " + failed);
                }
            }
        }
    }
}
