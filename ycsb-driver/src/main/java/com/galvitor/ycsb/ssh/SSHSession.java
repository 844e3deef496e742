/*
 * Wraps one lazily connected JSch session per node and opens exec channels on it. The same object
 * fills in the node placeholders, so paths and commands resolve per node.
 */
package com.galvitor.ycsb.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSH session of one node, connected on first use. Its number and host replace ${node_id} and
 * ${node_host} in paths and commands.
 */
public class SSHSession {
	private static final Logger _logger = LoggerFactory.getLogger(SSHSession.class);

	private final JSch jsch;
	private final String user;
	private final String host;
	private final int id;
	private Session session;

	SSHSession(JSch jsch, String user, String host, int id) {
		this.jsch = jsch;
		this.user = user;
		this.host = host;
		this.id = id;
	}

	public String substituteId(String text) {
		// Example: id 2 on host h turns "run_${node_id}_${node_host}" into "run_2_h".
		return text.replace("${node_id}", String.valueOf(id)).replace("${node_host}", host);
	}

	/**
	 * Synchronized so that parallel tasks on one node share a single connect; a dropped session is
	 * replaced by a new one on the next call.
	 */
	public synchronized ChannelExec openChannelExec(String type) throws JSchException {
		if (session == null || !session.isConnected()) {
			_logger.debug("Connecting to {}@{}.", user, host);
			session = jsch.getSession(user, host, 22);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect();
		}
		return (ChannelExec) session.openChannel(type);
	}

	synchronized void disconnect() {
		if (session != null) {
			session.disconnect();
		}
	}
}
