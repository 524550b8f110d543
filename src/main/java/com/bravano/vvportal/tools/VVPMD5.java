package com.bravano.vvportal.tools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32-character lower-case hex strings. Used for passwords and tokens sent to the
 * server and for image cache keys.
 */
public final class VVPMD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private VVPMD5() {
    }

    /**
     * MD5 of the UTF-8 bytes of str. A null string is hashed as "".
     */
    public static String md5(String str) {
        if (str == null) str = "";
        try {
            return md5(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD5 of the given bytes.
     */
    public static String md5(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(bytes);
            char[] out = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                int v = hash[i] & 0xff;
                out[i * 2] = HEX[v >>> 4];
                out[i * 2 + 1] = HEX[v & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides MD5
            throw new IllegalStateException(e);
        }
    }
}
