/*
 * Drives the store's book detail through its own screens: every test calls startStore(), opens a
 * book from a search result, and then reads the page's text, taps its buttons and waits for what
 * follows. A free book opens the viewer, a members' book opens the login dialog, and a paid book
 * opens the pay dialog and offers a trial. Other tests cover adding to the bookshelf, sharing,
 * following related books, tags and categories, retrying after a failed load, and refreshing after
 * a purchase. The server's data is shared across tests, so the retry test puts back the book it
 * takes out. Intents are read from the application's shadow.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.controller.fragment.dialog.PayFragment;
import com.bravano.vvportal.controller.fragment.dialog.ShareDialog;
import com.bravano.vvportal.controller.fragment.dialog.login.LoginDialog;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** A book's detail, reached from a search result. */
public class BookDetailFragmentTest extends StoreDetailTestBase {

    /**
     * The cast fails if the id is not a TextView. The text is read at each call, so waitUntil can
     * poll labels that change.
     */
    private static String label(BookDetailFragment d, int id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    /** The activity the app asked Android to start last, or null. */
    private static Intent started() {
        // Robolectric pops the intent from its queue, so a second call returns the next start or
        // null rather than the same intent.
        return shadowOf(MyApplication.instance).getNextStartedActivity();
    }

    @Test
    public void searchResultOpensTheBooksDetail() {
        startStore();
        BookDetailFragment d = openBookBySearch("Zhao", "Stars Over the Valley");
        String page = text(d);
        // Passing the page as the message prints the whole screen text if this fails. The checks
        // depend on the order of lines: title first, then author.
        assertTrue(page, page.startsWith("Stars Over the Valley\nZhao Min\n"));
        // The original price line comes first and the current price follows it. This is book 103,
        // the id the trial in paidBookOffersBuyAndATrial opens.
        assertTrue(page, page.contains("Original price: ¥8.00\n¥6.00\n"));
        assertTrue(page, page.contains("A guide to the night sky for beginners.\nTags\nastronomy\nRelated books\nA Year of Birds\n"));
        assertTrue(page, page.contains("978-7-0000-0103-5\nCategory\nNature\n"));
    }

    @Test
    public void freeBookReadsAtOnce() {
        startStore();
        BookDetailFragment d = openBookBySearch("Harbour", "The Quiet Harbour");
        // For a free book, the main button itself reads "Read" and the trial button is hidden.
        assertEquals("Read", label(d, R.id.btn_book_detail_free));
        assertFalse(view(d, R.id.btn_book_detail_shidu).isShown());

        tap(view(d, R.id.btn_book_detail_free));
        Intent viewer = started();
        assertEquals(ViewerLoadingActivity.class.getName(), viewer.getComponent().getClassName());
        // With -1 as the default, a missing extra fails the check instead of reading as 0.
        assertEquals(101, viewer.getIntExtra("key_book_id", -1));
    }

    @Test
    public void memberBookAsksAGuestToLogIn() {
        startStore();
        BookDetailFragment d = openBookBySearch("Old Road", "Walking the Old Road");
        assertEquals("Log in to read", label(d, R.id.btn_book_detail_free));

        tap(view(d, R.id.btn_book_detail_free));
        // instanceof is false on null, so this waits for the dialog to be added as well as for its
        // type.
        waitUntil("the login dialog", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.LOGIN_DIALOG) instanceof LoginDialog);
        assertTrue(home.getFragmentManager().findFragmentByTag(FragmentTag.LOGIN_DIALOG).isVisible());
    }

    @Test
    public void paidBookOffersBuyAndATrial() {
        startStore();
        BookDetailFragment d = openBookBySearch("Zhao", "Stars Over the Valley");

        // For a paid book, the same main button opens the pay dialog instead of the viewer.
        tap(view(d, R.id.btn_book_detail_free));
        waitUntil("the pay dialog", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.PAY) instanceof PayFragment);

        // The trial button is separate and opens the viewer on book 103 without a purchase.
        tap(view(d, R.id.btn_book_detail_shidu));
        Intent viewer = started();
        assertEquals(ViewerLoadingActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(103, viewer.getIntExtra("key_book_id", -1));
    }

    @Test
    public void addToBookshelfStaysAddedWhenTheDetailOpensAgain() {
        startStore();
        BookDetailFragment d = openBookBySearch("lantern", "The Little Lantern");
        tap(view(d, R.id.btn_book_detail_add_collection));
        waitUntil("added", () -> label(d, R.id.btn_book_detail_add_collection).equals("On your bookshelf"));
        assertEquals("Added to your bookshelf.", ShadowToast.getTextOfLatestToast());
        // Once added, the button no longer responds to taps, so the book cannot be added twice.
        assertFalse(view(d, R.id.btn_book_detail_add_collection).isClickable());

        tap(view(d, R.id.btn_return_book_detail));
        SearchFragment s = newest(SearchFragment.class);
        tap(rowOf(view(s, R.id.rv_search_result), "The Little Lantern"));
        BookDetailFragment again = waitForDetail("The Little Lantern");
        // The reference check shows that the detail was rebuilt, so the "On your bookshelf" state
        // must be loaded again rather than kept in the first fragment.
        assertTrue(again != d);
        assertEquals("On your bookshelf", label(again, R.id.btn_book_detail_add_collection));
    }

