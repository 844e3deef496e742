package com.yahoo.ycsb.db;

public class ReadOptions {
	static{
		// Loaded here too, so this class links without touching KVrangedb first.
		System.loadLibrary("kvrangedbjni");
	}
	protected native void init(byte[] prefix, int kSize);
	protected native void destory();
	// Address of the native object, managed by the native library
	private long cppPtr;
}
