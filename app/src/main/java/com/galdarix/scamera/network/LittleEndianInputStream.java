package com.galdarix.scamera.network;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The socket's input side. Only raw reads are used; packets are decoded with Converter.
 */
public class LittleEndianInputStream extends FilterInputStream {
	public LittleEndianInputStream(InputStream in) {
		super(in);
	}
}
