/*
 * Creates and numbers the SSH sessions of all hosts, which share one key and one user, and closes
 * them together at shutdown.
 */
package com.galvitor.ycsb.ssh;

import com.google.common.collect.Maps;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.util.Map;

/**
 * One SSH session per host, logged in as one user on port 22 with the private key in ~/.ssh.
 * Sessions are numbered in the order their hosts are first asked for.
 */
public class SessionManager {
	private final JSch jsch = new JSch();
	private final String user;
	private final Map<String, SSHSession> sessions = Maps.newLinkedHashMap();

	public SessionManager(String user) throws JSchException {
		this.user = user;
		// Throws JSchException when the key file cannot be read.
		jsch.addIdentity(new File(System.getProperty("user.home"), ".ssh/id_rsa").getPath());
	}

	public synchronized SSHSession getSession(String host) {
		SSHSession session = sessions.get(host);
		if (session == null) {
			// The id is the count before insertion: the first host gets 0, the second gets 1, and
			// a host asked for again keeps its id.
			session = new SSHSession(jsch, user, host, sessions.size());
			sessions.put(host, session);
		}
		return session;
	}

	public synchronized void shutdown() {
		for (SSHSession session : sessions.values()) {
			session.disconnect();
		}
		// After clearing, a later getSession starts the numbering at 0 again.
		sessions.clear();
	}
}
