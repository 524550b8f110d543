package com.bravano.vvportal.controller.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.database.tool.BookshelfDatabase;
import com.bravano.vvportal.database.tool.StatisticDatabase;
import com.bravano.vvportal.database.tool.ViewerDatabase;

import org.junit.Before;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

/**
 * Helpers of the start, base-activity, share, statistic and background tests: a clean server
 * state per test, and a way to see the app's System.exit without letting the JVM end.
 */
public abstract class StartTestBase extends AppTestBase {

    @Before
    public void resetServer() {
        server.reset();
    }

    /**
     * The app's database helpers and the LocalBroadcastManager are process-wide singletons, bound
     * to the first test's context and holding the receivers of earlier tests' activities: they
     * are dropped here, so that each test starts like a fresh install.
     */
    @Before
    public void freshSingletons() throws ReflectiveOperationException {
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        for (Class<?> c : new Class<?>[]{BookshelfDatabase.class, ViewerDatabase.class, StatisticDatabase.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            synchronized (c) {
                SQLiteOpenHelper old = (SQLiteOpenHelper) f.get(null);
                f.set(null, null);
                if (old != null) {
                    old.close();
                }
            }
        }
    }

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

    /** Runs the main looper's clock forward. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
