/*
 * Executes one command over an exec channel of the node's session, waits for it to finish, logs
 * its combined output and keeps the exit status for the caller.
 */
package com.galvitor.ycsb.ssh;

import com.jcraft.jsch.ChannelExec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one shell command on a node and keeps its exit code.
 */
public class RunCommand extends NodeTask<RunCommand> {
	private static final Logger _logger = LoggerFactory.getLogger(RunCommand.class);

	private String command;
	/**
	 * Stays -1 until run completes.
	 */
	private int exitCode = -1;

	public RunCommand(Cluster cluster, String host, String command) {
		super(cluster, host);
		this.command = command;
	}

	@Override
	public RunCommand run(SSHSession session) throws Exception {
		command = session.substituteId(command);
		_logger.info("Running '{}' on {}.", command, getHost());
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ChannelExec channel = session.openChannelExec("exec");
		channel.setCommand(command);
		channel.setOutputStream(output);
		// Stdout and stderr share one buffer, so the logged text interleaves them.
		channel.setErrStream(output);
		channel.connect();
		try {
			// Polls every 100 ms; the exit status is read only once the channel has closed.
			while (!channel.isClosed()) {
				Thread.sleep(100);
			}
			exitCode = channel.getExitStatus();
		} finally {
			channel.disconnect();
		}
		_logger.info("'{}' on {} exited with {}: {}", command, getHost(), exitCode,
				new String(output.toByteArray(), StandardCharsets.UTF_8).trim());
		// Returning the task lets a Future hand back the exit code.
		return this;
	}

	public int getExitCode() {
		return exitCode;
	}
}
