/*
 * Starts the gallery picker or the camera from the current activity and turns the result into a
 * File and a Bitmap for a PhotoListener. The host activity must forward its onActivityResult to
 * dispatchResult. The single shared instance is rebound to whichever activity last called
 * getInstance. photoUri is kept from takePhoto until the result arrives, so calling takePhoto
 * again in between replaces it.
 */
package com.obvovik.photo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.obvovik.util.FileUtils;
import com.obvovik.util.ImageUtils;
import com.obvovik.util.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打开相册或相机，页面的onActivityResult把请求码90、91、92的结果交回这里
 */
public class ActivityResultHelper {
    public static final int REQUEST_SELECT_PHOTO = 90;
    public static final int REQUEST_SINGLE_SHOT = 91;
    public static final int REQUEST_TAKE_PHOTO = 92;

    private static ActivityResultHelper instance = null;

    private Activity activity;
    private PhotoListener listener = null;
    private Uri photoUri = null;

    public static ActivityResultHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityResultHelper();
        }
        // The context must be an Activity; the cast fails for any other Context.
        instance.activity = (Activity) context;
        return instance;
    }

    public void setListener(PhotoListener listener) {
        this.listener = listener;
    }

    public void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_SELECT_PHOTO);
    }

    /**
     * 拍一张缩略图，相机把图片放在结果的data中
     */
    public void singleShot() {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_SINGLE_SHOT);
    }

    /**
     * 拍原图，相机把图片写进相册的新条目
     */
    public void takePhoto() {
        // An empty gallery row is inserted first so the camera has a content URI to write the
        // full-size image to. dispatchResult reads that URI rather than the result data.
        photoUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    public void dispatchResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results that arrive while no listener is set, are dropped without
        // notice.
        if (resultCode != Activity.RESULT_OK || listener == null) {
            return;
        }
        try {
            if (requestCode == REQUEST_SINGLE_SHOT) {
                // Thumbnail shot: only onBitmap is called, with the small image from the extras;
                // no file is produced.
                listener.onBitmap((Bitmap) data.getExtras().get("data"));
                return;
            }
            // Any request code other than the single shot reads from photoUri unless it is the
            // gallery pick, so the take-photo path depends on takePhoto having set it.
            Uri uri = requestCode == REQUEST_SELECT_PHOTO ? data.getData() : photoUri;
            // Every result overwrites the same cache file, photo.jpg, so a listener that keeps the
            // File will see it replaced by the next photo.
            File file = new File(StoragePaths.getInstance(activity).getCacheFile("photo.jpg", null));
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                FileUtils.copyStream(in, out);
            } finally {
                in.close();
                out.close();
            }
            listener.onFile(file);
            Bitmap bitmap = ImageUtils.decodeFile(file.getPath());
            // The bitmap is turned upright using the EXIF orientation before it is scaled for
            // upload.
            bitmap = ImageUtils.rotateBitmap(ImageUtils.getExifRotation(file.getPath()), bitmap);
            listener.onBitmap(ImageUtils.scaleForUpload(bitmap));
        } catch (Exception e) {
            // On failure the error is only logged; the listener may already have received onFile
            // but gets no bitmap.
            Log.e("photo", "dispatchResult failed:" + e.toString());
        }
    }
}
