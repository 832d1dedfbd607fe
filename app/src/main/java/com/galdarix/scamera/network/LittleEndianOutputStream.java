/*
 * Writes numbers lowest byte first through a buffer: writeInt(0x01020304) emits 04 03 02 01.
 */
package com.galdarix.scamera.network;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes little-endian numbers. Buffered, so a packet goes out on flush().
 */
public class LittleEndianOutputStream extends FilterOutputStream {
	public LittleEndianOutputStream(OutputStream out) {
		super(new BufferedOutputStream(out));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Passes the whole array to the buffer instead of FilterOutputStream's default, which
		// writes one byte at a time.
		out.write(b, off, len);
	}

	public void writeShort(int v) throws IOException {
		// OutputStream.write(int) keeps only the low 8 bits, so no masking is needed.
		out.write(v);
		out.write(v >>> 8);
	}

	public void writeInt(int v) throws IOException {
		writeShort(v);
		writeShort(v >>> 16);
	}

	public void writeLong(long v) throws IOException {
		writeInt((int) v);
		writeInt((int) (v >>> 32));
	}
}
