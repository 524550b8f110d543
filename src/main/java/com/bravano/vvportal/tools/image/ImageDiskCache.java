package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Second-level image cache: one file per bitmap in FileTool's image cache directory, named by
 * the key (the MD5 of the url). Writes happen on the app's executor, so putBitmap may be called
 * on the main thread; reads are synchronous and belong on a background thread. When the files
 * pass MAX_SIZE the least recently used are deleted until the cache is back under
 * three quarters of it. Without external storage nothing is cached.
 */
public class ImageDiskCache {

    private static final long MAX_SIZE = 50L * 1024 * 1024;

    public ImageDiskCache() {
    }

    /**
     * Decodes the cached bitmap, or returns null on a miss.
     */
    public Bitmap getImageSync(String key) {
        if (key == null) return null;
        try {
            File file = new File(FileTool.getImageCacheDir(), key);
            if (!file.isFile()) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                // marks the file as recently used for the trimming order
                file.setLastModified(System.currentTimeMillis());
            }
            return bitmap;
        } catch (SdCardNotMountException e) {
            LogTool.error(e);
            return null;
        }
    }

    /**
     * Saves the bitmap in the background: PNG when it has transparency, else JPEG.
     */
    public void putBitmap(final String key, final Bitmap bitmap) {
        if (key == null || bitmap == null) return;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                save(key, bitmap);
            }
        });
    }

    private synchronized void save(String key, Bitmap bitmap) {
        File dir;
        try {
            dir = FileTool.getImageCacheDir();
        } catch (SdCardNotMountException e) {
            LogTool.error(e);
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        // written to a temporary name first so a reader never decodes a half-written file
        File temp = new File(dir, key + ".tmp");
        File file = new File(dir, key);
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, 90, out);
            out.close();
            out = null;
            if (!temp.renameTo(file)) {
                temp.delete();
            }
        } catch (IOException e) {
            LogTool.error(e);
            temp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogTool.error(e);
                }
            }
        }
        trim(dir);
    }

    private void trim(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= MAX_SIZE) return;

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long diff = a.lastModified() - b.lastModified();
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });
        long target = MAX_SIZE / 4 * 3;
        for (File f : files) {
            if (total <= target) break;
            long len = f.length();
            if (f.delete()) {
                total -= len;
            }
        }
    }
}
