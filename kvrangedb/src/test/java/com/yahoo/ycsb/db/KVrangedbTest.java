/*
 * Runs one JUnit test through KVrangedb's lifecycle, with each step relying on the last: init,
 * single-key writes and reads, a WriteBatch, a cleared batch, ReadOptions, then close. k3 is
 * inserted directly first so that the batch's flagged entry has a key to remove.
 */
package com.yahoo.ycsb.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class KVrangedbTest {

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void storesUpdatesDeletesAndWritesBatches() {
        KVrangedb db = new KVrangedb();
        assertTrue(db.init());
        assertTrue(db.getBatchSize() > 0);
        assertTrue(db.insert(bytes("k1"), 2, bytes("v1"), 2));
        assertTrue(db.update(bytes("k1"), 2, bytes("v1v1"), 4));
        assertArrayEquals(bytes("v1v1"), db.get(bytes("k1"), 2));
        assertTrue(db.delete(bytes("k1"), 2));
        assertNull(db.get(bytes("k1"), 2));
        assertNull(db.get(bytes("missing"), 7));

        assertTrue(db.insert(bytes("k3"), 2, bytes("v3"), 2));
        WriteBatch batch = new WriteBatch();
        batch.init();
        batch.put(bytes("k2"), 2, bytes("v2"), 2, (byte) 0);
        // Flag 1 with a null value of length 0 is expected to remove k3, while flag 0 stores a
        // value.
        batch.put(bytes("k3"), 2, null, 0, (byte) 1);
        assertTrue(db.writeBatch(batch));
        assertArrayEquals(bytes("v2"), db.get(bytes("k2"), 2));
        assertNull(db.get(bytes("k3"), 2));
        batch.clear();
        batch.put(bytes("k4"), 2, bytes("v4"), 2, (byte) 0);
        // Clearing after the put must drop k4, so the empty batch still writes but k4 stays
        // absent.
        batch.clear();
        assertTrue(db.writeBatch(batch));
        assertNull(db.get(bytes("k4"), 2));
        batch.destory();

        ReadOptions options = new ReadOptions();
        options.init(bytes("k"), 1);
        options.destory();
        assertTrue(db.close());
    }
}
