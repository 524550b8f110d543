/*
 * Stand-in for the SafetyFile library's FDCDocument class: joins a page's authorization slice
 * with its body file into the whole page document. Plain behaviour: fileRebirth puts the slice
 * bytes in front of the body file's bytes (the slice is the document's head, the body the rest),
 * in place in the body file; it decodes nothing.
 */
package com.SafetyFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A body file waiting for its authorization slice.
 */
public class FDCDocument {

    /** fileRebirth's result when the file was rebuilt. */
    private static final int RESULT_OK = 0;
    /** fileRebirth's result when the body file is missing or the data is unusable. */
    private static final int RESULT_NO_BODY = 1;
    /** fileRebirth's result when reading or writing failed. */
    private static final int RESULT_IO_ERROR = 2;

    private final String mBodyPath;

    public FDCDocument(String bodyPath) {
        mBodyPath = bodyPath;
    }

    /**
     * Rewrites the body file as the first len bytes of data followed by its old content. Returns
     * RESULT_OK (0) on success; on failure the body file is left as it was.
     */
    public int fileRebirth(byte[] data, int len) {
        File body = new File(mBodyPath);
        if (!body.isFile() || data == null || len < 0 || len > data.length) {
            return RESULT_NO_BODY;
        }
        File joined = new File(mBodyPath + ".rebirth");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(body));
            out = new BufferedOutputStream(new FileOutputStream(joined));
            out.write(data, 0, len);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            in.close();
            in = null;
            if (!joined.renameTo(body)) {
                joined.delete();
                return RESULT_IO_ERROR;
            }
            return RESULT_OK;
        } catch (IOException e) {
            joined.delete();
            return RESULT_IO_ERROR;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Releases the document; nothing is held between calls. */
    public void freeFildcrypt() {
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Nothing to do: the outcome is already decided.
            }
        }
    }
}
