/*
 * Wraps android.util.Log so that output appears only after enableLog(true) and every message is
 * prefixed with the calling thread's name and id. The one static switch mForceLog is shared by all
 * callers and all levels, and the level of each method only chooses which Log method is called.
 */
package com.syrerix;

import android.util.Log;

public class SyrerixLog {
    public static final String TAG = "SyreRix";
    public static final String TAG_NET = "SyrerixNet";
    public static final String TAG_UI = "SyrerixUI";
    public static final String TAG_PERMISSION = "SyrerixPermission";

    private static final boolean VERBOSE = isLoggable(Log.VERBOSE);
    private static final boolean DEBUG = isLoggable(Log.DEBUG);
    private static final boolean INFO = isLoggable(Log.INFO);
    private static final boolean WARN = isLoggable(Log.WARN);
    private static final boolean ERROR = isLoggable(Log.ERROR);

    /**
     * Off by default, so nothing is written until enableLog(true) is called; one call turns
     * logging on or off for every tag and level at once.
     */
    private static boolean mForceLog = false;

    public static void enableLog(boolean enable){
        mForceLog = enable;
    }

    private static boolean isLoggable(int logLevel) {
        return mForceLog;
    }

    /**
     * All levels use the same check, so verbose messages appear whenever errors do.
     */
    public static void v(String tag, String msg) {
        if (mForceLog) {
            Log.v(tag, threadInfo() + msg);
        }
    }

    public static void v(String tag, String msg, Throwable th) {
        if (mForceLog) {
            Log.v(tag, threadInfo() + msg, th);
        }
    }

    public static void d(String tag, String msg) {
        if (mForceLog) {
            Log.d(tag, threadInfo() + msg);
        }
    }

    public static void d(String tag, String msg, Throwable th) {
        if (mForceLog) {
            Log.d(tag, threadInfo() + msg, th);
        }
    }

    public static void i(String tag, String msg) {
        if (mForceLog) {
            Log.i(tag, threadInfo() + msg);
        }
    }

    public static void i(String tag, String msg, Throwable th) {
        if (mForceLog) {
            Log.i(tag, threadInfo() + msg, th);
        }
    }

    public static void w(String tag, String msg) {
        if (mForceLog) {
            Log.w(tag, threadInfo() + msg);
        }
    }

    public static void w(String tag, String msg, Throwable th) {
        if (mForceLog) {
            Log.w(tag, threadInfo() + msg, th);
        }
    }

    public static void e(String tag, String msg) {
        if (mForceLog) {
            Log.e(tag, threadInfo() + msg);
        }
    }

    public static void e(String tag, String msg, Throwable th) {
        if (mForceLog) {
            Log.e(tag, threadInfo() + msg, th);
        }
    }

    /**
     * A thread named worker with id 15 gives the prefix "worker-15 ", which is placed before the
     * message.
     */
    private static String threadInfo() {
        Thread thi = Thread.currentThread();
        return thi.getName() + "-" + thi.getId() + " ";
    }
}
