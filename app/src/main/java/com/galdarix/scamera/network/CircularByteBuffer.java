/*
 * Passes bytes from one thread to another through a fixed array. The OutputStream side blocks in
 * write() while the ring is full, and the InputStream side blocks in read() while it is empty.
 * Each side wakes the other with notifyAll under the object's lock. readPos and available mark the
 * filled region, and the write position is computed from them.
 */
package com.galdarix.scamera.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A fixed-size ring of bytes between the socket thread (writer) and the signal executor (reader).
 * Writes wait while the ring is full; reads return what is there (waiting only while it is empty).
 */
public class CircularByteBuffer {
	private final byte[] buf;
	private int readPos;
	private int available;

	public CircularByteBuffer(int size) {
		buf = new byte[size];
	}

	public synchronized int getAvailable() {
		return available;
	}

	/**
	 * Also wakes a writer blocked on a full ring, since clearing frees the whole array.
	 */
	public synchronized void clear() {
		readPos = 0;
		available = 0;
		notifyAll();
	}

	private synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		try {
			while (available == 0)
				wait();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		int n = Math.min(len, available);
		// Copies in up to two pieces when the data wraps. With 8 bytes, readPos 6 and available 4:
		// first is 2 (indexes 6–7), then 2 come from index 0, and readPos becomes 2.
		int first = Math.min(n, buf.length - readPos);
		System.arraycopy(buf, readPos, b, off, first);
		System.arraycopy(buf, 0, b, off + first, n - first);
		readPos = (readPos + n) % buf.length;
		available -= n;
		notifyAll();
		return n;
	}

	private synchronized void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			try {
				while (available == buf.length)
					wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			int writePos = (readPos + available) % buf.length;
			// Each pass fills only up to the array end or the free space, whichever is smaller. A
			// wrapping write therefore takes two passes, with the full-ring wait before each.
			int n = Math.min(len, Math.min(buf.length - available, buf.length - writePos));
			System.arraycopy(b, off, buf, writePos, n);
			available += n;
			off += n;
			len -= n;
			notifyAll();
		}
	}

	private final InputStream inputStream = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return CircularByteBuffer.this.read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return CircularByteBuffer.this.read(b, off, len);
		}
	};

	private final OutputStream outputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			CircularByteBuffer.this.write(new byte[]{(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			CircularByteBuffer.this.write(b, off, len);
		}
	};

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}
}
