/*
 * Runs as a NodeTask on one host. It resolves the node placeholders in both paths and starts the
 * remote scp sink. It then exchanges the header, the content and the acknowledgements in the fixed
 * order the protocol needs, reading one status byte after each step.
 */
package com.galvitor.ycsb.ssh;

import com.jcraft.jsch.ChannelExec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a local file to one host by speaking the scp sink protocol to a remote "scp -t" over an
 * exec channel.
 */
public class CopyToRemote extends NodeTask<CopyToRemote> {
	private static final Logger _logger = LoggerFactory.getLogger(CopyToRemote.class);

	private String localFilePath;
	private String remoteFilePath;

	public CopyToRemote(Cluster cluster, String host, String localFile, String remoteFile) {
		super(cluster, host);

		localFilePath = localFile;
		remoteFilePath = remoteFile;
	}

	@Override
	public CopyToRemote run(SSHSession session) throws Exception {
		File localFile = new File(session.substituteId(localFilePath));
		// Stored back, so the log lines and any later reads of the field see the resolved path.
		remoteFilePath = session.substituteId(remoteFilePath);

		_logger.debug("Copying {} to remote file {}", localFile, remoteFilePath);
		ChannelExec channel = session.openChannelExec("exec");
		channel.setCommand("scp -t " + remoteFilePath);

		OutputStream out = channel.getOutputStream();
		InputStream in = channel.getInputStream();
		channel.connect();
		try {
			// The sink sends one zero byte when it is ready; each later checkOk waits for the
			// reply to the step just before it.
			checkOk(in);
			// Header "C<mode> <size> <name>\n", then the content and a zero byte.
			out.write(("C0644 " + localFile.length() + " " + localFile.getName() + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			checkOk(in);
			// The bytes sent must match the size announced in the header, so the file must not
			// change between the two steps.
			Files.copy(localFile.toPath(), out);
			ack(out);
			checkOk(in);
		} finally {
			// Only the channel closes; the node's session stays open for the next task.
			if (channel.isConnected())
				channel.disconnect();
		}
		_logger.debug("Transmission complete.");

		return this;
	}

	private void checkOk(InputStream in) throws IOException {
		if (checkAck(in) != 0) {
			throw new IOException("scp to " + getHost() + " ended unexpectedly");
		}
	}
}
