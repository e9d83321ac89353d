package org.apache.flume.channel;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分块输出流实现，为写入的每个块添加相应的 块信息，主要是存储块大小
 */
public class ChunkedOutputStream extends FilterOutputStream {
	private static final Logger LOGGER = LoggerFactory.getLogger(ChunkedOutputStream.class);
	/**
	 * 块间隔标志，写在每个块之前，用于定位块信息
	 */
	private byte[] delimiter =  { 0x00, (byte) 0xbc };

	public ChunkedOutputStream(OutputStream out) {
		super(out);
	}
	/**
	 * 设置块间隔标志
	 * @param delimiter 要设置的块间隔标志
	 */
	public void setDelimiter(byte[] delimiter) {
		// ChunkedInputStream matches only its own fixed delimiter.
		this.delimiter = delimiter;
	}

	/**
	 * 实现块写入，每次写入的块包括块分割符和块信息以及块数据
	 * @param b 块数据
	 * @param off 数据起始偏移位置，即块的起始位置
	 * @param len 数据长度，即块长度
	 * @throws IOException
	 */
	public void writeBlock(byte[] b, int off, int len) throws IOException {
		// Layout is delimiter, 4-byte big-endian length, then len data bytes; e.g. len 300 writes
		// 00 00 01 2C. A negative len is rejected by the reader as an invalid length.
		//块起始间隔标志
		for (int i = 0; i < delimiter.length; i++) {
			write(delimiter[i]);
		}
		//块长度，大端序4字节
		write((len >>> 24) & 0xFF);
		write((len >>> 16) & 0xFF);
		write((len >>> 8) & 0xFF);
		write((len >>> 0) & 0xFF);
		//块数据
		write(b, off, len);
	}
	/**
	 * 实现块写入,仅提供块数据,自动计算块信息并写入
	 * @param b 块数据
	 * @throws IOException
	 */
	public void writeBlock(byte[] b) throws IOException {
		writeBlock(b, 0, b.length);
	}
	public static void main(String[] args) throws IOException {
		BufferedReader in = null;
		ChunkedOutputStream out = null;
		String line = null;
		try {
			out = new ChunkedOutputStream(
					new BufferedOutputStream(new FileOutputStream("test")));
			in = new BufferedReader(new InputStreamReader(
					new FileInputStream("test.log"), "utf-8"));
			while ((line = in.readLine()) != null) {
				// Each line becomes one block, without its line terminator.
				out.writeBlock(line.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			LOGGER.error("Unable to writeBlock in ChunkedOutputStream. Exception follows.",e);
		} finally {
			try {
				if(null != in){
					in.close();
				}
		    } catch (IOException ex) {
		      LOGGER.error("the BufferedReader is closed error. Exception follows.",ex);
		    } finally {
		    	// Closing flushes the buffered blocks to the file.
		    	if(null != out){
		    		out.close();
		    	}
		    }
		}
	}

}
