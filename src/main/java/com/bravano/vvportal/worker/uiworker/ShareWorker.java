/*
 * Holds two share-related key constants and builds share thumbnails from bitmaps already held in
 * the in-memory cache. Access goes through a lazily created, synchronized singleton that holds no
 * state.
 */
package com.bravano.vvportal.worker.uiworker;

import android.graphics.Bitmap;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.VVPMD5;

public class ShareWorker {

    public static final String KEY_INTRO = "intro";

    public static final String KEY_COVER = "cover";

    private static ShareWorker instance;

    public static synchronized ShareWorker getInstance() {
        if (instance == null) {
            instance = new ShareWorker();
        }

        return instance;
    }

    private ShareWorker() {
    }

    /**
     * Looks up the cache by the MD5 of the URL and never downloads. It returns null when the image
     * is not cached; otherwise it returns a filtered copy scaled to exactly 80 by 100 pixels,
     * ignoring the source aspect ratio.
     */
    public static Bitmap getThumbBitmap(String url) {
        Bitmap bitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(url));

        Bitmap thumb = null;

        if (bitmap != null) {
            thumb = Bitmap.createScaledBitmap(bitmap, 80, 100, true);
        }

        return thumb;
    }
}
