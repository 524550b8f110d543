/*
 * Exercises the recommend page of the book store against the stub server: its channel rows, pull
 * to refresh, and the book, series and More views that its rows open. It also reaches the pay and
 * login dialogs from a big cover. The big-cover tests first edit the server's data through book
 * and addBigCoverChannel, then call openStore, so the page loads the changed data. Book, series
 * and list views are found in RecommendFragment's child fragment manager, and dialogs in the
 * activity's fragment manager. bigCover waits until findCover finds the cover whose tag holds the
 * wanted Book.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.controller.fragment.dialog.login.LoginDialog;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The recommend ("Featured") page of the book store. */
public class RecommendFragmentTest extends StoreTestBase {

    @Test
    public void showsTheServersChannelsAndAPullFetchesThemAgain() {
        BookStoreActivity store = openStoreWithRecommend();
        String text = visibleText(page(store, RecommendFragment.class).getView());
        assertTrue(text, text.contains("New Books") && text.contains("Stars Over the Valley"));

        // Renames a channel in the server's data after the first load, so "Weekly Choice" can only
        // appear if the pull fetches the page again.
        channel("1", 304).put("name", "Weekly Choice");
        pullDown(page(store, RecommendFragment.class).getView().findViewById(R.id.ptr_recommend));

        waitForText(store, "Weekly Choice");
    }

    @Test
    public void aSliderBookAndAListBookOpenTheirDetail() {
        BookStoreActivity store = openStoreWithRecommend();
        RecommendFragment rec = page(store, RecommendFragment.class);

        // "Editors' Choice" (a slider) is the first row to show the book.
        tapText(store, "A Year of Birds");
        // The tap hits the first row showing the title, the slider, so the detail opened is for
        // book 104.
        assertEquals(104, waitForFragment(rec.getChildFragmentManager(), BookDetailFragment.class)
                .getArguments().getInt("id"));

        rec.popRecFrag();
        // Waiting until the detail is gone keeps the next waitForFragment from returning this
        // first detail.
        waitUntil("detail closed", () -> find(rec.getChildFragmentManager(), BookDetailFragment.class) == null);
        // "Free Reads", the last row, lists the books of the series "Harbour and Road".
        PullRefreshRecyclerView ptr = (PullRefreshRecyclerView) rec.getView().findViewById(R.id.ptr_recommend);
        // Scrolls to adapter position 3 so that the last row is laid out and its titles can be
        // tapped.
        scrollTo((RecyclerView) ptr.getRefreshView(), 3);
        tapText(store, "Walking the Old Road");
        assertEquals(102, waitForFragment(rec.getChildFragmentManager(), BookDetailFragment.class)
                .getArguments().getInt("id"));
    }

    @Test
    public void aBannerOpensItsSeries() {
        BookStoreActivity store = openStoreWithRecommend();
        RecommendFragment rec = page(store, RecommendFragment.class);
        View banner = rec.getView().findViewById(R.id.iv_big_banner);
        // The series is read from the banner's tag before the tap, because the banner may hold
        // either of two series.
        Series series = (Series) banner.getTag(R.id.book_set_goods_obj);

        tap(banner);

        SeriesDetailFragment detail = waitForFragment(rec.getChildFragmentManager(), SeriesDetailFragment.class);
        assertEquals(series.id, detail.getArguments().getInt("id"));
        // Only series 201 and 202 are accepted as the banner's series.
        assertTrue(Arrays.asList(201, 202).contains(series.id));
    }

    @Test
    public void moreOfAChannelListsTheBooksOfItsSeries() {
        BookStoreActivity store = openStoreWithRecommend();
        RecommendFragment rec = page(store, RecommendFragment.class);

        tapText(store, "More");

        final MoreFragment more = waitForFragment(rec.getChildFragmentManager(), MoreFragment.class);
        waitUntil("the series' books", () -> visibleText(more.getView()).contains("A Year of Birds"));
        String text = visibleText(more.getView());
        assertTrue(text, text.contains("Editors' Choice") && text.contains("Stars Over the Valley"));
    }

