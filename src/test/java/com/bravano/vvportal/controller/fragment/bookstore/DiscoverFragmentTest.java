/*
 * Exercises the Discover page of the book store against the stub server. Each test opens the
 * store, taps the discover button and takes the DiscoverFragment, then drives its title tabs, its
 * ranking and category pages and the MoreFragment that a category opens. The ranking and category
 * pages are looked up in the Discover fragment's child fragment manager. Their content arrives
 * later, so each check first waits for known text. The server-down test stops the shared server
 * and restarts it in a finally block, so later tests get a running one.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookStoreActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The Discover page of the book store: its category and ranking pages. */
public class DiscoverFragmentTest extends StoreTestBase {

    private BookStoreActivity store;
    private DiscoverFragment discover;

    /**
     * Sets both fields; every test calls it first, because until then store and discover are null.
     */
    private void openDiscover() {
        store = openStore(3);
        tap(store.findViewById(R.id.btn_discover));
        discover = page(store, DiscoverFragment.class);
    }

    @Test
    public void itsTitleTabsSwitchBetweenCategoriesAndRankings() {
        openDiscover();
        ViewPager pager = (ViewPager) discover.getView().findViewById(R.id.pager_discover_fragment);
        // The pager opens on the categories page at index 0; the pop title moves it to index 1 and
        // the category title moves it back.
        assertEquals(0, pager.getCurrentItem());

        tap(discover.getView().findViewById(R.id.dis_title_pop));
        assertEquals(1, pager.getCurrentItem());

        tap(discover.getView().findViewById(R.id.dis_title_category));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void rankingsShowTheServersRankingChannels() {
        openDiscover();
        tap(discover.getView().findViewById(R.id.dis_title_pop));

        // Looked up only after the pop tab is tapped; the view's text is read only after the wait
        // below.
        final View ranking = find(discover.getChildFragmentManager(), DiscoverFragmentPop.class).getView();
        waitUntil("the rankings", () -> visibleText(ranking).contains("Best Sellers"));
        // Order is checked with indexOf: a title missing from the text gives -1, so "Best Sellers"
        // at any index is not less than it and the assertion fails.
        String text = visibleText(ranking);
        // "Best Sellers" holds the series "Nature Notes", "Most Read" the series "Harbour and Road".
        assertTrue(text, text.indexOf("Best Sellers") < text.indexOf("Stars Over the Valley"));
        assertTrue(text, text.indexOf("Most Read") < text.indexOf("The Quiet Harbour"));
    }

    @Test
    public void aCategoryOpensTheListOfItsBooks() {
        openDiscover();
        final View categories = find(discover.getChildFragmentManager(), DiscoverFragmentCategory.class).getView();
        waitUntil("the categories", () -> visibleText(categories).contains("Nature"));

        // Tapping the category name adds a MoreFragment to the Discover fragment's child manager,
        // which the next line waits for.
        tapText(categories, "Nature");

        final MoreFragment more = waitForFragment(discover.getChildFragmentManager(), MoreFragment.class);
        waitUntil("the category's books", () -> visibleText(more.getView()).contains("A Year of Birds"));
        String text = visibleText(more.getView());
        assertTrue(text, text.contains("Stars Over the Valley"));
        // One title present and one absent shows that the list holds only the tapped category's
        // books.
        assertFalse(text, text.contains("The Quiet Harbour"));
    }

    @Test
    public void aRankingPullWithTheServerDownSaysSo() {
        openDiscover();
        tap(discover.getView().findViewById(R.id.dis_title_pop));
        final View ranking = find(discover.getChildFragmentManager(), DiscoverFragmentPop.class).getView();
        waitUntil("the rankings", () -> visibleText(ranking).contains("Best Sellers"));

        // Stopped only after the rankings have loaded, so the pull is the one request that fails.
        StubServer.stop();
        try {
            pullDown(ranking.findViewById(R.id.ptr_discover_pop));
            String error = store.getString(R.string.error_text_net_error);
            waitUntil("the network error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
            // After the failed pull, the rankings loaded earlier are still shown.
            assertTrue(visibleText(ranking).contains("Best Sellers"));
        } finally {
            // The new instance from start is stored in server, replacing the stopped one for the
            // tests that follow.
            server = StubServer.start();
        }
    }
}
