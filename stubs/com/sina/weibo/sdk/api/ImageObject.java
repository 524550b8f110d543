/*
 * Stand-in for the Weibo SDK's ImageObject class: the image part of a Weibo share.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * The image of a shared Weibo post, kept as JPEG bytes.
 */
public class ImageObject {
    public byte[] imageData;

    public ImageObject() {
    }

    /** Stores the bitmap as JPEG bytes in imageData. */
    public void setImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}
