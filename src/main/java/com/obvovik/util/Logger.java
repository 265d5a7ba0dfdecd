/*
 * Writes log text to logcat and, for file and crash logs, appends it to a per-day file under TTLog
 * on external storage. Three static flags separately gate logcat output, file output and crash
 * output. logToFile and logCrash each start a new thread per call, so the order of lines in the
 * file follows which thread reaches writeToFile first, not the order of the calls.
 */
package com.obvovik.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class Logger {
    public static boolean enableLog = true;
    public static boolean enableFileLog = true;
    public static boolean enableCrashLog = true;

    /**
     * Writes only to logcat with a "--> " prefix; nothing goes to the file.
     */
    public static void logInfo(String tag, String text) {
        if(enableLog)
            Log.i(tag, "--> " + text);
    }

    public static void logToFile(final String tag, final String text) {
        if(enableLog)
            Log.i(tag, "--> " + text);

        // The timestamp is taken when the thread runs, not when logToFile was called.
        if (enableFileLog) {
            new Thread() {
                @Override
                public void run() {
                    writeToFile(getTimePrefix() + tag + " --> " + text
                            + "\n");
                }
            }.start();
        }
    }

    /**
     * Crash logs skip logcat entirely and depend only on enableCrashLog.
     */
    public static void logCrash(final String tag, final Throwable ex) {
        if(enableCrashLog) {
            new Thread() {
                @Override
                public void run() {
                    writeToFile(getTimePrefix() + tag + " [CRASH] --> "
                            + stackTraceToString(ex) + "\n");
                }
            }.start();
        }
    }

    /**
     * Returns an empty string for null, and also when any exception in the cause chain is an
     * UnknownHostException, so host-lookup failures leave no trace in the crash log. Otherwise it
     * returns the full printStackTrace text, including the causes.
     */
    public static String stackTraceToString(Throwable ex) {
        String str = "";
        if (ex != null) {
            Throwable cause = ex;
            while (cause != null) {
                if (cause instanceof UnknownHostException) {
                    return "";
                }
                cause = cause.getCause();
            }

            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            str = writer.toString();
        }
        return str;
    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe and this
     * is called from the per-call worker threads.
     */
    private static String getTimePrefix(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return "[" + formatter.format(curDate) + "] ";
    }

    /**
     * Used as the file name, so each calendar day in the device's time zone gets its own .log
     * file.
     */
    private static String getDateString(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    /**
     * synchronized so the per-call threads never interleave their writes. An IOException drops the
     * text.
     */
    public static synchronized void writeToFile(String text){
        // The file is opened in append mode and closed after each write, so each call adds to the
        // current day's file.
        try (FileWriter writer = new FileWriter(getLogFilePath(), true)) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The path is recomputed on every write, so a new day starts a new file with no rollover step.
     * mkdir creates only the TTLog level.
     */
    public static String getLogFilePath(){
        File sdRoot = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            sdRoot = Environment.getExternalStorageDirectory();
        }
        File logDir = new File(sdRoot + File.separator + "TTLog");
        if (!logDir.exists()) {
            logDir.mkdir();
        }
        return new File(logDir + File.separator + getDateString() + ".log").toString();
    }

}
