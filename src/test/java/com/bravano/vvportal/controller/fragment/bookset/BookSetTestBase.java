package com.bravano.vvportal.controller.fragment.bookset;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.recyclerview.adapter.store.BookSetPrimaryAdapter;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the book-set home (app types 1, 2 and 4) and reaches into its list the way a user sees it.
 * The server's app type is reset before each test (AppTestBase).
 */
public abstract class BookSetTestBase extends AppTestBase {

    /** Item types of the stand-in server's data. */
    protected static final int BOOK = 1;
    protected static final int SERIES = 2;

    /** Starts the app with the server set to the app type and waits until the home page lists the server's channels. */
    protected static BookSetActivity startBookSet(int type) {
        server.setAppType(type);
        Activity home = startApp();
        assertTrue(home instanceof BookSetActivity);
        final BookSetActivity activity = (BookSetActivity) home;
        waitUntil("the home page's channels", () -> adapter(activity).getRealCount() > 0);
        return activity;
    }

    protected static BookSetPrimaryPageFragment primaryPage(Activity a) {
        return (BookSetPrimaryPageFragment) a.getFragmentManager().findFragmentByTag("frag_book_set_primary_page");
    }

    protected static PullRefreshRecyclerView pullRefresh(Activity a) {
        return (PullRefreshRecyclerView) primaryPage(a).getView().findViewById(R.id.ptr_rv_book_set_primary_page);
    }

    protected static RecyclerView list(Activity a) {
        return (RecyclerView) pullRefresh(a).getRefreshView();
    }

    protected static BookSetPrimaryAdapter adapter(Activity a) {
        return (BookSetPrimaryAdapter) list(a).getAdapter();
    }

    /** The list's row that shows the item at the position, scrolled into view. */
    protected static View row(Activity a, int position) {
        RecyclerView rv = list(a);
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls the list to its top, then pulls it down past its header and lets go, as a user refreshes the page. */
    protected static void pullToRefresh(Activity a) {
        row(a, 0);
        View ptr = pullRefresh(a);
        long t = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        for (int y = 120; y <= 700; y += 20) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, 700, 0));
    }

    /** The next activity the app started from its application context (as the reader is opened). */
    protected static Intent nextStartedFromApp() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The id the server gave the guest that this run of the app is. */
    protected static int guestId() {
        return MyApplication.instance.member.id;
    }
}
