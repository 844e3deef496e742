/*
 * Base of the SSH tasks. It binds a task to one host's session at construction and lets an
 * executor call run. It also holds the byte-level scp acknowledgement helpers used by the copy
 * task.
 */
package com.galvitor.ycsb.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * A task on one node, run through that node's session from the cluster's SessionManager.
 */
public abstract class NodeTask<T> implements Callable<T> {
	private final String host;
	private final SSHSession session;

	public NodeTask(Cluster cluster, String host) {
		this.host = host;
		// Fetching the session does not connect it; the connection is made by the first channel
		// the task opens.
		this.session = cluster.getSessionManager().getSession(host);
	}

	public String getHost() {
		return host;
	}

	@Override
	public T call() throws Exception {
		return run(session);
	}

	public abstract T run(SSHSession session) throws Exception;

	/**
	 * Sends the scp "ok" byte.
	 */
	protected void ack(OutputStream out) throws IOException {
		out.write(0);
		out.flush();
	}

	/**
	 * Reads the next scp byte: 0 for ok, -1 at the end of the stream, or the first byte of a header.
	 * An error (1 or 2) throws with the remote message.
	 */
	protected int checkAck(InputStream in) throws IOException {
		int b = in.read();
		if (b == 1 || b == 2) {
			StringBuilder message = new StringBuilder();
			// The message runs to the newline or to the end of the stream, and each byte becomes
			// one char.
			for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
				message.append((char) c);
			}
			throw new IOException("scp error on " + host + ": " + message);
		}
		return b;
	}
}
