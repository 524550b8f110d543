package com.bravano.vvportal.viewer.push.crypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part-file AES encryption of the rendered page images. Only the head of a file is encrypted:
 * without its first PART_SIZE bytes (the JPEG header and the start of the picture data) the file
 * cannot be decoded, and leaving the rest plain keeps page turning fast.
 * <p>
 * Key: the first 16 bytes of SHA-256 over the UTF-8 key string (AES-128).
 * Encrypted file layout:
 * <pre>
 * 16 bytes   random IV
 * n bytes    AES/CBC/PKCS5Padding of the first min(PART_SIZE, length) plain bytes:
 *            PART_SIZE + 16 bytes when the plain file is longer than that, else the rest of the file
 * rest       the remaining plain bytes, unchanged
 * </pre>
 */
public class AESEncrypter {

    /** plain bytes encrypted at the head of a file; a multiple of the AES block size */
    public static final int PART_SIZE = 4096;

    private static final int BLOCK_SIZE = 16;
    /** size of the encrypted head when the plain file is longer than PART_SIZE */
    private static final int ENCRYPTED_PART_SIZE = PART_SIZE + BLOCK_SIZE;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec mKey;
    private final SecureRandom mRandom = new SecureRandom();

    AESEncrypter(String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            mKey = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads in to its end and writes the encrypted form to out. Neither stream is closed.
     *
     * @throws IllegalStateException when reading, encrypting or writing fails
     */
    public void encryptPartFile(InputStream in, OutputStream out) {
        try {
            byte[] head = readFully(in, PART_SIZE);

            byte[] iv = new byte[BLOCK_SIZE];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));

            out.write(iv);
            out.write(cipher.doFinal(head));

            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException("fail to encrypt part file", e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("fail to encrypt part file", e);
        }
    }

    /**
     * Reads an encrypted file from in to its end and returns the plain bytes. The stream is not
     * closed.
     *
     * @throws IOException when reading fails, or the data is not in this format or was
     *                     encrypted with another key
     */
    public byte[] decryptPartFile(InputStream in) throws IOException {
        byte[] iv = readFully(in, BLOCK_SIZE);
        if (iv.length < BLOCK_SIZE) {
            throw new IOException("encrypted file too short");
        }
        byte[] encryptedHead = readFully(in, ENCRYPTED_PART_SIZE);

        ByteArrayOutputStream plain = new ByteArrayOutputStream(PART_SIZE * 4);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(iv));
            plain.write(cipher.doFinal(encryptedHead));
        } catch (GeneralSecurityException e) {
            throw new IOException("fail to decrypt part file", e);
        }

        byte[] buffer = new byte[8 * 1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            plain.write(buffer, 0, len);
        }
        return plain.toByteArray();
    }

    /**
     * Reads up to max bytes, fewer only at the end of the stream.
     */
    private static byte[] readFully(InputStream in, int max) throws IOException {
        byte[] buffer = new byte[max];
        int total = 0;
        while (total < max) {
            int len = in.read(buffer, total, max - total);
            if (len == -1) break;
            total += len;
        }
        return total == max ? buffer : Arrays.copyOf(buffer, total);
    }
}
