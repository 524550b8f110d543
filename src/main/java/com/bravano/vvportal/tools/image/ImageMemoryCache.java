package com.bravano.vvportal.tools.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * First-level image cache: bitmaps in memory, keyed by the MD5 of their url (plus suffixes such
 * as ".blur" for derived pictures), limited to an eighth of the heap and evicting the least
 * recently used.
 */
public class ImageMemoryCache {

    private final LruCache<String, Bitmap> mLruCache;

    public ImageMemoryCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        mLruCache = new LruCache<String, Bitmap>(maxKb / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // in kilobytes, like the limit
                return bitmap.getByteCount() / 1024 + 1;
            }
        };
    }

    /**
     * Returns null on a miss or a null key.
     */
    public Bitmap getBitmapFromCache(String key) {
        if (key == null) return null;
        return mLruCache.get(key);
    }

    /**
     * Null keys and bitmaps are ignored.
     */
    public void addToLruCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) return;
        mLruCache.put(key, bitmap);
    }
}
