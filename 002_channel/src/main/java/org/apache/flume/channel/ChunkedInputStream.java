/*
 * Reads blocks framed by a two-byte delimiter and a 4-byte big-endian length, the layout
 * ChunkedOutputStream writes by default. readBlock scans the wrapped stream byte by byte until the
 * delimiter is matched, then decodes the length and passes it to readBlockData to collect the
 * payload. It returns null when the stream ends first, and throws on a negative length.
 */
package org.apache.flume.channel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 块输入流实现。
 * 
 *
 */
public class ChunkedInputStream extends FilterInputStream {
	private static final Logger LOGGER = LoggerFactory.getLogger(ChunkedInputStream.class);
	private byte[] delimiter = { 0x00, (byte) 0xbc };

	public ChunkedInputStream(InputStream in) {
		super(in);
	}

	/**
	 * 读块，
	 * 
	 * @return byte[]
	 * @throws IOException
	 */
	public byte[] readBlock() throws IOException {
		// State 0 scans for the delimiter (matched counts its bytes found so far); state 1 reads the
		// 4-byte length after it.
		int state = 0, matched = 0, b = -1;
		while ((b = in.read()) != -1) {
			if (0 == state) {
				if (matched < delimiter.length && b == (delimiter[matched] & 0xFF)) {
					if (matched == (delimiter.length - 1)) {
						state = 1;
						matched = 0;
					} else {
						matched++;
					}
				} else {
					matched = 0;
					state = 0;
				}
			} else if (1 == state) {
				int ch1 = b;
				int ch2 = in.read();
				int ch3 = in.read();
				int ch4 = in.read();
				// Any of the three bytes being -1 means the stream ended mid-header, so readBlock
				// returns null.
				if ((ch2 | ch3 | ch4) < 0) {
					break;
				}
				// Bytes 00 00 01 2C give 0x12C, which is 300.
				int len = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
				// A first length byte of 0x80 or more sets the sign bit and makes len negative.
				if (len < 0) {
					throw new IOException("Invalid block length: " + len);
				}
				byte[] block = readBlockData(len);
				// Null means no payload byte arrived, so the loop stops. A block cut short by end
				// of stream is returned shorter than len.
				if (block != null) {
					return block;
				}
				state = 0;
				matched = 0;
				break;
			}
		}
		return null;
	}

	private byte[] readBlockData(int len) throws IOException {
		// Capping the initial capacity at 8192 keeps a large declared length from being allocated
		// up front.
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buf = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n == -1) {
				break;
			}
			data.write(buf, 0, n);
			remaining -= n;
		}
		// A len of 0 yields an empty array rather than null.
		if (len > 0 && data.size() == 0) {
			return null;
		}
		return data.toByteArray();
	}

	public static void main(String[] args) {
		try (ChunkedInputStream in = new ChunkedInputStream(
					new BufferedInputStream(new FileInputStream("test"), 
							1048576))) {
			byte[] b = null;
			// Only the first block of the file "test" is printed.
			if ((b = in.readBlock()) != null) {
				System.out.println(new String(b, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			LOGGER.error("error to read ChunkedInputStream ", e);
		}

	}
}
