package com.galdarix.scamera.network;

/**
 * Reads little-endian numbers out of a received packet, matching LittleEndianOutputStream.
 */
public class Converter {
	public static int readInt(byte[] buf, int off) {
		return (buf[off] & 0xff) | (buf[off + 1] & 0xff) << 8 | (buf[off + 2] & 0xff) << 16 | (buf[off + 3] & 0xff) << 24;
	}

	public static short readShort(byte[] buf, int off) {
		return (short) ((buf[off] & 0xff) | (buf[off + 1] & 0xff) << 8);
	}
}