    @Test
    public void aBookToBuyOnABigCoverOpensThePayDialog() {
        // A big-cover channel whose first book is for sale and opens no trial pages.
        book(103).put("trial", 0);
        // The server's data is edited before openStore, so the page loads the big-cover channel.
        addBigCoverChannel(202);
        BookStoreActivity store = openStore(3);

        tap(bigCover(store, 103));

        PayFragment pay = waitForFragment(store.getFragmentManager(), PayFragment.class);
        assertEquals(103, pay.getArguments().getInt("id"));
        // The id and the type value 1 reach PayFragment as its arguments.
        assertEquals(1, pay.getArguments().getInt("type"));
    }

    @Test
    public void aMembersBookOnABigCoverAsksAGuestToLogIn() {
        // A big-cover channel whose first book is free for members and opens no trial pages.
        book(101).put("charge", 2);
        book(101).put("trial", 0);
        addBigCoverChannel(201);
        BookStoreActivity store = openStore(3);

        tap(bigCover(store, 101));

        // The test passes once a LoginDialog appears in the activity's fragment manager.
        waitForFragment(store.getFragmentManager(), LoginDialog.class);
    }

    @Test
    public void aPullWithoutNetworkSaysSoAndEndsTheRefresh() {
        BookStoreActivity store = openStoreWithRecommend();
        ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the pull below finds no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        View ptr = page(store, RecommendFragment.class).getView().findViewById(R.id.ptr_recommend);
        pullDown(ptr);

        // Checked straight after the pull, with no wait.
        assertEquals(store.getString(R.string.error_text_net_error), ShadowToast.getTextOfLatestToast());
        final View header = ptr.findViewById(R.id.tv_refresh_header);
        // A hidden refresh header shows that the refresh has ended; the rows loaded before stay.
        waitUntil("the refresh header gone", () -> !header.isShown());
        assertTrue(visibleText(ptr).contains("Editors' Choice"));
    }

    /**
     * Linear search by id, read through Number since the data holds numbers as plain objects. An
     * unknown id throws AssertionError, which fails the test.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> book(int id) {
        for (Object o : (List<Object>) server.data().get("books")) {
            Map<String, Object> b = (Map<String, Object>) o;
            if (((Number) b.get("id")).intValue() == id) {
                return b;
            }
        }
        throw new AssertionError("no book " + id);
    }

    /** Puts a big-cover channel (type 5) of this series at the top of the server's recommend page. */
    @SuppressWarnings("unchecked")
    private static void addBigCoverChannel(int seriesId) {
        // Channel 309 of type 5, holding only the given series, is appended to the list of page
        // "1" of the server's data.
        Map<String, Object> ch = new LinkedHashMap<>();
        ch.put("id", 309);
        ch.put("identifier", "c309");
        ch.put("name", "Big Covers");
        ch.put("type", 5);
        ch.put("showType", 2);
        ch.put("showInClient", 2);
        ch.put("order", 9);
        ch.put("rows", 1);
        ch.put("series", Arrays.<Object>asList(seriesId));
        ((List<Object>) ((Map<String, Object>) server.data().get("pages")).get("1")).add(ch);
    }

    /** Waits for the cover of this book on a big-cover row of the recommend page. */
    private static View bigCover(BookStoreActivity store, int bookId) {
        final View page = page(store, RecommendFragment.class).getView();
        // The wait's lambda keeps no result, so the cover is searched for once more to return it.
        waitUntil("cover of book " + bookId, () -> findCover(page, bookId) != null);
        return findCover(page, bookId);
    }

    /**
     * Depth-first search in child order; returns the first view with id iv_big_cover whose tag is
     * a Book with the given id, or null if the tree has none.
     */
    private static View findCover(View v, int bookId) {
        Object tag = v.getTag(R.id.book_set_goods_obj);
        if (v.getId() == R.id.iv_big_cover && tag instanceof Book && ((Book) tag).id == bookId) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findCover(((ViewGroup) v).getChildAt(i), bookId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
