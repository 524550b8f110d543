package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.controller.activity.BookStoreActivity;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Helpers of the book store's tests: opens the store from the launcher and finds, taps and pulls
 * the views the user would.
 */
public abstract class StoreTestBase extends AppTestBase {

    /** Starts the app with this app type and returns the book store it opens. */
    protected static BookStoreActivity openStore(int appType) {
        server.setAppType(appType);
        Activity home = startApp();
        assertTrue("home is " + home, home instanceof BookStoreActivity);
        return (BookStoreActivity) home;
    }

    /** Starts the app (store, app type 3) and waits until the recommend page shows the server's channels. */
    protected static BookStoreActivity openStoreWithRecommend() {
        BookStoreActivity store = openStore(3);
        waitForText(store, "Editors' Choice");
        return store;
    }

    protected static void waitForText(final Activity a, final String text) {
        waitUntil("\"" + text + "\" on screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleText(a.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /** The first fragment of this class in the manager, or null. */
    protected static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** A page fragment of the store's pager. */
    protected static <T extends Fragment> T page(Activity store, Class<T> cls) {
        T f = find(store.getFragmentManager(), cls);
        assertNotNull(cls.getSimpleName(), f);
        return f;
    }

    /** Waits until a fragment of this class has been added to the manager, and returns it. */
    protected static <T extends Fragment> T waitForFragment(final FragmentManager fm, final Class<T> cls) {
        waitUntil(cls.getSimpleName() + " added", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                T f = find(fm, cls);
                return f != null && f.isAdded();
            }
        });
        return find(fm, cls);
    }

    /** Taps the text as the user would: the view itself or the nearest parent that takes taps. */
    protected static void tapText(Activity a, String text) {
        tapText(a.getWindow().getDecorView(), text);
    }

    /** Taps the text under root: the view itself or the nearest parent that takes taps. */
    protected static void tapText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("\"" + text + "\" on screen", v);
        while (!v.hasOnClickListeners()) {
            assertTrue("no tappable view around \"" + text + "\"", v.getParent() instanceof View);
            v = (View) v.getParent();
        }
        tap(v);
    }

    /** Drags the pull-to-refresh list down by half its height and lets go. */
    protected static void pullDown(View ptr) {
        long t = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f;
        float y = ptr.getHeight() / 8f;
        float to = y + ptr.getHeight() / 2f;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + 40, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, to, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, to, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the list so that its row at this position is laid out. */
    protected static void scrollTo(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A channel of a page in the server's data (the data file's "pages"), by id. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> channel(String pageId, int channelId) {
        Map<String, Object> pages = (Map<String, Object>) server.data().get("pages");
        for (Object o : (java.util.List<Object>) pages.get(pageId)) {
            Map<String, Object> ch = (Map<String, Object>) o;
            if (((Number) ch.get("id")).intValue() == channelId) {
                return ch;
            }
        }
        throw new AssertionError("no channel " + channelId + " on page " + pageId);
    }
}
