/*
 * Saves and loads book page images on local storage. A saved page is compressed to JPEG and then
 * written through an AESEncrypter that CryptoUtil builds from the given key; reading decrypts with
 * the same key. Both encrypted and plain files are decoded in two passes: a bounds-only pass gives
 * the image size, calculateInSampleSize turns it into a power-of-two shrink factor for the
 * requested size, and the second pass decodes the real bitmap. Most methods are static
 * synchronized, so they share the class lock and run one at a time across threads;
 * calculateInSampleSize and decryptXml do not take that lock.
 */
package com.bravano.vvportal.viewer.push.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.push.crypt.AESEncrypter;
import com.bravano.vvportal.viewer.push.crypt.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCache {

    /**
     * 把图片存为JPG格式文件
     *
     * @param path 保存地址
     * @param bit  位图
     * @param key  密钥
     */
    public synchronized static void saveJpgFile(String path, Bitmap bit, String key) {
        File file = new File(path);

        FileOutputStream fos = null;
        ByteArrayInputStream bais = null;
        ByteArrayOutputStream baos = null;
        byte[] bytes = null;

        try {
            // Opening the stream creates the file at path or empties an existing one before any
            // image bytes are ready.
            fos = new FileOutputStream(file);

            baos = new ByteArrayOutputStream();

            // 这里填写图片 保存质量 0 - 100
            bit.compress(Bitmap.CompressFormat.JPEG, 70, baos);

            // The whole JPEG, at quality 70, is built in memory first, so the encrypter reads from
            // a byte array and not from the Bitmap.
            bytes = baos.toByteArray();

            bais = new ByteArrayInputStream(bytes);

            // The encrypter writes straight into fos, so the file holds only encrypted bytes and
            // must be read back through decodePageFromFile with the same key.
            AESEncrypter encrypter = CryptoUtil.getEncrypterInstance(key);
            encrypter.encryptPartFile(bais, fos);

            return;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // The bitmap is recycled on every exit path, including success, so callers must not
            // draw or reuse bit after this call.
            if (bit != null) {
                bit.recycle();
            }
        }
    }

    public synchronized static Bitmap getLocalAESEncryptImage(String path, String key, int reqWidth, int reqHeight) {
        File file = new File(path);
        Bitmap bm = null;

        // A missing file returns null without building an encrypter.
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, this pass returns no bitmap but fills outWidth and
            // outHeight, so the file is decrypted twice on each read.
            options.inJustDecodeBounds = true;
            decodePageFromFile(key, options, file);
            options.inJustDecodeBounds = false;
            // RGB_565 keeps two bytes per pixel and drops alpha, half the memory of the default
            // ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            int bitW = options.outWidth;
            int bitH = options.outHeight;
            options.inSampleSize = calculateInSampleSize(bitW, bitH, reqWidth, reqHeight);

            bm = decodePageFromFile(key, options, file);
        }

        return bm;
    }

    private synchronized static Bitmap decodePageFromFile(String key, BitmapFactory.Options options, File file) {
        Bitmap bm = null;

        FileInputStream fis = null;

        try {
            AESEncrypter encrypter = CryptoUtil.getEncrypterInstance(key);

            fis = new FileInputStream(file);

            byte[] bytes = encrypter.decryptPartFile(fis);

            // Null options give a full-size decode with default settings.
            if (options != null)
                bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            else
                bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            // A read failure is logged and the method returns null.
            LogTool.error(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LogTool.error(e);
                }
            }
        }

        return bm;
    }

    /**
     * 读取默认书籍页面
     */
    public synchronized static Bitmap getBookPageDef() {
        Bitmap bm = null;

        // The blank page is decoded from resources again on each call; nothing is cached.
        bm = BitmapFactory.decodeResource(MyApplication.instance.getResources(), R.mipmap.viewer_bg_blank_page);

        return bm;
    }

    /**
     * 读取默认书籍缩略图片
     */
    public synchronized static Bitmap getBookThumbnailPageDef() {
        Bitmap bm = null;

        bm = BitmapFactory.decodeResource(MyApplication.instance.getResources(), R.mipmap.viewer_bg_blank_thumbnail_page);

        return bm;
    }

    /**
     * 读取本地图片
     *
     * @param path      地址
     * @param reqWidth  宽度
     * @param reqHeight 高度
     */
    public synchronized static Bitmap getLocalImage(String path, int reqWidth, int reqHeight) {
        File file = new File(path);
        Bitmap bm = null;

        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            int bitW = options.outWidth;
            int bitH = options.outHeight;
            options.inSampleSize = calculateInSampleSize(bitW, bitH, reqWidth, reqHeight);

            bm = BitmapFactory.decodeFile(path, options);
        }

        return bm;
    }

    // 计算图片缩放比例
    public static int calculateInSampleSize(int bitW, int bitH, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = bitH;
        final int width = bitW;
        // Returns 1, meaning no shrinking, when either requested side is zero or negative or the
        // image already fits inside the request.
        int inSampleSize = 1;

        if ((reqWidth > 0 && reqHeight > 0) && (height > reqHeight || width > reqWidth)) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize while both the scaled height and width still
            // exceed the requested height and width.
            while ((halfHeight / inSampleSize) > (reqHeight / 2) &&
                    (halfWidth / inSampleSize) > (reqWidth / 2)) {
                // Example: a 2000x1500 image for 500x400 gives halves 1000 and 750 against 250 and
                // 200; the factor goes to 2, then 4, and stops because 750/4=187 is not above 200,
                // so the decode is 500x375.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 把XMl的内容转为流
     */
    public static InputStream decryptXml(File file) {
        // Returns a plain FileInputStream over the file, or null when the file is absent or cannot
        // be opened; the caller must close it.
        FileInputStream fis = null;
        if (!file.exists()) {
            Log.w("cache", "file cache don't hit!");
        } else {
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return fis;
    }
}
