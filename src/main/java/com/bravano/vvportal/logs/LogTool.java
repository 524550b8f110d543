/*
 * Static logging helpers that only log when DEBUG is true. DEBUG starts false and nothing here
 * changes it, so all three methods do nothing.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

public class LogTool {

    private static boolean DEBUG = false;

    public static void i(String logStr) {
        if (DEBUG) Log.i("debug", logStr);
    }
    public static void error(Throwable e) {
        if (DEBUG) e.printStackTrace();
    }
    public static void flow(String s) {
        if (DEBUG) Log.i("flow", s);
    }

}
