/*
 * Writes an integer as decimal text into a file in the app's internal storage, while holding an
 * exclusive lock on the file's channel.
 */
package com.obvovik.util;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * 文本文件工具类
 */
public class TextFileUtil {
    /**
     * 在文件锁保护下把整数写入应用内部目录中的文件，覆盖原内容
     */
    public static void writeLockedInt(Context context, int value, String fileName) throws Exception {
        File file = new File(StoragePaths.getInstance(context).getInternalFile(fileName));
        file.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        FileLock lock = raf.getChannel().lock();
        try {
            // Truncating first matters: writing 7 over "123" leaves "7", not "723".
            raf.setLength(0);
            raf.write(String.valueOf(value).getBytes("UTF-8"));
        } finally {
            lock.release();
            raf.close();
        }
    }
}
