/*
 * Extracts zip archives, taken from an asset or from a file, into a directory. Both public methods
 * open the stream, delegate to the private unzip, and then close the stream.
 */
package com.obvovik.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * 解压工具类
 */
public class ZipUtil {

    /**
     * 解压assets中的压缩包到destDir，overwrite为false时保留已有的文件
     */
    public static void unzip(Context context, String assetName, String destDir, boolean overwrite) throws IOException {
        InputStream in = context.getAssets().open(assetName);
        try {
            unzip(in, destDir, overwrite);
        } finally {
            in.close();
        }
    }

    public static void unzip(File zipFile, String destDir) throws ZipException, IOException {
        InputStream in = new FileInputStream(zipFile);
        try {
            // Archives read from a file always overwrite existing files.
            unzip(in, destDir, true);
        } finally {
            in.close();
        }
    }

    private static void unzip(InputStream in, String destDir, boolean overwrite) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        int entries = 0;
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            // Every entry is counted, including skipped ones, so only an archive with no entries
            // raises the error below.
            entries++;
            File file = new File(destDir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else if (overwrite || !file.exists()) {
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // ZipInputStream signals end of stream at the end of each entry, so copyStream
                    // copies only the current entry. copyStream also does not close zip, which the
                    // loop still needs.
                    FileUtils.copyStream(zip, out);
                } finally {
                    out.close();
                }
            }
        }
        // A stream that is not a zip yields no entries rather than an error, so this check is what
        // reports it.
        if (entries == 0) {
            throw new ZipException("not a zip file or an empty one");
        }
    }
}
