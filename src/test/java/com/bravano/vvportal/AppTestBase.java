package com.bravano.vvportal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.bravano.vvportal.controller.activity.WelcomeActivity;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.PrefsWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Shared setup of the app's tests: the stand-in server, and helpers that run the main looper while
 * the app's network and worker threads answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    /** The app's process-wide singletons, which would otherwise outlive a test's application. */
    private static final String[] SINGLETONS = {
            "com.bravano.vvportal.database.dao.BookshelfDAO",
            "com.bravano.vvportal.database.dao.StatisticDAO",
            "com.bravano.vvportal.database.dao.PayDAO",
            "com.bravano.vvportal.database.dao.ViewerDAO",
            "com.bravano.vvportal.database.dao.UserTokenDAO",
            "com.bravano.vvportal.database.dao.BookStoreAndSetDAO",
            "com.bravano.vvportal.database.tool.DatabaseConnectionTool",
            "com.bravano.vvportal.database.tool.ViewerDatabase",
            "com.bravano.vvportal.database.tool.StatisticDatabase",
            "com.bravano.vvportal.database.tool.BookshelfDatabase",
            "com.bravano.vvportal.viewer.push.turning.ViewerBookState",
            "com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerModel",
            "com.bravano.vvportal.viewer.push.lcy.controller.MediaManager",
            "com.bravano.vvportal.worker.uiworker.ShareWorker",
            "com.bravano.vvportal.worker.uiworker.RecommendWorker",
            "com.bravano.vvportal.worker.uiworker.BookViewerWorker",
            "com.bravano.vvportal.download.api.DownloadRequestManager",
            "com.bravano.vvportal.download.api.DownloadRequestModel",
            "com.bravano.vvportal.download.DownloadManager",
    };

    /**
     * Each test runs the app as a new process on a device with its storage mounted, against the
     * server as its data file describes it (what earlier tests added is dropped). Robolectric
     * gives every test a new application, but the app's singletons (and the support library's
     * broadcast manager) live on in the JVM, tied to the last test's application, its databases,
     * preferences and screens: they are dropped.
     */
    @Before
    public void startLikeANewProcess() throws Exception {
        server.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dropSingletons();
        setStatic(PrefsWorker.class, "prefs", MyApplication.instance.getSharedPreferences("com.bravano.vvportal", Context.MODE_PRIVATE));
        UITool.lastClickTime = 0;
    }

    private static void dropSingletons() throws Exception {
        for (String name : SINGLETONS) {
            setStatic(Class.forName(name), "instance", null);
        }
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Stops a download, the app's network and worker threads, so that none reaches the next test,
     * and leaves the next test's application none of this one's singletons or preferences.
     */
    @After
    public void stopApp() throws Exception {
        DownloadManager.getInstance().stopDownloadThread();
        MyApplication app = MyApplication.instance;
        if (app != null) {
            app.mRequestQueue.cancelAll((RequestQueue.RequestFilter) r -> true);
            app.mRequestQueue.stop();
            // answers already handed to the main looper run while the app's executor still takes work
            shadowOf(Looper.getMainLooper()).idle();
            // work handed on after the stop (a late image or network answer) is dropped, not refused
            ((ThreadPoolExecutor) app.executorService).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
            app.executorService.shutdownNow();
            app.executorService.awaitTermination(10, TimeUnit.SECONDS);
        }
        // the next test's application starts (onCreate) before its @Before: it must not find this
        // test's databases, receivers or preferences
        dropSingletons();
        Field prefs = PrefsWorker.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(null)).edit().clear().commit();
    }

    private static void setStatic(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper in 50 ms steps until the condition holds, for at most 30 s of real time. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        try {
            while (!condition.call()) {
                if (System.nanoTime() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /**
     * Taps a view as a user would: once the app's guard against quick taps (UITool.quickClick:
     * clickable_time ms of real time since the last tap) lets it through; then runs the looper.
     */
    protected static void tap(View v) {
        long wait = UITool.lastClickTime + MyApplication.instance.clickAbleTime + 10 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app at its launcher and returns the home screen it opens. */
    protected static Activity startApp() {
        final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitUntil("the home screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(welcome).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(welcome).getNextStartedActivity();
        return launch(next);
    }

    /** Creates and shows the activity that an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The first shown TextView under v with exactly this text, or null. */
    protected static TextView findText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView r = findText(g.getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Logs in with account and password through a login dialog that shows under root. */
    protected static void logInHere(final View root, String account, String password) {
        // the account login button (tag 1 in MainLoginFragment)
        tap(root.findViewWithTag(1));
        waitUntil("the account login", () -> root.findViewById(R.id.et_login_account) != null);
        ((EditText) root.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) root.findViewById(R.id.et_login_password)).setText(password);
        tap(root.findViewById(R.id.btn_login_login));
    }

    /** Logs out from the personal page's edit-info page, answering yes to the question. */
    protected static void logOut(Activity home) {
        tap(home.findViewById(R.id.btn_personal_edit_info));
        tap(home.findViewById(R.id.btn_edit_info_logout));
        waitUntil("the logout question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_btn_pos) != null);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_btn_pos));
        waitUntil("logged out", () -> MyApplication.instance.member.type == 2);
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    protected static String visibleText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}
