package com.bravano.vvportal.logs;

import android.os.Build;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.FileTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches uncaught exceptions of every thread: writes a crash log (time, app and device
 * information, stack trace) to FileTool.getCrashLogDir(), where CrashLogIntentService picks it up
 * for upload, then hands the exception on to the handler that was installed before, which
 * normally ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** name prefix and suffix of crash log files */
    public static final String LOG_FILE_PREFIX = "crash_";
    public static final String LOG_FILE_SUFFIX = ".log";

    private static CrashHandler instance;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    /**
     * Creates the handler once and installs it as the default handler of all threads.
     */
    public static synchronized CrashHandler getInstanceAndInit() {
        if (instance == null) {
            instance = new CrashHandler();
            instance.init();
        }
        return instance;
    }

    private void init() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            saveCrashLog(thread, ex);
        } catch (Throwable t) {
            // writing the log must never hide the original crash
            LogTool.error(t);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashLog(Thread thread, Throwable ex) throws IOException {
        long now = System.currentTimeMillis();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        pw.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)));
        MyApplication app = MyApplication.instance;
        if (app != null && app.appInfo != null) {
            pw.println("package=" + app.appInfo.packageName);
            pw.println("versionName=" + app.appInfo.curVersionName);
            pw.println("srcVersion=" + app.appInfo.lastSrcVersion);
        }
        if (app != null && app.member != null) {
            pw.println("memberId=" + app.member.id);
        }
        pw.println("model=" + Build.MODEL);
        pw.println("manufacturer=" + Build.MANUFACTURER);
        pw.println("release=" + Build.VERSION.RELEASE);
        pw.println("sdk=" + Build.VERSION.SDK_INT);
        pw.println("thread=" + thread.getName());
        pw.println();
        ex.printStackTrace(pw);
        pw.flush();

        File logFile = new File(FileTool.getCrashLogDir(), LOG_FILE_PREFIX + now + LOG_FILE_SUFFIX);
        Writer writer = new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8");
        try {
            writer.write(sw.toString());
        } finally {
            writer.close();
        }
    }
}
