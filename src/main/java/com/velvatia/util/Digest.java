/*
 * Wraps java.security.MessageDigest so callers can feed it strings and numbers as UTF-8 text and
 * read the result as bytes or lowercase hex. An unavailable algorithm or a failed digest throws
 * Error rather than a checked exception.
 */
package com.velvatia.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digest helper class.
 *
 */
public class Digest {

    private static final String TAG = "Digest";

    /**
     * Default algorithm used when caller doesn't provide specific
     * value.
     */
    private static final String DEFAULT_ALG = "SHA-1";

    /**
     * Message digest object.
     */
    private MessageDigest digest;

    public Digest() {
        try {
            digest = MessageDigest.getInstance(DEFAULT_ALG);
        } catch (NoSuchAlgorithmException e) {
            throw new Error("Default algorithm `" + DEFAULT_ALG +
                    "' is not available");
        }
    }

    public Digest(String algorithm) {
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new Error("Algorithm `" + algorithm + "' is not available");
        }
    }

    public void update(byte data[]) {
        digest.update(data, 0, data.length);
    }

    public void update(byte data[], int offset, int length) {
        digest.update(data, offset, length);
    }

    /**
     * Falls back to the platform charset only if UTF-8 is reported unsupported.
     */
    public void update(String string) {
        byte[] bytes;
        try {
            bytes = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bytes = string.getBytes();
        }
        digest.update(bytes, 0, bytes.length);
    }

    /**
     * Numbers are hashed as their decimal text, so update(42) hashes the two bytes of "42".
     */
    public void update(int n) {
        update(String.valueOf(n));
    }

    public void update(long n) {
        update(String.valueOf(n));
    }

    public void update(double n) {
        update(String.valueOf(n));
    }

    public void reset() {
        digest.reset();
    }

    /**
     * The 32-byte buffer fits SHA-1, which copies 20 bytes that are then trimmed, and SHA-256,
     * which fills it exactly; any exception, including a buffer too small for the algorithm,
     * becomes Error. Completing the digest also resets it for new input.
     */
    public byte[] digest() {
        byte output[] = new byte[32];
        try {
            int copied = digest.digest(output, 0, output.length);
            if (output.length == copied) return output;
            byte truncated[] = new byte[copied];
            System.arraycopy(output, 0, truncated, 0, copied);
            return truncated;
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw new Error("Message digest computation failed");
        }
    }

    public String digestHexString() {
        StringBuilder builder = new StringBuilder();
        byte dig[] = digest();
        for (int j = 0; j < dig.length; j++) {
            /*
             * converting j-th byte to non signed
             */
            String s = Integer.toHexString(dig[j] & 0xFF);
            if (s.length() < 2)
                builder.append("0");
            builder.append(s);
        }
        return builder.toString();
    }

}
