/*
 * Declares key-value store operations implemented natively in the kvleveldbjni library, which is
 * loaded once when the class initializes.
 */
package com.yahoo.ycsb.db;

public class KVleveldb {
	static {
		System.loadLibrary("kvleveldbjni");
	}

	protected native boolean init();

	protected native boolean close();

	protected native int getBatchSize();

	protected native byte[] get(byte[] key, int len);

	/**
	 * Keys and values are passed with separate length arguments alongside their arrays.
	 */
	protected native boolean insert(byte[] key, int len, byte[] value, int vlen);

	protected native boolean update(byte[] key, int len, byte[] value, int vlen);

	protected native boolean delete(byte[] key, int len);

    protected native boolean writeBatch(WriteBatch wb);

}
