/*
 * Static logger that always writes each message to Android's Log and, once enabled with a context
 * and file, also appends a formatted line to that file. The level threshold filters only the file
 * output, never logcat. State is held in static fields shared by every caller.
 */
package com.gt.common;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

/***
 * SDK Log Utility
 */
public class SdkLog {

    /**
     * Severity rises from 0 to 4; a message goes to the file only when its level is at least
     * mLogLevel.
     */
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = LEVEL_VERBOSE + 1;
    public static final int LEVEL_INFO = LEVEL_DEBUG + 1;
    public static final int LEVEL_WARNING = LEVEL_INFO + 1;
    public static final int LEVEL_ERROR = LEVEL_WARNING + 1;

    private static int mLogLevel = LEVEL_VERBOSE;
    private static boolean mIsOkLogToFile = false;
    private static File mFile;
    private static Context mContext;

    public static void enableLogToFile(final Context context, File logFile) {
        // Keeps the application context rather than the one passed in; logToFile only checks that
        // it is non-null.
        mContext = context.getApplicationContext();
        mFile = logFile;
        mIsOkLogToFile = true;
    }

    public static void disableLogToFile() {
        mIsOkLogToFile = false;
    }

    public static void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        logToFile(LEVEL_VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        logToFile(LEVEL_DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        logToFile(LEVEL_INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        logToFile(LEVEL_WARNING, tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        logToFile(LEVEL_ERROR, tag, msg);
    }

    /**
     * The full stack trace is logged at warning level.
     */
    public static void t(String tag, Throwable tr) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        tr.printStackTrace(new PrintStream(outStream));
        w(tag, outStream.toString());
    }

    /***
     * Write log to file
     */
    private static void logToFile(final int level, final String tag, final String msg) {
        try {
            // Checks run in order: file output enabled, context set, file set (only this case
            // reports an error), then level at or above the threshold.
            if (!mIsOkLogToFile) {
                return;
            }
            if (mContext == null) {
                return;
            }
            if (mFile == null) {
                Log.e("SdkLog", "logToFile: File is null");
                return;
            }
            if (level < mLogLevel) {
                return;
            }
            String ch;
            if (level == LEVEL_ERROR) {
                ch = "[E]";
            } else if (level == LEVEL_WARNING) {
                ch = "[W]";
            } else if (level == LEVEL_INFO) {
                ch = "[I]";
            } else if (level == LEVEL_DEBUG) {
                ch = "[D]";
            } else if (level == LEVEL_VERBOSE) {
                ch = "[V]";
            } else {
                // A level outside 0 to 4 gets an empty tag "[]".
                ch = "[]";
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String now = dateFormat.format(System.currentTimeMillis());
            long tid = Thread.currentThread().getId();
            // Each line has a millisecond timestamp, the thread id in parentheses, the level tag,
            // then "tag: message".
            String str = String.format("%s (%d) %s/%s: %s\n", now, tid, ch, tag, msg);
            // The file is opened in append mode and closed for every message, so each line is
            // flushed on its own.
            try (FileWriter fWriter = new FileWriter(mFile, true)) {
                fWriter.append(str);
            }
        } catch (Exception e) {
            // Any failure is printed and dropped, so logging never throws to the caller.
            e.printStackTrace();
        }
    }

}
