/*
 * Drives the book store activity's bottom bar and back key, checking the ViewPager's current item
 * and every tab's selected state after each tap. The store kind passed to openStore decides the
 * pages: with 3 the four tabs map to pager positions 0 to 3, while with 5 the Discover tab is gone
 * and the bookshelf moves to position 1. Back is checked in two cases: a first press only toasts
 * and a second finishes, unless a book detail is open in the recommend page, which the press
 * closes instead.
 */
package com.bravano.vvportal.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.fragment.bookstore.BookDetailFragment;
import com.bravano.vvportal.controller.fragment.bookstore.BookshelfFragment;
import com.bravano.vvportal.controller.fragment.bookstore.RecommendFragment;
import com.bravano.vvportal.controller.fragment.bookstore.StoreTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The book store's frame: its four tabs and quitting with back. */
public class BookStoreActivityTest extends StoreTestBase {

    /**
     * Every tab button, listed in pager order for the four-page store; assertSelected walks all of
     * them so that a stale selection on any tab fails.
     */
    private static final int[] TABS = {R.id.btn_recommend, R.id.btn_discover, R.id.btn_bookshelf, R.id.btn_personal};

    @Test
    public void theBottomBarSwitchesBetweenTheFourPages() {
        BookStoreActivity store = openStore(3);
        ViewPager pager = (ViewPager) store.findViewById(R.id.pager_primary_fragment);

        tap(store.findViewById(R.id.btn_discover));
        // Discover sits at position 1 only in the full store.
        assertSelected(store, pager, R.id.btn_discover, 1);
        // Showing Discover loads its categories from the server.
        waitForText(store, "Short Stories");

        tap(store.findViewById(R.id.btn_bookshelf));
        assertSelected(store, pager, R.id.btn_bookshelf, 2);

        tap(store.findViewById(R.id.btn_personal));
        assertSelected(store, pager, R.id.btn_personal, 3);

        // Coming back to Recommend checks position 0 and that Personal, selected just before, was
        // cleared.
        tap(store.findViewById(R.id.btn_recommend));
        assertSelected(store, pager, R.id.btn_recommend, 0);
    }

    @Test
    public void theLightStoreHasNoDiscoverPage() {
        BookStoreActivity store = openStore(5);
        ViewPager pager = (ViewPager) store.findViewById(R.id.pager_primary_fragment);
        assertEquals(View.GONE, store.findViewById(R.id.btn_discover).getVisibility());
        // The adapter offers three pages, so Discover is left out of the pager rather than kept as
        // a hidden page.
        assertEquals(3, pager.getAdapter().getCount());

        tap(store.findViewById(R.id.btn_bookshelf));

        assertSelected(store, pager, R.id.btn_bookshelf, 1);
        // Position 1 must hold the bookshelf, the slot Discover takes in the full store.
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof BookshelfFragment);
    }

    @Test
    public void backTwiceQuits() {
        BookStoreActivity store = openStore(3);

        store.onBackPressed();
        // The first press only shows the primary_back_key toast and leaves the activity running.
        assertEquals(store.getString(R.string.primary_back_key), ShadowToast.getTextOfLatestToast());
        assertFalse(store.isFinishing());

        // The second press comes without any clock advance and finishes the activity.
        store.onBackPressed();
        assertTrue(store.isFinishing());
    }

    @Test
    public void backClosesAnOpenBookBeforeItQuits() {
        BookStoreActivity store = openStoreWithRecommend();
        RecommendFragment rec = page(store, RecommendFragment.class);
        // Opening a book puts a BookDetailFragment into the recommend page's child manager, not
        // the activity's.
        tapText(store, "A Year of Birds");
        waitForFragment(rec.getChildFragmentManager(), BookDetailFragment.class);

        // This press must only pop the detail. The activity stays, and the quit toast is not the
        // latest one, so the press was not counted as the first of two.
        store.onBackPressed();
        waitUntil("the detail closed", () -> find(rec.getChildFragmentManager(), BookDetailFragment.class) == null);

        assertFalse(store.isFinishing());
        assertNotEquals(store.getString(R.string.primary_back_key), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks the pager position and that only the given button is selected; the resource entry
     * name in the message shows which tab broke the check.
     */
    private static void assertSelected(BookStoreActivity store, ViewPager pager, int button, int position) {
        assertEquals(position, pager.getCurrentItem());
        for (int tab : TABS) {
            assertEquals(store.getResources().getResourceEntryName(tab), tab == button, store.findViewById(tab).isSelected());
        }
    }
}
