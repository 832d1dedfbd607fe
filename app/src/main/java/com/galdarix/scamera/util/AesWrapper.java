/*
 * encrypt draws a fresh random 16-byte IV per call, encrypts with the given key and returns the IV
 * followed by the ciphertext. decrypt reads the IV from the first 16 bytes of a region of a larger
 * buffer and decrypts the rest of that region. Any cryptographic failure, such as a key that is
 * not 16, 24 or 32 bytes long or bad padding, comes out as an IllegalStateException.
 */
package com.galdarix.scamera.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the login key. A message is IV (16 bytes) followed by the ciphertext.
 */
public class AesWrapper {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * One shared generator supplies every IV.
     */
    private static final SecureRandom random = new SecureRandom();

    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(data);
            // Padding rounds up to whole 16-byte blocks: 20 bytes of data give 32 bytes of
            // ciphertext, so out is 48 bytes.
            byte[] out = new byte[16 + enc.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(enc, 0, out, 16, enc.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * len counts the IV too, so it must be at least 16; len 48 decrypts the 32 bytes starting at
     * offset + 16.
     */
    public static byte[] decrypt(byte[] buf, int offset, int len, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(buf, offset, 16));
            return cipher.doFinal(buf, offset + 16, len - 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
