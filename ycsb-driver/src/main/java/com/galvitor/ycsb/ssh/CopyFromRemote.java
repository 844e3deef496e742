/*
 * Downloads a file from one node by running "scp -f" over an exec channel and acting as the
 * receiving side of the scp protocol. Both paths first go through session.substituteId. Each 'C'
 * header announces a file whose size and name are parsed, and then its bytes are streamed to the
 * local path. The loop stops at the first reply that is not 'C', and the channel is disconnected
 * even on failure.
 */
package com.galvitor.ycsb.ssh;

import com.jcraft.jsch.ChannelExec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyFromRemote extends NodeTask<CopyFromRemote> {
	private static final Logger _logger = LoggerFactory.getLogger(CopyFromRemote.class);

	private String localFilePath;
	private String remoteFilePath;

	public CopyFromRemote(Cluster cluster, String host, String remoteFile, String localFile) {
		super(cluster, host);

		localFilePath = localFile;
		remoteFilePath = remoteFile;
	}

	@Override
	public CopyFromRemote run(SSHSession session) throws Exception {
		localFilePath = session.substituteId(localFilePath);
		remoteFilePath = session.substituteId(remoteFilePath);

		_logger.debug("Copying remote file {} to {}", remoteFilePath, localFilePath);
		ChannelExec channel = session.openChannelExec("exec");
		channel.setCommand("scp -f " + remoteFilePath);

		OutputStream out = channel.getOutputStream();
		InputStream in = channel.getInputStream();
		channel.connect();
		try {
			byte[] buf = new byte[1024];

			ack(out);

			while (true) {
				int c = checkAck(in);
				if (c != 'C')
					break;
				//noinspection ResultOfMethodCallIgnored
				in.read(buf, 0, 5);
				long filesize = 0L;
				// Size digits are accumulated up to the space, so '2','0','4','8' give 2048.
				while (true) {
					if (in.read(buf, 0, 1) < 0)
						throw new IOException("Error reading stream");
					if (buf[0] == ' ')
						break;
					filesize = filesize * 10L + (buf[0] - '0');
				}
				_logger.debug("Filesize: {}", filesize);
				// The name is only logged; content always goes to localFilePath, so a later 'C'
				// record overwrites it.
				String filename = null;
				for (int i = 0;; i++) {
					//noinspection ResultOfMethodCallIgnored
					in.read(buf, i, 1);
					if (buf[i] == 0x0a) {
						filename = new String(buf, 0, i);
						_logger.debug("Filename: {}", filename);
						break;
					}
				}

				ack(out);

				// read the file content
				try (FileOutputStream fos = new FileOutputStream(localFilePath)) {
					int len;
					// At most 1024 bytes are read per pass, so 2048 bytes take at least two reads.
					while (filesize > 0L) {
						if (buf.length < filesize) len = buf.length;
						else len = (int) filesize;

						len = in.read(buf, 0, len);
						if (len < 0) {
							// error
							throw new IOException("Error reading stream");
						}
						fos.write(buf, 0, len);
						filesize -= len;
					}
				}
				c = checkAck(in);
				if (c != 0) {
					throw new IOException("Error reading stream");
				}

				ack(out);
			}
		} finally {
			if (channel.isConnected())
				channel.disconnect();
		}
		_logger.debug("Transmission complete.");

		return this;
	}
}
