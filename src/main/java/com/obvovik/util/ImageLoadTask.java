/*
 * AsyncTask that loads one image through ImageUtils.loadImage on a worker thread and hands it to
 * BitmapCallback on the main thread.
 */
package com.obvovik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * 在后台线程加载图片，加载成功后在主线程交给回调
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    private Context context;
    private BitmapCallback callback = null;

    public ImageLoadTask(Context context) {
        this.context = context;
    }

    public void setCallback(BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used, so execute must be given at least one.
        return ImageUtils.loadImage(context, urls[0], null);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null result is dropped, and the callback is never told that loading failed.
        if (bitmap != null && callback != null) {
            callback.onBitmapReady(bitmap);
        }
    }
}
