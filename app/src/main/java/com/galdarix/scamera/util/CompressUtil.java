/*
 * Compresses and restores byte arrays as zlib streams using java.util.zip. compressBytes deflates
 * the whole input in 4096-byte chunks. uncompressBytes inflates the data back and reports a
 * truncated or corrupt stream as an unchecked IllegalArgumentException. Each call makes its own
 * Deflater or Inflater and ends it before returning, so the methods share no state.
 */
package com.galdarix.scamera.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib (java.util.zip) compression of signal payloads.
 */
public class CompressUtil {
    public static byte[] compressBytes(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The output starts at half the input plus 64 bytes and grows as needed. An empty input
        // still yields a short valid zlib stream, which fits in that minimum.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] chunk = new byte[4096];
        while (!deflater.finished())
            out.write(chunk, 0, deflater.deflate(chunk));
        deflater.end();
        return out.toByteArray();
    }

    public static byte[] uncompressBytes(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] chunk = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // If inflate returns nothing while it wants more input, the stream stopped before
                // its end. If it wants a preset dictionary, none is supplied here. Both end the
                // loop with an error instead of spinning forever; for example, an empty array
                // fails at once.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("truncated data");
                out.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            // The checked exception is wrapped, so callers see bad input as a runtime exception.
            throw new IllegalArgumentException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
