package com.yahoo.ycsb.db;

public class WriteBatch {
	static{
		// Loaded again so batch natives resolve even when this class loads first.
		System.loadLibrary("kvrangedbjni");
	}
	protected native void init();
	protected native void destory();
	protected native void put(byte[] key, int kSize,
			byte[] value, int vSize, byte type);
	protected native void clear();
	// Address of the native object, managed by the native library
	private long cppPtr;
}
