package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.VVPMD5;

/**
 * Bitmap cache of the app's Volley ImageLoader (every NetworkImageView). Volley's key is
 * "#W&lt;width&gt;#H&lt;height&gt;#S&lt;scale type&gt;&lt;url&gt;"; entries are stored under the MD5 of the
 * plain url, the key the rest of the app uses, so a cover shown by a NetworkImageView is found
 * by the blur and share code too. Lookups use the memory cache only (they run on the main
 * thread); new bitmaps go to the memory and the disk cache.
 */
public class ImageVolleyCache implements ImageLoader.ImageCache {

    public ImageVolleyCache() {
    }

    @Override
    public Bitmap getBitmap(String cacheKey) {
        return MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(getUrl(cacheKey)));
    }

    @Override
    public void putBitmap(String cacheKey, Bitmap bitmap) {
        String key = VVPMD5.md5(getUrl(cacheKey));
        MyApplication.instance.mMemoryCache.addToLruCache(key, bitmap);
        MyApplication.instance.mDiskCache.putBitmap(key, bitmap);
    }

    /**
     * Strips Volley's "#W..#H..#S.." prefix; a key without it is returned unchanged.
     */
    static String getUrl(String cacheKey) {
        if (cacheKey == null || !cacheKey.startsWith("#W")) {
            return cacheKey;
        }
        int i = cacheKey.indexOf("#S");
        if (i < 0) {
            return cacheKey;
        }
        i += 2;
        while (i < cacheKey.length() && Character.isDigit(cacheKey.charAt(i))) {
            i++;
        }
        return cacheKey.substring(i);
    }
}
