/*
 * Bitmap helpers for decoding, caching, saving, scaling, rounding and exporting images. loadImage
 * names its default cache file by the MD5 of the URL. It reads that file through decodeFile when
 * present, and otherwise downloads over HTTP, writes the image with saveBitmap and reads it back
 * through decodeFile, so callers get the decoded saved copy. scaleForUpload caps both sides
 * through scaleToMaxSize, which passes the target size to resizeBitmap for a JPEG round trip, a
 * sampled decode and an exact matrix scale. getExifRotation yields the angle that rotateBitmap
 * expects.
 */
package com.obvovik.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 图片工具类
 */
public class ImageUtils {

    /**
     * Returns a new bitmap turned by angle degrees with filtering. For 90 or 270 the width and
     * height swap, so 400x300 becomes 300x400.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * Maps the EXIF orientation tag to 0, 90, 180 or 270 for rotateBitmap. Mirrored orientations,
     * a missing tag and a read failure all give 0.
     */
    public static int getExifRotation(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    degree = 0;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 从文件中获取图片对象
     */
    public static Bitmap decodeFile(String path) {
        Bitmap result = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inTempStorage = new byte[1024 * 1024];// 1M
            // RGB_565 stores two bytes per pixel and drops alpha, so transparent areas of a PNG
            // come back opaque.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = true;
            opts.inSampleSize = 1;
            opts.inInputShareable = true;
            // null is returned when the file does not exist.
            FileInputStream fs = new FileInputStream(path);
            result = BitmapFactory.decodeStream(fs, null, opts);
            fs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取图片,本地缓存存在则直接读取,否则下载并缓存
     */
    public static Bitmap loadImage(Context context, String urlStr, String savePath) {
        InputStream inputStream = null;
        try {
            String key = Md5Utils.md5(urlStr);
            // 未指定保存路径则使用缓存路径
            if (TextUtils.isEmpty(savePath)) {
                // The MD5 key only names the default cache file. When savePath is given, both the
                // cache check and the write use that path instead.
                savePath = StoragePaths.getInstance(context).getCacheImagePath(key);
            }
            // 文件存在,则直接返回
            if (new File(savePath).exists()) {
                return decodeFile(savePath);
            }
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Any status other than 200 skips the download and falls through to return null.
            if (conn.getResponseCode() == 200) {
                inputStream = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // 保存到文件(缓存)
                saveBitmap(bitmap, savePath);
                // Reading back from disk means the caller gets the RGB_565 decode of the saved
                // file. The result is null if saving failed and the file was removed.
                return decodeFile(savePath);
            }
        } catch (MalformedURLException e) {
            Log.i("zuiutils", "DownHTTPImage ERR:" + e.toString());
        } catch (IOException e) {
            Log.i("zuiutils", "DownHTTPImage ERR:" + e.toString());
        } catch (Exception e) {
            Log.i("zuiutils", "DownHTTPImage ERR:" + e.toString());
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 保存图片
     */
    public static void saveBitmap(Bitmap bitmap, String imagePath) {
        File file = new File(imagePath);
        // The existing file is removed first, and a failed save removes what it wrote, so no
        // stale or partial image stays behind.
        if (file.exists()) {
            file.delete();
        }

        boolean saved = false;
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // 按100%质量压缩,.png路径保存为PNG,其他保存为JPEG
            if (imagePath.toUpperCase().contains(".PNG")) {
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);// 转换完成
            } else {
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);// 转换完成
            }
            fileOutputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Closing the stream can fail after compress returned true, so the flag is reset and
            // the finally block deletes the incomplete file. A FileNotFoundException leaves the
            // flag false as well.
            saved = false;
            e.printStackTrace();
        } finally {
            if (!saved) {
                file.delete();
            }
        }
    }

    public static Bitmap scaleForUpload(Bitmap src) {
        return scaleToMaxSize(src, 640);
    }

    /**
     * Keeps the aspect ratio while fitting both sides within maxSize. With 640, 800x1600 first
     * narrows to 640x1280, then the height check gives 320x640. 1280x960 becomes 640x480. Images
     * already within the limit are returned as the same object.
     */
    private static Bitmap scaleToMaxSize(Bitmap src, float maxSize) {
        if (src == null) {
            return null;
        }

        float sourceWidth = src.getWidth();
        float sourceHeight = src.getHeight();
        if (sourceWidth > maxSize || sourceHeight > maxSize) {
            float destWidth = sourceWidth, destHeight = sourceHeight;
            if (sourceWidth > maxSize) {
                destHeight = sourceHeight * (maxSize / sourceWidth);
                destWidth = maxSize;
            }
            if (destHeight > maxSize) {
                destWidth = destWidth * (maxSize / destHeight);
                destHeight = maxSize;
            }

            return resizeBitmap(src, destWidth, destHeight);
        }
        return src;
    }

    /**
     * bitmap转bas64格式字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // A null bitmap yields null. Otherwise the JPEG bytes at quality 100 are encoded with
        // NO_WRAP, so the string has no line breaks.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * 根据base64编码字符串获取bitmap对象
     */
    public static Bitmap base64ToBitmap(String base64String) {
        // DEFAULT decoding accepts text with or without line breaks. Bytes that are not a
        // decodable image make decodeByteArray return null.
        byte[] data = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * 将图片转换成圆角方形
     *
     * @param pixels 圆角大小
     */
    public static Bitmap toRoundedCorners(Bitmap bitmap, float pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // The transparent clear plus an opaque rounded rectangle form a mask, and SRC_IN then
        // keeps bitmap pixels only inside it. The corners stay transparent, which needs the
        // ARGB_8888 output.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * 缩放图片到指定大小
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, float newWidth,
                                      float newHeight) {
        // 图片输出流
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // 将图片压缩到输出流
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        // 流转化成字节数组
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream
                .toByteArray());

        // 第一次解析
        BitmapFactory.Options options = new BitmapFactory.Options();

        // 先设置只解析图片的大小
        options.inJustDecodeBounds = true;
        // This config carries into the second decode, so the result is RGB_565. The JPEG round
        // trip has already dropped any alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeStream(inStream, null, options);

        // 关闭只解析大小
        options.inJustDecodeBounds = false;

        int w = options.outWidth;
        int h = options.outHeight;
        int scale = 0;

        // The sample size is the whole ratio of the source side to the target side. For 800x1600
        // toward 320x640, the second branch runs, 1600/640 truncates to 2, and the decoder returns
        // 400x800. Square sources and the fallback use the height ratio.
        if (w > h && w > newWidth) {
            scale = (int) (options.outWidth / newWidth);
        } else if (w < h && h > newHeight) {
            scale = (int) (options.outHeight / newHeight);
        } else {
            scale = (int) (options.outHeight / newHeight);
        }

        // 只进行大小判断 -->实际可以按照上面的算法压缩范围在: scale * scale

        scale = scale <= 0 ? 1 : scale;

        // Values below 1 were raised to 1 above, and the decoder itself rounds the sample size
        // down to a power of two.
        options.inSampleSize = scale;

        // 第二次解析真正的图片
        inStream = new ByteArrayInputStream(outStream.toByteArray());

        // 通过流创建图片
        Bitmap newBitmap = BitmapFactory.decodeStream(inStream, null, options);

        // 实际的缩放图片
        float wScale = newWidth / newBitmap.getWidth();
        // The matrix stretches the sampled image to exactly newWidth by newHeight, so the aspect
        // ratio holds only if the caller's sizes keep it. In the example both factors are 0.8,
        // giving 320x640.
        float hScale = newHeight / newBitmap.getHeight();

        // 图片的矩阵缩放
        Matrix matrix = new Matrix();
        matrix.postScale(wScale, hScale);

        // 创建最终返回的图片(开始缩放图片的实际大小)
        newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(),
                newBitmap.getHeight(), matrix, true);
        return newBitmap;
    }

    /**
     * 保存图片到本地相册
     */
    public static void saveToGallery(Context context, Bitmap bitmap) {
        if (bitmap != null) {
            // Images go into a ttphoto folder at the external storage root, each named by the
            // current millisecond with a .jpg ending. A null bitmap does nothing.
            File appDir = new File(Environment.getExternalStorageDirectory(), "ttphoto");
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            String fileName = System.currentTimeMillis() + ".jpg";
            File file = new File(appDir, fileName);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Write failures above are only logged, and the media store insert and scan
                // broadcast still run on whatever file exists.
                MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The scan broadcast asks the media scanner to index the file so gallery apps can list
            // it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            context.sendBroadcast(intent);
        }
    }
}
