/*
 * Drives the store's search page with real taps, in a store started through StoreDetailTestBase.
 * Each test opens search from the Recommend or Discover page, then types or taps a word and checks
 * the hot keywords, the history and the result list. The keyword page and the result container
 * take turns on screen: a search shows the results, and emptying the box brings the keywords back.
 * Words and counts come from the server's data.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Search from Recommend and Discover, hot keywords, history and results. */
public class SearchFragmentTest extends StoreDetailTestBase {

    /**
     * Joins the shown text of the history rows. Tests read it by prefix to find the newest word,
     * and read "" once the history is cleared.
     */
    private static String history(SearchFragment s) {
        return visibleText(view(s, R.id.ll_search_record_list));
    }

    @Test
    public void recommendSearchShowsHotKeywordsAndATappedKeywordsResults() {
        startStore();
        SearchFragment s = openSearchFromRecommend();
        ViewGroup keywords = view(s, R.id.fl_search_keyword);
        // Hot keywords arrive after the page opens, so the test waits for all four. Those four are
        // the words asserted on the next line.
        waitUntil("hot keywords", () -> keywords.getChildCount() == 4);
        assertTrue(text(s).contains("Popular searches\nHarbour\nBirds\nStars\nLin Wei\n"));

        // Child 1 is "Birds", the second word in the order asserted above. Tapping it fills the
        // box and runs the search.
        tap(keywords.getChildAt(1));
        RecyclerView rv = waitForResults(s, "Found 2 books");
        assertEquals("Birds", ((EditText) view(s, R.id.et_search)).getText().toString());
        assertTrue(visibleText(rv).contains("A Year of Birds"));
        assertTrue(visibleText(rv).contains("Stars Over the Valley"));
        // Once the results show, the keyword page is hidden.
        assertFalse(view(s, R.id.sv_search_keyword_page).isShown());
    }

    @Test
    public void discoverSearchKeepsTheWordInTheHistory() {
        startStore();
        tap(home.findViewById(R.id.btn_discover));
        DiscoverFragment dis = waitFor(DiscoverFragment.class);
        tap(view(dis, R.id.btn_dis_search));
        SearchFragment s = waitFor(SearchFragment.class);

        search(s, "lantern");
        RecyclerView rv = waitForResults(s, "Found 1 books");
        assertTrue(visibleText(rv).contains("The Little Lantern\nWang Fang\n"));

        // Emptying the box brings back the keyword page, with the word at the top of the history.
        ((EditText) view(s, R.id.et_search)).setText("");
        // The history fills in after the text change, so the test waits for it. Checking the start
        // proves the word just searched is listed first.
        waitUntil("the history", () -> history(s).startsWith("lantern\n"));
        assertTrue(view(s, R.id.sv_search_keyword_page).isShown());
        assertFalse(view(s, R.id.fl_search_result_container).isShown());

        // Row 0 is "lantern", so tapping it repeats that search and gives the same count.
        tap(((ViewGroup) view(s, R.id.ll_search_record_list)).getChildAt(0));
        waitForResults(s, "Found 1 books");
    }

    @Test
    public void emptyKeywordSearchesNothing() {
        startStore();
        SearchFragment s = openSearchFromRecommend();
        // A word of only spaces counts as empty: the keyword page stays and no result fragment is
        // added.
        search(s, "   ");
        assertTrue(view(s, R.id.sv_search_keyword_page).isShown());
        assertNull(newest(SearchResultFragment.class));
    }

    @Test
    public void clearEmptiesTheHistory() {
        startStore();
        SearchFragment s = openSearchFromRecommend();
        search(s, "Stars");
        waitForResults(s, "Found 2 books");
        ((EditText) view(s, R.id.et_search)).setText("");
        // The history block shows only once a word has been stored.
        waitUntil("the history", () -> view(s, R.id.ll_search_record).isShown());

        tap(view(s, R.id.btn_search_clear_record));
        waitUntil("no history", () -> !view(s, R.id.ll_search_record).isShown());
        assertEquals("", history(s));
    }

    @Test
    public void offlineSearchSaysSoAndStoredKeywordsStay() {
        startStore();
        SearchFragment first = openSearchFromRecommend();
        waitUntil("hot keywords", () -> ((ViewGroup) view(first, R.id.fl_search_keyword)).getChildCount() == 4);
        // Closing this first search, opened while online, lets the later one start as a fresh
        // fragment.
        tap(view(first, R.id.btn_return_search_title));
        waitUntil("search closed", () -> newest(SearchFragment.class) == null);

        setNetwork(false);
        SearchFragment s = openSearchFromRecommend();
        // With the network off, the four keywords still show, so they are not fetched at this
        // point.
        waitUntil("stored keywords", () -> ((ViewGroup) view(s, R.id.fl_search_keyword)).getChildCount() == 4);
        search(s, "Harbour");
        assertEquals("No network connection. Please check your network.", ShadowToast.getTextOfLatestToast());
        // The offline search leaves the count line empty.
        assertEquals("", ((TextView) view(s, R.id.tv_search_result_count)).getText().toString());
    }
}
