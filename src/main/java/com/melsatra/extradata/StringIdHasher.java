/*
 * Turns a string into a fixed-length key by MD5-hashing its UTF-8 bytes and spelling out the
 * digest in hex.
 */
package com.melsatra.extradata;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes a string id to its MD5 in lower-case hex.
 */
public class StringIdHasher {
    public String hash(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(Utils.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The 0xff mask keeps a negative byte like -1 from printing as ffffffff, and %02x
                // pads 10 to 0a, so all 16 bytes give exactly 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
