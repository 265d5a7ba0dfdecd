/*
 * Receives a picked or captured photo as a cached file and/or a bitmap.
 */
package com.obvovik.photo;

import android.graphics.Bitmap;

import java.io.File;

/**
 * 选取或拍摄的照片
 */
public interface PhotoListener {
    void onFile(File file);

    void onBitmap(Bitmap bitmap);
}
