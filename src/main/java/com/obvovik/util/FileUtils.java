/*
 * Stream helpers built on copyStream. They read whole files or assets as UTF-8 text, write strings
 * to files, and copy an assets tree to disk.
 */
package com.obvovik.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * 读取文本文件，文件不存在或读不了时返回空字符串
     */
    public static String readFileText(String path) {
        try {
            // FileNotFoundException is an IOException, so a missing file also yields an empty
            // string.
            return readText(new FileInputStream(path));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * 读取assets中的文本文件，没有时返回空字符串
     */
    public static String readAssetText(Context context, String name) {
        try {
            return readText(context.getAssets().open(name));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * 把assets中的文件或目录复制到dest
     */
    public static void copyAssetDir(Context context, String assetPath, String dest) throws IOException {
        AssetManager assets = context.getAssets();
        // list returns an empty array for a plain file, so a non-empty listing is treated as a
        // directory and anything else is opened as a file.
        String[] children = assets.list(assetPath);
        if (children != null && children.length > 0) {
            for (String child : children) {
                // Asset paths are joined with '/', while destination paths use the platform
                // separator.
                copyAssetDir(context, assetPath + "/" + child, dest + File.separator + child);
            }
            return;
        }
        File file = new File(dest);
        // Missing parent directories are created before the output file is opened.
        file.getParentFile().mkdirs();
        InputStream in = assets.open(assetPath);
        OutputStream out = new FileOutputStream(file);
        try {
            copyStream(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    public static void writeFile(String path, String content, boolean append) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // When append is false the file is truncated; when it is true the text is added at the
        // end.
        OutputStream out = new FileOutputStream(file, append);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until end of stream. Neither stream is closed here; the callers
        // close them.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            // All the bytes are decoded once, after reading, so a multi-byte UTF-8 character split
            // across two chunks still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
