/*
 * Exposes a native key-value store to Java; each operation is a JNI call taking byte arrays with
 * explicit lengths.
 */
package com.yahoo.ycsb.db;

public class KVrangedb {
	static {
		// Runs once when the class is initialized; if the library cannot be loaded, the class
		// fails to load.
		System.loadLibrary("kvrangedbjni");
	}

	protected native boolean init();
	
	protected native boolean close();

	protected native int getBatchSize();

	protected native byte[] get(byte[] key, int kSize);

	protected native boolean insert(byte[] key, int kSize,
			byte[] value, int vSize);

	protected native boolean update(byte[] key, int kSize,
			byte[] value, int vSize);

	protected native boolean delete(byte[] key, int kSize);

	protected native boolean writeBatch(WriteBatch writeBatch);

}
