/*
 * Exercises KVrangedb's single-key calls from main, reading each key back through print after
 * every step. Nothing runs until init succeeds, and each pair is queued in one WriteBatch inside
 * the loop that deletes it. The batch is written, and then released with destory, only after every
 * key has been deleted.
 */
package com.yahoo.ycsb.db;

import java.nio.charset.StandardCharsets;

/**
 * Stores each key and value given on the command line, updates it to the value twice over, deletes
 * it, then writes them all again in one batch, printing what it reads back after each step.
 */
public class KVrangedbExample {

    public static void main(String[] args) {
        KVrangedb db = new KVrangedb();
        // Because of short-circuiting, init is called only for a nonempty, even argument count,
        // since an odd count would leave args[i + 1] out of range.
        if (args.length == 0 || args.length % 2 != 0 || !db.init()) {
            System.err.println("Usage: KVrangedbExample <key> <value> [<key> <value>]...");
            System.exit(1);
        }
        WriteBatch batch = new WriteBatch();
        batch.init();
        for (int i = 0; i < args.length; i += 2) {
            byte[] key = args[i].getBytes(StandardCharsets.UTF_8);
            byte[] value = args[i + 1].getBytes(StandardCharsets.UTF_8);
            byte[] twice = (args[i + 1] + args[i + 1]).getBytes(StandardCharsets.UTF_8);
            db.insert(key, key.length, value, value.length);
            print("insert", db, key);
            db.update(key, key.length, twice, twice.length);
            print("update", db, key);
            db.delete(key, key.length);
            print("delete", db, key);
            batch.put(key, key.length, value, value.length, (byte) 0);
        }
        db.writeBatch(batch);
        batch.destory();
        for (int i = 0; i < args.length; i += 2) {
            print("batch", db, args[i].getBytes(StandardCharsets.UTF_8));
        }
        db.close();
    }

    private static void print(String step, KVrangedb db, byte[] key) {
        byte[] value = db.get(key, key.length);
        // A deleted key gives null, which prints as null rather than being passed to new String.
        System.out.println(step + " " + new String(key, StandardCharsets.UTF_8) + " = "
                + (value == null ? null : new String(value, StandardCharsets.UTF_8)));
    }
}
