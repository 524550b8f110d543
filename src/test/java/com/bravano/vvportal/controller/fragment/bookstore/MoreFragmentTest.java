/*
 * Exercises MoreFragment, the book list opened from a category or from a recommend channel: the
 * next page loading while scrolling, the retry view after a failed load, and the list coming back
 * from saved state. Tests reach the fragment through child fragment managers and wait on the
 * adapter count or on visible text, since loading is asynchronous. addBooks edits the stub
 * server's data before the store opens. Tests that stop the server restart it in a finally block
 * and store the new instance in server.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookStoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The "More" list of a series or category: pages loaded while scrolling, and its retry. */
public class MoreFragmentTest extends StoreTestBase {

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        // 25 more books in "Nature", which already holds two: two pages of 20 and 7.
        addBooks(21, 25);
        // The store is opened after addBooks, so its first request already sees the added books.
        BookStoreActivity store = openStore(3);
        tap(store.findViewById(R.id.btn_discover));
        DiscoverFragment discover = page(store, DiscoverFragment.class);
        final View categories = find(discover.getChildFragmentManager(), DiscoverFragmentCategory.class).getView();
        waitUntil("the categories", () -> visibleText(categories).contains("Nature"));
        tapText(categories, "Nature");
        MoreFragment more = waitForFragment(discover.getChildFragmentManager(), MoreFragment.class);
        final RecyclerView rv = (RecyclerView) more.getView().findViewById(R.id.rv_more);
        // A first page of 20 holds the 2 existing books and 18 of the 25 added ones.
        waitUntil("the first page", () -> rv.getAdapter().getItemCount() == 20);

        // A scroll far beyond the list's height reaches its end, which starts the load of the next
        // page.
        rv.scrollBy(0, 100000);

        // 27 is 2 existing plus 25 added, so the second page brought the remaining 7.
        waitUntil("the second page", () -> rv.getAdapter().getItemCount() == 27);
    }

    @Test
    public void aFailedLoadOffersARetry() {
        BookStoreActivity store = openStoreWithRecommend();
        RecommendFragment rec = page(store, RecommendFragment.class);

        StubServer.stop();
        MoreFragment more;
        try {
            // With the server stopped, the load that this tap starts fails.
            tapText(store, "More");
            more = waitForFragment(rec.getChildFragmentManager(), MoreFragment.class);
            final View retry = more.getView().findViewById(R.id.rl_more_cry);
            // rl_more_cry is the retry view, shown once the load has failed.
            waitUntil("the retry view", retry::isShown);
            assertEquals(store.getString(R.string.error_text_net_error), ShadowToast.getTextOfLatestToast());
        } finally {
            server = StubServer.start();
        }

        tap(more.getView().findViewById(R.id.rl_more_cry));

        final View list = more.getView();
        waitUntil("the series' books", () -> visibleText(list).contains("A Year of Birds"));
        // A successful reload hides the retry view again.
        assertTrue(!list.findViewById(R.id.rl_more_cry).isShown());
    }

    @Test
    public void theListComesBackAfterTheProcessWasKilled() {
        BookStoreActivity store = openStoreWithRecommend();
        tapText(store, "More");
        final View list = waitForFragment(page(store, RecommendFragment.class).getChildFragmentManager(), MoreFragment.class).getView();
        waitUntil("the series' books", () -> visibleText(list).contains("A Year of Birds"));

        // Android parcels the saved state when it kills the process, and hands it back on restart.
        Bundle state = new Bundle();
        // Fills the bundle the way the system does before it kills the activity.
        new Instrumentation().callActivityOnSaveInstanceState(store, state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The read position goes back to 0, or createFromParcel would start reading at the end of
        // the written data.
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // Gives the restored bundle this test's class loader, so parcelled app classes can be read
        // back.
        restored.setClassLoader(getClass().getClassLoader());
        parcel.recycle();
        // With no server, the list can only come from the saved state.
        StubServer.stop();
        try {
            // Builds a new activity from the same intent and hands it the restored bundle as its
            // saved state.
            BookStoreActivity again = Robolectric.buildActivity(BookStoreActivity.class, store.getIntent()).setup(restored).get();

            MoreFragment more = find(page(again, RecommendFragment.class).getChildFragmentManager(), MoreFragment.class);
            assertTrue(visibleText(more.getView()).contains("A Year of Birds"));
        } finally {
            server = StubServer.start();
        }
    }

    /** Adds books to a category of the server's data. */
    @SuppressWarnings("unchecked")
    private static void addBooks(int category, int count) {
        // Cast because the server's data is kept as plain maps and lists. The first argument goes
        // into each book's category field. Ids run from 1001 to 1000 + count, so 25 books take ids
        // 1001 to 1025 and identifiers "b1001" to "b1025".
        List<Object> books = (List<Object>) server.data().get("books");
        for (int i = 1; i <= count; i++) {
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("id", 1000 + i);
            b.put("identifier", "b" + (1000 + i));
            b.put("name", "Field Notes " + i);
            b.put("author", "Zhao Min");
            b.put("charge", 1);
            b.put("category", category);
            b.put("trial", 1);
            b.put("cover", "http://api.bookportal.example/files/bookportal/cover/b" + (1000 + i) + ".png");
            books.add(b);
        }
    }
}
