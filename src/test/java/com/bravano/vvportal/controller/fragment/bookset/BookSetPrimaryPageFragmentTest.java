/*
 * Drives the book-set activity's home page against the server's page data: its channel rows, and
 * how each tile's tap or button reacts to network state, purchases and login. startBookSet from
 * the base class opens the activity for the page number given. Tiles are then found inside list
 * rows by the Book or Series each view carries as its R.id.book_set_goods_obj tag, using the
 * recursive helpers at the end. Purchases are added on the server for the guest and picked up by
 * pullToRefresh, and the network state is set on the shadow ConnectivityManager. Downloads a test
 * starts run in the BookViewerWorker singleton, so stopDownloads ends them after every test before
 * the next one starts.
 */
package com.bravano.vvportal.controller.fragment.bookset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigBannerHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigImgHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/**
 * The book-set home page: loading it from the server, its tiles' read, buy and log-in
 * taps, and the single-book app's own download of the books bought.
 * Page 5 of the stand-in server's data: "Nature" (big cover of series 202: books 103 and 104, paid,
 * with trial pages), "Free to Read" (big list of series 201: 101 free, 102 free for members) and
 * "Book Set" (big banner of series 201-203).
 */
public class BookSetPrimaryPageFragmentTest extends BookSetTestBase {

    @After
    public void stopDownloads() {
        BookViewerWorker.getInstance().stopDownloadAll();
    }

    @Test
    public void homePageShowsTheChannelsOfTheServersHomePage() {
        BookSetActivity a = startBookSet(2);
        // The page has three channels, one per row: the big cover, the big image list and the big
        // banner, which the holder types below confirm in that order.
        assertEquals(3, adapter(a).getRealCount());
        assertTrue(list(a).findViewHolderForAdapterPosition(0) instanceof BigCoverHolder);
        String freeList = visibleText(row(a, 1));
        assertTrue(list(a).findViewHolderForAdapterPosition(1) instanceof BigImgHolder);
        assertTrue(freeList, freeList.contains("Free to Read") && freeList.contains("The Quiet Harbour")
                && freeList.contains("Walking the Old Road"));
        row(a, 2);
        assertTrue(list(a).findViewHolderForAdapterPosition(2) instanceof BigBannerHolder);
    }

    @Test
    public void aPurchaseOnTheServerTurnsTheTilesBuyButtonIntoReadOnRefresh() {
        BookSetActivity a = startBookSet(2);
        // Before the purchase the button's free type is 2 and after it 0, the change the test's
        // name calls buy turning into read. Book 104 keeps 2 because only 103 is bought.
        assertEquals(2, freeType(coverButton(a, 103)));

        server.addPurchase(guestId(), BOOK, 103);
        pullToRefresh(a);
        waitUntil("the bought book's read button", () -> freeType(coverButton(a, 103)) == 0);
        assertEquals(2, freeType(coverButton(a, 104)));
        // The app's shared refresh flag must be back to false once the refresh has been applied.
        assertFalse(MyApplication.instance.recOrHomePageRefreshing);
    }

    @Test
    public void withoutNetworkARefreshKeepsThePageAndSaysSo() {
        BookSetActivity a = startBookSet(2);
        networkDown();
        pullToRefresh(a);
        // Runs the main looper's pending work, so the failed refresh can finish before the flag is
        // polled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitUntil("the refresh to end", () -> !MyApplication.instance.recOrHomePageRefreshing);
        assertEquals(a.getString(R.string.error_text_net_error), ShadowToast.getTextOfLatestToast());
        // The page still holds its three channels after the failed refresh.
        assertEquals(3, adapter(a).getRealCount());
    }

    @Test
    public void freeBookTileOpensTheReader() {
        BookSetActivity a = startBookSet(2);
        // Takes any activity start already queued, so the next call returns only the one the tap
        // causes.
        nextStartedFromApp();
        tap(inItemNamed(row(a, 1), "The Quiet Harbour", R.id.iv_big_img));
        Intent reader = nextStartedFromApp();
        assertEquals(ViewerLoadingActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101, reader.getIntExtra("key_book_id", -1));
    }

    @Test
    public void paidBookWithTrialPagesOpensTheReaderFromItsCover() {
        BookSetActivity a = startBookSet(2);
        nextStartedFromApp();
        tap(coverImage(a, 103));
        Intent reader = nextStartedFromApp();
        assertEquals(103, reader.getIntExtra("key_book_id", -1));
        // Book 103 is paid but has trial pages, so tapping its cover opens the reader and no
        // payment dialog.
        assertNull(a.getFragmentManager().findFragmentByTag("frag_tag_pay"));
    }

    @Test
    public void paidBookTilesButtonOpensPaymentForTheBook() {
        BookSetActivity a = startBookSet(2);
        // The button of the same paid book opens payment instead. The price is compared as the
        // dialog's argument string: 6.0 for this book, 9.0 for series 202 below.
        tap(coverButton(a, 103));
        assertPayment(a, 103, BOOK, "6.0");
    }

    @Test
    public void bannerOfASeriesForSaleOpensPaymentForTheSeries() {
        BookSetActivity a = startBookSet(2);
        View banner = row(a, 2);
        ViewPager pager = (ViewPager) banner.findViewById(R.id.vp_book_set_big_banner);
        // The user swipes the banner to "Nature Notes" (series 202), next to the page it starts on.
        View page = seriesPage(pager, 202);
        // Moves the pager one page toward the series page: back one if that page lies left of the
        // current scroll, otherwise forward one. The move has no animation, so the tap that
        // follows lands on the page at once.
        pager.setCurrentItem(pager.getCurrentItem() + (page.getLeft() < pager.getScrollX() ? -1 : 1), false);
        tap(page.findViewById(R.id.iv_big_banner));
        assertPayment(a, 202, SERIES, "9.0");
    }

