package com.bravano.vvportal.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.search.SearchTask;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.turning.fragment.BookPageFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Opens books as the user does: the store's search, the book's detail page, then its read (or
 * trial) button, which starts ViewerLoadingActivity; that downloads the book from the stand-in
 * server and starts BookActivity. Pictures are really drawn (native graphics), on a phone-sized
 * portrait screen, and the device is on Wi-Fi (on mobile data the app first asks whether to
 * download).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public abstract class ReaderTestBase extends AppTestBase {

    /**
     * In-book search runs one page at a time while this count of running pages is 0; a test that
     * ends while a page runs leaves it raised.
     */
    @Before
    public void noSearchRunning() throws Exception {
        Field searching = SearchTask.class.getDeclaredField("mActiveTaskNumber");
        searching.setAccessible(true);
        searching.set(null, 0);
    }

    /**
     * Lets the reader's own threads (media refresh, page loads) hand their results to this
     * test's main looper, not the next test's.
     */
    @After
    public void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            idle(500);
        }
    }

    @Before
    public void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * waitUntil for up to 90 s: the first test of a run, on a busy machine, loads the classes,
     * resources and the PDF renderer's fonts while it waits for the server and the download.
     */
    protected static void waitLong(String what, Callable<Boolean> condition) {
        for (int i = 0; ; i++) {
            try {
                waitUntil(what, condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) {
                    throw e;
                }
            }
        }
    }

    /** Runs the main looper for the given time (animations, delayed refreshes). */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A tap (AppTestBase.tap) after 500 ms of the reader's animations, then 100 ms more. */
    protected static void tap(View v) {
        idle(500);
        AppTestBase.tap(v);
        idle(100);
    }

    /**
     * Shows the screen for the given time, a frame every 16 ms, as the device would: scrolls and
     * animations (the page turn) advance only while frames are drawn.
     */
    protected static void frames(Activity a, long millis) {
        View root = a.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (long t = 0; t < millis; t += 16) {
            idle(16);
            root.draw(canvas);
        }
    }

    /** Swipes from right to left and waits until the given page shows. */
    protected static void swipeToPage(BookActivity book, int pageNo) {
        swipe(book.findViewById(R.id.rl_viewer_gesture_view), 300, 60, 400);
        frames(book, 800);
        waitUntil("page " + pageNo, () -> leftPageNo() == pageNo && pageBitmap(book) != null);
    }

    /** From the home screen: searches the store for the title and opens the book's detail page. */
    protected static View openDetail(Activity home, final String title) {
        final View root = home.getWindow().getDecorView();
        tap(root.findViewById(R.id.btn_rec_search));
        waitUntil("the search page", () -> root.findViewById(R.id.et_search) != null);
        ((EditText) root.findViewById(R.id.et_search)).setText(title);
        tap(root.findViewById(R.id.btn_search_search_title));
        waitLong("the search result " + title, () -> root.findViewById(R.id.rv_search_result) != null
                && findText(root.findViewById(R.id.rv_search_result), title) != null);
        View item = findText(root.findViewById(R.id.rv_search_result), title);
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        tap(item);
        waitLong("the detail page", () -> root.findViewById(R.id.btn_book_detail_free) != null
                && root.findViewById(R.id.btn_book_detail_free).isShown());
        return root;
    }

    /**
     * Taps a button of the detail page that opens the reader, lets the loading screen download
     * the book, and returns the reader once its first page shows.
     */
    protected static BookActivity tapAndRead(View detailRoot, int buttonId) {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the button starts counts
        }
        tap(detailRoot.findViewById(buttonId));
        waitUntil("the loading screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        final Activity loading = launch(shadowOf(app).getNextStartedActivity());
        waitLong("the reader", () -> shadowOf(loading).peekNextStartedActivity() != null);
        Intent intent = shadowOf(loading).getNextStartedActivity();
        final BookActivity book = (BookActivity) launch(intent);
        waitLong("the first page", () -> pageBitmap(book) != null);
        idle(1000);
        return book;
    }

    /**
     * The picture of the page the reader shows (portrait: the left page of the spread; landscape:
     * the left page, or the right one beside the blank slot before page 1).
     */
    protected static Bitmap pageBitmap(BookActivity book) {
        View page = currentPage(book);
        if (page == null) {
            return null;
        }
        for (int id : new int[] {R.id.iv_page_image_left, R.id.iv_page_image_right}) {
            Drawable d = ((ImageView) page.findViewById(id)).getDrawable();
            if (d instanceof BitmapDrawable) {
                return ((BitmapDrawable) d).getBitmap();
            }
        }
        return null;
    }

    /** The view of the pager's page that is on screen: its page fragment's. */
    protected static View currentPage(BookActivity book) {
        ViewPager pager = (ViewPager) book.findViewById(R.id.vp_viewer_book);
        for (Fragment f : book.getFragmentManager().getFragments()) {
            if (f instanceof BookPageFragment && f.getView() != null
                    && f.getArguments().getInt("position") == pager.getCurrentItem()) {
                return f.getView();
            }
        }
        return null;
    }

    /** Pixels clearly darker than the white paper: the picture's printed text. */
    protected static int inkPixels(Bitmap bmp) {
        int ink = 0;
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int c = bmp.getPixel(x, y);
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 200) {
                    ink++;
                }
            }
        }
        return ink;
    }

    protected static int leftPageNo() {
        return ViewerBookState.getInstance().leftPageNo;
    }

    /** A swipe across the reader, from (x1, y) to (x2, y), as a finger would make it. */
    protected static void swipe(View v, float x1, float x2, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y, 0));
    }
}
