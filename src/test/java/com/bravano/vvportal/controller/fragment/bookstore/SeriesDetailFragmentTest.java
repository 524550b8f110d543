/*
 * Opens a series from the Recommend banner by its id and checks its detail page. Series 201 is
 * listed with its books and can be added to the shelf. Series 202 is charged: it shows "Buy" when
 * unpaid, and "Read" once the member has a purchase of it.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.controller.fragment.dialog.BookshelfSeriesFragment;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;

import org.junit.Test;

/** A series (book set) opened from the Recommend page. */
public class SeriesDetailFragmentTest extends StoreDetailTestBase {

    private static String label(SeriesDetailFragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    @Test
    public void seriesListsItsBooksAndOpensOne() {
        startStore();
        // Series 201 lists two books; tapping one opens its book detail.
        SeriesDetailFragment f = openSeriesFromRecommend(201);
        assertEquals("Harbour and Road", label(f, R.id.tv_titlebar_series_detail_title));
        assertTrue(text(f).contains("Two books about leaving and coming home.\n"));
        RecyclerView rv = view(f, R.id.rv_series_detail);
        waitUntil("the first book", () -> rowOf(rv, "The Quiet Harbour") != null);

        tap(rowOf(rv, "The Quiet Harbour"));
        waitForDetail("The Quiet Harbour");
    }

    @Test
    public void unpaidSeriesOpensThePayDialog() {
        startStore();
        SeriesDetailFragment f = openSeriesFromRecommend(202);
        // With no purchase of 202 for the member, the header button offers to buy.
        assertEquals("Buy", label(f, R.id.tv_series_free));
        tap(view(f, R.id.tv_series_free));
        waitUntil("the pay dialog", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.PAY) instanceof PayFragment);
    }

    @Test
    public void boughtSeriesOpensOnTheBookshelf() {
        startStore();
        // The purchase is recorded before the page opens, so the page loads with it and shows
        // "Read".
        server.addPurchase(MyApplication.instance.member.id, 2, 202);
        SeriesDetailFragment f = openSeriesFromRecommend(202);
        assertEquals("Read", label(f, R.id.tv_series_free));

        tap(view(f, R.id.tv_series_free));
        // Reading a bought series switches to the bookshelf tab and opens the series there in its
        // dialog.
        waitUntil("the series on the bookshelf", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.SERIES_DIALOG) instanceof BookshelfSeriesFragment);
        assertTrue(home.findViewById(R.id.btn_bookshelf).isSelected());
    }

    @Test
    public void addSeriesToTheShelfThenSearchFromIt() {
        startStore();
        SeriesDetailFragment f = openSeriesFromRecommend(201);
        tap(view(f, R.id.tv_series_add_col));
        waitUntil("added", () -> label(f, R.id.tv_series_add_col).equals("On your bookshelf"));
        // Once added, the button stops taking taps, so the series can't be added a second time.
        assertFalse(view(f, R.id.tv_series_add_col).isClickable());

        tap(view(f, R.id.btn_search_series_detail_title));
        SearchFragment s = waitFor(SearchFragment.class);
        // Search opened from a series starts on its keyword page, with no results.
        assertTrue(view(s, R.id.sv_search_keyword_page).isShown());
    }
}
