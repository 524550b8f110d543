/*
 * Stand-in for the SafetyFile library's StsFSCNativeClass: decrypts the book's media and data
 * files. Plain behaviour: SimpleDeCryptByBigFile copies the source file to the destination
 * unchanged; it decodes nothing and ignores the key.
 */
package com.SafetyFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File decryption entry points.
 */
public final class StsFSCNativeClass {

    /** SimpleDeCryptByBigFile's result when the file was written. */
    private static final int RESULT_OK = 0;
    /** SimpleDeCryptByBigFile's result when reading or writing failed. */
    private static final int RESULT_IO_ERROR = 1;

    private StsFSCNativeClass() {
    }

    /**
     * Writes the content of srcPath to dstPath (replacing it). key and the remaining arguments
     * (the app passes 0, 0, true, true) play no part in a plain copy. Returns RESULT_OK (0) on
     * success; on failure a partly written dstPath is deleted.
     */
    public static int SimpleDeCryptByBigFile(String srcPath, String dstPath, String key,
            int arg1, int arg2, boolean flag1, boolean flag2) {
        InputStream in = null;
        OutputStream out = null;
        boolean opened = false;
        boolean done = false;
        try {
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(dstPath);
            opened = true;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            done = true;
            return RESULT_OK;
        } catch (IOException e) {
            return RESULT_IO_ERROR;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // The copy's outcome is already decided.
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The copy has failed anyway.
                }
            }
            if (opened && !done) {
                new File(dstPath).delete();
            }
        }
    }
}
