package com.bravano.vvportal.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.tools.VVPMD5;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;

/**
 * Conscrypt off: with it as Robolectric's first security provider, the app's https calls (login,
 * releaseDevice...) to the stand-in server (the JDK's HttpsServer) stall in the handshake.
 * <p>
 * Helpers of the start, base-activity, share, statistic and background tests, among them a way to
 * see the app's System.exit without letting the JVM end.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class StartTestBase extends AppTestBase {

    /** What System.exit throws while {@link #exitStatusOf} runs. */
    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /**
     * Runs the action with System.exit turned into an exception (a security manager installed for
     * this call only) and returns the status the app exited with; fails when it did not exit.
     */
    protected static int exitStatusOf(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitCalled) {
                    return ((ExitCalled) t).status;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(old);
        }
        fail("the app did not exit");
        return -1;
    }

    /** A tap (AppTestBase.tap) once clickable_time has passed on the looper's clock too. */
    protected static void tap(View v) {
        idleFor(MyApplication.instance.clickAbleTime);
        AppTestBase.tap(v);
    }

    /** Runs the main looper's clock forward. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper for about a second while the app's threads answer. */
    protected static void settle() {
        for (int i = 0; i < 10; i++) {
            idleFor(100);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Scrolls each list under v half a screen down, as a user looks for a row below the fold; always false. */
    protected static boolean scrollDown(View v) {
        if (v instanceof RecyclerView && v.canScrollVertically(1)) {
            v.scrollBy(0, v.getHeight() / 2);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                scrollDown(((ViewGroup) v).getChildAt(i));
            }
        }
        return false;
    }

    /** Taps the item that shows this text (the text or the nearest clickable view around it). */
    protected static void tapText(final Activity a, final String text) {
        waitUntil("a view that shows " + text, () -> findText(a.getWindow().getDecorView(), text) != null
                || scrollDown(a.getWindow().getDecorView()));
        View v = findText(a.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        tap(v);
    }

    /**
     * The view of the fragment shown under this tag, once it shows: a dialog's window, or the
     * fragment's own view when it was added into a container (the login dialog on phones).
     */
    protected static View shown(final Activity a, final String tag) {
        waitUntil("fragment " + tag, () -> shownView(a, tag) != null);
        return shownView(a, tag);
    }

    private static View shownView(Activity a, String tag) {
        Fragment f = findFragment(a.getFragmentManager(), tag);
        if (f instanceof DialogFragment && ((DialogFragment) f).getShowsDialog()) {
            Dialog d = ((DialogFragment) f).getDialog();
            return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
        }
        return f != null && f.isVisible() ? f.getView() : null;
    }

    /** The fragment under this tag in this manager or in its fragments' child managers, or null. */
    protected static Fragment findFragment(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        if (f == null) {
            for (Fragment child : fm.getFragments()) {
                if (child.isAdded() && (f = findFragment(child.getChildFragmentManager(), tag)) != null) {
                    break;
                }
            }
        }
        return f;
    }

    /** Logs in through the login dialog of the personal page ("Me"). */
    protected static void logIn(final Activity home, String account, String password) {
        tap(home.findViewById(R.id.btn_personal));
        tap(home.findViewById(R.id.btn_personal_login));
        logInHere(shown(home, FragmentTag.LOGIN_DIALOG), account, password);
    }

    /** Another device logs in to this account (taking the session, as releaseDevice does). */
    protected static void otherDeviceLogsIn(String account, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://api.bookportal.example/index.php/manager/data/releaseDevice").openConnection();
        c.setDoOutput(true);
        String form = "token=other-device&user_type=1&account=" + account + "&password=" + VVPMD5.md5(password);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Runs the services the app started (as Android would) and waits until each has ended. */
    protected static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                IntentService service = Robolectric.buildService(cls, intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } catch (InvocationTargetException e) {
                throw new AssertionError(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The device's active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
    protected static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The app's process starts again over the same data (a new MyApplication, created as Android does). */
    protected static MyApplication restartProcess() {
        MyApplication app = new MyApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        return app;
    }

    /** Opens the book with this title from the store's home page in the reader (on Wi-Fi). */
    protected static Activity openReader(Activity home, String title) {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        tapText(home, title);
        tapText(home, home.getString(R.string.read));
        final Activity loading = launch(shadowOf(home.getApplication()).getNextStartedActivity());
        waitUntil("the reader", () -> shadowOf(loading).peekNextStartedActivity() != null);
        return launch(shadowOf(loading).getNextStartedActivity());
    }
}
