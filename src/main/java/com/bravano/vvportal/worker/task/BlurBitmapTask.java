package com.bravano.vvportal.worker.task;

import android.graphics.Bitmap;

import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.push.task.AsyncTask;

/**
 * Blurs a cover in the background for a banner's backdrop. Executed with the arguments
 * (Integer radius, Integer scale, Bitmap source), see ImageTool.doBlur; the result, null on
 * failure, goes to the callback on the main thread together with the position and url the task
 * was made for. A cancelled task reports nothing.
 */
public class BlurBitmapTask extends AsyncTask<Object, Void, Bitmap> {

    public interface BlurBitmapTaskCallback {
        void onBlurFinish(int realPosition, String url, Bitmap blur);
    }

    private final int mRealPosition;
    private final String mUrl;
    private final BlurBitmapTaskCallback mCallback;

    public BlurBitmapTask(int realPosition, String url, BlurBitmapTaskCallback callback) {
        mRealPosition = realPosition;
        mUrl = url;
        mCallback = callback;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        try {
            int radius = (Integer) params[0];
            int scale = (Integer) params[1];
            Bitmap source = (Bitmap) params[2];
            return ImageTool.doBlur(source, radius, scale);
        } catch (RuntimeException e) {
            // wrong arguments or a bitmap recycled meanwhile
            LogTool.error(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap blur) {
        super.onPostExecute(blur);
        if (mCallback != null) {
            mCallback.onBlurFinish(mRealPosition, mUrl, blur);
        }
    }
}
