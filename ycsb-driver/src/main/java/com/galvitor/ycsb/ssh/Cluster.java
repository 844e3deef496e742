/*
 * Expands a host specification into an ordered node list and runs file copies and shell commands
 * on every node in parallel. Each public operation creates one task per node, passing this Cluster
 * and the node name. It submits each task to a shared cached thread pool and returns the futures
 * in node order. All tasks share one SessionManager built for the given user; shutdown calls
 * shutdown on it and on the pool.
 */
package com.galvitor.ycsb.ssh;

import com.google.common.collect.Lists;
import com.jcraft.jsch.JSchException;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cluster {
	private static final Logger _logger = LoggerFactory.getLogger(Cluster.class);

	public static final String ID_FILE = "id";

	private final SessionManager manager;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<String> clusterNodes = Lists.newLinkedList();

	public Cluster(String hosts) {
		this("root", hosts);
	}

	/**
	 * Failures while creating the SessionManager or parsing hosts, such as a non-numeric range
	 * bound, surface as IllegalArgumentException.
	 */
	public Cluster(String user, String hosts) {
		try {
			manager = new SessionManager(user);
			buildNodeList(hosts);

			_logger.info("Cluster initialized with {} nodes.", clusterNodes);

		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to parse host/IP string: "+hosts, e);
		}
	}

	public SessionManager getSessionManager() {
		return manager;
	}

	public List<Future<CopyToRemote>> copyToRemote (String localFile, String remoteFile) throws JSchException {
		List<Future<CopyToRemote>> copyFuture = Lists.newArrayList();
		for ( String node : clusterNodes ) {
			CopyToRemote cmd = new CopyToRemote(this, node, localFile, remoteFile);
			copyFuture.add( executor.submit(cmd));
		}
		return copyFuture;
	}

	public List<Future<CopyFromRemote>> copyFromRemote (String remoteFile, String localFile) throws JSchException {
		List<Future<CopyFromRemote>> copyFuture = Lists.newArrayList();
		for ( String node : clusterNodes ) {
			CopyFromRemote cmd = new CopyFromRemote(this, node, remoteFile, localFile);
			copyFuture.add( executor.submit(cmd));
		}
		return copyFuture;
	}

	/**
	 * Node order fixes the ids: with three nodes and remoteDir /opt/ycsb the commands are "echo
	 * 0:3 > /opt/ycsb/id", then 1:3 and 2:3.
	 */
	public List<Future<RunCommand>> copyId (String remoteDir) throws JSchException {
		List<Future<RunCommand>> cmdsFuture = Lists.newArrayList();
		int id = 0;

		for ( String node : clusterNodes ) {
			StringBuilder idcmd = new StringBuilder()
					.append("echo ").append(id++).append(':').append(clusterNodes.size())
					.append(" > ").append(remoteDir).append('/').append(ID_FILE);

			RunCommand cmd = new RunCommand(this, node, idcmd.toString());
			cmdsFuture.add( executor.submit(cmd));
		}
		return cmdsFuture;
	}

	public List<Future<RunCommand>> runCommand (String command) throws JSchException {
		List<Future<RunCommand>> cmdsFuture = Lists.newArrayList();
		for ( String node : clusterNodes ) {
			RunCommand cmd = new RunCommand(this, node, command);
			cmdsFuture.add( executor.submit(cmd));
		}
		return cmdsFuture;
	}

	/**
	 * Once the executor is shut down, later copy or command calls are rejected.
	 */
	public void shutdown () {
		manager.shutdown ();
		executor.shutdown();
	}

	private void buildNodeList (String hosts) {
		String prefix = hosts;
		String[] nodes = null;

		// Only the text after the third dot is checked for brackets.
		if ( hosts.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\..*") ) {
			// ip address
			String[] parts = hosts.split("\\.");
			String range = parts[3];
			if ( range.charAt(0) == '[' && range.charAt(range.length()-1) == ']' ) {
				prefix = parts[0] + "." + parts[1] + "." + parts[2] + ".";
				nodes = range.substring(1, range.length()-1).split(",");
			}

		} else {
			// The last '[' and ']' delimit the list, so "node[01-03]" gives node1, node2 and
			// node3, because parseInt drops leading zeros.
			int begin = hosts.lastIndexOf('[');
			int end = hosts.lastIndexOf(']');

			if ( begin != -1 && end != -1 && begin < end ) {
				prefix = hosts.substring(0, begin);
				nodes = hosts.substring(begin + 1, end).split(",");
			}
		}

		if ( nodes == null || nodes.length == 0) {
			// single host
			clusterNodes.add(prefix);
		} else {
			for (String noderange : nodes) {
				// Bounds are inclusive; a reversed range such as 5-3 adds nothing.
				if (noderange.contains("-")) {
					String[] rangeLimit = noderange.split("-");
					int startIP = Integer.parseInt(rangeLimit[0].trim());
					int stopIP = Integer.parseInt(rangeLimit[1].trim());
					for (int i = startIP; i <= stopIP; i++) {
						clusterNodes.add(prefix + i);
					}
				} else {
					clusterNodes.add(prefix + noderange.trim());
				}
			}
		}
	}
}