    @Test
    public void shareOpensTheShareDialog() {
        startStore();
        BookDetailFragment d = openBookBySearch("Harbour", "The Quiet Harbour");
        tap(view(d, R.id.btn_share_book_detail));
        ShareDialog share = waitFor(ShareDialog.class);
        assertTrue(share.getDialog().isShowing());
    }

    @Test
    public void relatedBookThenItsTagThenItsCategory() {
        startStore();
        BookDetailFragment stars = openBookBySearch("Zhao", "Stars Over the Valley");
        // The first related book is "A Year of Birds", as the page text in
        // searchResultOpensTheBooksDetail lists.
        tap(view(stars, R.id.book_detail_pager_book1));
        BookDetailFragment birds = waitForDetail("A Year of Birds");

        ViewGroup tags = view(birds, R.id.book_detail_flow_layout);
        assertEquals("birds", ((TextView) tags.getChildAt(0)).getText().toString());
        // Tapping a tag opens a search with the tag as its query and runs it.
        tap(tags.getChildAt(0));
        SearchFragment s = waitFor(SearchFragment.class);
        assertEquals("birds", ((TextView) view(s, R.id.et_search)).getText().toString());
        waitForResults(s, "Found 2 books");

        tap(view(s, R.id.btn_return_search_title));
        // This waits until that search is no longer the newest one, so the birds detail is on top
        // again before its category is tapped.
        waitUntil("back at the detail", () -> newest(SearchFragment.class) != s);
        tap(view(birds, R.id.tv_book_detail_book_category));
        MoreFragment more = waitFor(MoreFragment.class);
        assertEquals("Nature", ((TextView) view(more, R.id.tv_titlebar_more_title)).getText().toString());
    }

    /** Offline, or refused by the server (a book it no longer has), the detail offers its retry. */
    @Test
    public void offlineDetailShowsRetryThatLoadsItOnceOnline() {
        startStore();
        SearchFragment s = openSearchFromRecommend();
        search(s, "Harbour");
        waitUntil("a row", () -> rowOf(view(s, R.id.rv_search_result), "The Quiet Harbour") != null);

        // The network goes off only after the search has its rows, so the detail's own load is
        // what fails.
        setNetwork(false);
        tap(rowOf(view(s, R.id.rv_search_result), "The Quiet Harbour"));
        BookDetailFragment d = waitFor(BookDetailFragment.class);
        assertTrue(view(d, R.id.rl_book_detail_cry).isShown());
        tap(view(d, R.id.rl_book_detail_cry));
        // Tapping retry while offline only shows a toast, and the retry view stays.
        assertEquals("No network connection. Please check your network.", ShadowToast.getTextOfLatestToast());
        assertTrue(view(d, R.id.rl_book_detail_cry).isShown());

        setNetwork(true);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> books = (List<Map<String, Object>>) server.data().get("books");
        Map<String, Object> harbour = books.remove(0);
        // This guards the index: removing another book would make the refusal below test the wrong
        // book.
        assertEquals(101, ((Number) harbour.get("id")).intValue());
        // With book 101 gone from the server's list, this retry is refused.
        tap(view(d, R.id.rl_book_detail_cry));
        waitUntil("the retry after the server's refusal", () -> view(d, R.id.rl_book_detail_cry).isShown());

        // The book goes back at the same index, so later lookups find the data as it was.
        books.add(0, harbour);
        tap(view(d, R.id.rl_book_detail_cry));
        waitForDetail("The Quiet Harbour");
        // After a successful load, the retry view is hidden.
        assertFalse(view(d, R.id.rl_book_detail_cry).isShown());
    }

    /** A purchase list that reaches the app (here from "My purchases") refreshes the detail. */
    @Test
    public void purchaseListedUnderMeTurnsBuyIntoRead() {
        startStore();
        BookDetailFragment d = openBookBySearch("Birds", "A Year of Birds");
        assertEquals("Buy", label(d, R.id.btn_book_detail_free));

        // Type 1 is a book here, as type 2 with id 202 is a series in the shelf tests. Book 104 is
        // "A Year of Birds".
        server.addPurchase(MyApplication.instance.member.id, 1, 104);
        tap(home.findViewById(R.id.btn_personal));
        // Opening "My purchases" fetches the purchase list. The detail, still open underneath,
        // updates its button without being reopened.
        tap(home.findViewById(R.id.btn_personal_purchase));
        waitUntil("the detail to offer reading", () -> label(d, R.id.btn_book_detail_free).equals("Read"));
    }
}