    @Test
    public void packageCoversButtonOpensPaymentForTheWholeSeries() {
        BookSetActivity a = startBookSet(4);
        // On page 4 the first row is the package of series 202, and its action button buys the
        // whole series.
        tap(row(a, 0).findViewById(R.id.btn_book_package_action));
        assertPayment(a, 202, SERIES, "9.0");
    }

    @Test
    public void withoutNetworkTheBuyButtonSaysSoInsteadOfOpeningPayment() {
        BookSetActivity a = startBookSet(2);
        networkDown();
        tap(coverButton(a, 103));
        assertNull(a.getFragmentManager().findFragmentByTag("frag_tag_pay"));
        assertEquals(a.getString(R.string.error_text_net_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void membersBookTileAsksAGuestToLogIn() {
        BookSetActivity a = startBookSet(2);
        tap(inItemNamed(row(a, 1), "Walking the Old Road", R.id.btn_big_img_action));
        // Book 102 is free for members only, so a guest's tap on its button opens the login
        // dialog.
        assertNotNull(a.getFragmentManager().findFragmentByTag("frag_tag_login_dialog"));
    }

    @Test
    public void singleBookAppDownloadsTheBooksBoughtByItself() {
        final Set<String> seen = new HashSet<>();
        BroadcastReceiver downloads = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is stored as its action and book id, with " progress" added when
                // the progress extra is above zero, for example "action_download_update_progress
                // 103 progress". The set ignores repeats.
                int progress = intent.getIntExtra("key_download_progress", 0);
                seen.add(intent.getAction() + " " + intent.getIntExtra("key_download_id", -1)
                        + (progress > 0 ? " progress" : ""));
            }
        };
        IntentFilter filter = new IntentFilter("action_download_start");
        filter.addAction("action_download_update_progress");
        // Registered before the activity starts, so the check below can show that opening the page
        // alone sends no download broadcast.
        BroadcastTool.registerLocalReceiver(downloads, filter);

        // On mobile data the app would first ask whether to download at all.
        onWifi();
        // Page 1 has a single channel, and nothing is downloaded before the purchase.
        BookSetActivity a = startBookSet(1);
        assertEquals(1, adapter(a).getRealCount());
        assertTrue(seen.toString(), seen.isEmpty());

        // The single book's series bought elsewhere: the next refresh downloads its books.
        server.addPurchase(guestId(), SERIES, 202);
        pullToRefresh(a);
        // The test passes only when an update for book 103 with progress above zero arrives and a
        // start broadcast for 103 was also seen.
        waitUntil("the first book's download to progress " + seen,
                () -> seen.contains("action_download_update_progress 103 progress"));
        assertTrue(seen.toString(), seen.contains("action_download_start 103"));
        BroadcastTool.unregisterLocalReceiver(downloads);
    }

    // ---------------------------------------------------------------------------------------

    /** The payment dialog is open for the item at the price. */
    private static void assertPayment(Activity a, int id, int type, String price) {
        // The pay dialog is found by its tag on the activity's fragment manager, and its arguments
        // carry the item id, the type and the price as a string.
        Fragment pay = a.getFragmentManager().findFragmentByTag("frag_tag_pay");
        assertNotNull(pay);
        assertEquals(id, pay.getArguments().getInt("id"));
        assertEquals(type, pay.getArguments().getInt("type"));
        assertEquals(price, pay.getArguments().getString("price"));
    }

    /** The banner page (already laid out beside the current one) that shows the series. */
    private static View seriesPage(ViewPager pager, int seriesId) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            Object series = page.findViewById(R.id.iv_big_banner).getTag(R.id.book_set_goods_obj);
            // A page matches only if its banner image is tagged with a Series of that id. Only
            // pages the pager has laid out are its children, so the series must sit beside the
            // current page.
            if (series instanceof Series && ((Series) series).id == seriesId) {
                return page;
            }
        }
        throw new AssertionError("no banner page of series " + seriesId);
    }

    private static void networkDown() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the shadow reports no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of TYPE_WIFI, which the comment above the call to this helper relies
        // on so the app downloads without asking.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static int freeType(View button) {
        // A button without this tag gives null, and unboxing it to int throws, which fails the
        // test.
        return (Integer) button.getTag(R.id.book_set_action_free_type);
    }

    /** The big cover's action button of the book, on the first row. */
    private static View coverButton(Activity a, int bookId) {
        return tagged(row(a, 0), R.id.btn_big_cover_action, bookId);
    }

    private static View coverImage(Activity a, int bookId) {
        return tagged(row(a, 0), R.id.iv_big_cover, bookId);
    }

    /** The view with the id under root that carries the book as its tile's book. */
    private static View tagged(View root, int id, int bookId) {
        // Depth-first search: a view matches only if it has the id and its tag is a Book with the
        // id. Otherwise its children are searched in order, the first match wins, and null means
        // no match anywhere.
        if (root.getId() == id) {
            Object book = root.getTag(R.id.book_set_goods_obj);
            if (book instanceof Book && ((Book) book).id == bookId) {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = tagged(g.getChildAt(i), id, bookId);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The view with the id in the list item whose name is the book's name. */
    private static View inItemNamed(View root, String name, int id) {
        // A big-image item is found by its root id, and its name view alone decides. An item with
        // a different name returns null at once, without its children being searched.
        if (root.getId() == R.id.root_big_img) {
            TextView tv = (TextView) root.findViewById(R.id.tv_big_img_name);
            return name.contentEquals(tv.getText()) ? root.findViewById(id) : null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = inItemNamed(g.getChildAt(i), name, id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
