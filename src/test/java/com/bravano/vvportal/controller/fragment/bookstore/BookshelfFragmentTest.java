/*
 * Drives the store's bookshelf through its cells. A book reaches the shelf from its detail, or a
 * series is added with DatabaseWorker.addCollAsync. Long-pressing a cell reveals a bottom button
 * whose label (Download, Downloading, log in or buy) sets what a tap does: start or pause a
 * download, open the login dialog, or open the pay dialog. Results are checked on disk through
 * FileTool, through the server's request counts, and through dialogs found by fragment tag. Tests
 * that need a network call useWifi or useMobileData before startApp. Some tests change server
 * settings such as file delay or series contents partway through, and restore them in finally
 * blocks.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The store's bookshelf. */
public class BookshelfFragmentTest extends ShelfTestBase {

    /** A free book of 4 pages downloads from the shelf; its files lie where FileTool says. */
    @Test
    public void downloadFromTheShelfPutsTheBookWhereFileToolSays() throws Exception {
        // Wi-Fi is set before the app starts. Over mobile data the download would first wait for
        // the question in overMobileDataTheDownloadAsksFirst.
        useWifi();
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        final RecyclerView rv = openShelf(home, "The Quiet Harbour");

        // The long press reveals the cell's bottom button, and the tap on it starts the download.
        longPressAndTapBottom(shelfCell(rv, "The Quiet Harbour"));

        waitUntil("the download", () -> downloaded(shelfCell(rv, "The Quiet Harbour")));
        for (int page = 1; page <= 4; page++) {
            // Each of the 4 pages of book 101 has several files. Every one must exist and be
            // non-empty.
            for (File f : pageFiles(101, "b101", page)) {
                assertTrue(f + " of page " + page, f.isFile() && f.length() > 0);
            }
        }
        // The font archive ends up as a directory, while the audio file stays a single file.
        assertTrue(FileTool.getLocalFileByUrl(101, bookUrl("b101", "b101_font.zip")).isDirectory());
        assertTrue(FileTool.getLocalFileByUrl(101, bookUrl("b101", "b101_audio1.wav")).isFile());
        // downloaded: a long press offers no download any more
        shelfCell(rv, "The Quiet Harbour").performLongClick();
        // Once downloaded, the cell's bottom button stays hidden after a long press.
        assertFalse(shelfCell(rv, "The Quiet Harbour").findViewById(R.id.bs_bottom_bg).isShown());
    }

    /** A long press and the delete button take the book off the shelf, for good. */
    @Test
    public void deleteByLongPressTakesTheBookOffTheShelf() {
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        final RecyclerView rv = openShelf(home, "The Quiet Harbour");
        View cell = shelfCell(rv, "The Quiet Harbour");

        longPress(cell);
        // The delete button is used after the long press, in the same cell view.
        tap(cell.findViewById(R.id.btn_bs_delete));

        waitUntil("the book gone", () -> shelfCell(rv, "The Quiet Harbour") == null);
        assertEquals(home.getString(R.string.del_coll_success), ShadowToast.getTextOfLatestToast());
        // the shelf read again from its database does not bring it back
        tap(root(home).findViewById(R.id.btn_recommend));
        tap(root(home).findViewById(R.id.btn_bookshelf));
        // Idling the main looper for 2 s runs the reload's posted work before the check. Without
        // it, the book could simply not have come back yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // rv is still the shelf's list, so a returned book would show up in it.
        assertNull(shelfCell(rv, "The Quiet Harbour"));
    }

    /**
     * Pause and resume: a pause stops the download with part of the book in; the next
     * tap fetches only the rest, and the book completes.
     */
    @Test
    public void pauseKeepsWhatCameAndResumeFetchesOnlyTheRest() throws Exception {
        useWifi();
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        final RecyclerView rv = openShelf(home, "The Quiet Harbour");
        // each book file comes 3 s late, so the pause is tapped while the rest is still on its way
        server.setBookFileDelay(3000);

        longPressAndTapBottom(shelfCell(rv, "The Quiet Harbour"));
        // Page 1 arrives before the delayed files, which gives the pause a point where part of the
        // book is already in.
        waitUntil("page 1", () -> FileTool.getJpgFilePathHD(101, 1).isFile());
        TextView bottom = longPress(shelfCell(rv, "The Quiet Harbour"));
        // The "downloading" label confirms the download is running. Tapping the same button pauses
        // it.
        assertEquals(home.getString(R.string.bs_btn_downloading), bottom.getText().toString());
        tap(shelfCell(rv, "The Quiet Harbour").findViewById(R.id.bs_bottom_bg));

        final String download = home.getString(R.string.bs_btn_download);
        // getText returns a CharSequence, so contentEquals compares it without converting.
        waitUntil("the pause", () -> download.contentEquals(
                ((TextView) shelfCell(rv, "The Quiet Harbour").findViewById(R.id.tv_bs_bottom_btn)).getText()));
        // Page 4 is missing, which shows the pause stopped the download before it finished.
        assertFalse(FileTool.getJpgFilePathHD(101, 4).exists());
        assertFalse(downloaded(shelfCell(rv, "The Quiet Harbour")));

        // The delay is removed so the resumed download finishes quickly.
        server.setBookFileDelay(0);
        longPressAndTapBottom(shelfCell(rv, "The Quiet Harbour"));
        waitUntil("the download", () -> downloaded(shelfCell(rv, "The Quiet Harbour")));
        for (int page = 1; page <= 4; page++) {
            assertTrue("page " + page, FileTool.getJpgFilePathHD(101, page).isFile());
        }
        // Across both runs, each archive was requested once. What came before the pause is not
        // fetched again.
        assertEquals(1, requestsFor("b101", "b101_first.zip"));
        assertEquals(1, requestsFor("b101", "b101_keya.zip"));
    }

    /** Over mobile data the download waits for the user's yes. */
    @Test
    public void overMobileDataTheDownloadAsksFirst() throws Exception {
        // On mobile data, a tap on Download asks the user before fetching anything.
        useMobileData();
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        final RecyclerView rv = openShelf(home, "The Quiet Harbour");

        longPressAndTapBottom(shelfCell(rv, "The Quiet Harbour"));

        waitUntil("the mobile data question", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.NOT_WIFI) != null);
        // No book file has been requested while the question is open.
        assertEquals(0, requestsFor("b101", "b101_first.zip"));
        DialogFragment ask = (DialogFragment) home.getFragmentManager().findFragmentByTag(FragmentTag.NOT_WIFI);
        // The positive button agrees, and the download then runs to the end.
        tap(ask.getDialog().findViewById(R.id.alert_dialog_btn_pos));
        waitUntil("the download", () -> downloaded(shelfCell(rv, "The Quiet Harbour")));
        assertTrue(FileTool.getJpgFilePathHD(101, 4).isFile());
    }

    /** A book free for members asks a guest to log in. */
    @Test
    public void aMembersBookAsksAGuestToLogIn() {
        Activity home = startApp();
        // For a members' book, a guest's bottom button reads the log-in label.
        tapBottomButtonOnTheShelf(home, "Walking the Old Road", R.string.bs_btn_login);

        waitUntil("the login dialog", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.LOGIN_DIALOG) != null);
        // The login dialog opens without any of the book being fetched.
        assertEquals(0, requestsFor("b102", "b102_first.zip"));
    }

    /** A paid book not bought yet offers the purchase, at its price. */
    @Test
    public void aPaidBookOffersThePurchase() {
        Activity home = startApp();
        tapBottomButtonOnTheShelf(home, "Stars Over the Valley", R.string.bs_btn_buy);

        waitUntil("the pay dialog", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.PAY) != null);
        Fragment pay = home.getFragmentManager().findFragmentByTag(FragmentTag.PAY);
        final View payView = ((DialogFragment) pay).getDialog().getWindow().getDecorView();
        // The pay dialog fills its item name after it opens, so this waits before reading the
        // price.
        waitUntil("the book's price", () -> ((TextView) payView.findViewById(R.id.tv_pay_item_name)).getText().length() > 0);
        assertEquals("Stars Over the Valley", ((TextView) payView.findViewById(R.id.tv_pay_item_name)).getText().toString());
        // "6.0" also matches the "6.00" shown in the shelf cell for this book.
        assertTrue(((TextView) payView.findViewById(R.id.tv_pay_item_price)).getText().toString().contains("6.0"));
    }

    /** Tapping a book opens the loading screen, which fetches it and opens the reader on it. */
    @Test
    public void tappingABookOpensItInTheReader() {
        useWifi();
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        RecyclerView rv = openShelf(home, "The Quiet Harbour");

        tap(shelfCell(rv, "The Quiet Harbour"));

        // The viewer is started from the application context, so the intent is queued on the
        // application's shadow.
        Intent open = shadowOf(MyApplication.instance).getNextStartedActivity();
        assertEquals(ViewerLoadingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra(ViewerLoadingActivity.KEY_BOOK_ID, -1));
        // launch runs the loading screen, which then starts the reader. peekNextStartedActivity
        // leaves that intent queued, so the next line can pop it.
        final Activity loading = launch(open);
        waitUntil("the reader", () -> shadowOf(loading).peekNextStartedActivity() != null);
        assertEquals(BookActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertEquals(101, ViewerBookState.getInstance().bookId);
        // The whole book of 4 pages is loaded, where an unbought paid book gets only its trial
        // pages.
        assertEquals(4, ViewerBookState.getInstance().pageCounts);
    }

    /** The shelf lists its books with their reading state or price, under the reading header. */
    @Test
    public void theShelfShowsItsBooksUnderTheReadingHeader() {
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        addToShelfFromDetail(home, "Stars Over the Valley");

        RecyclerView rv = openShelf(home, "The Quiet Harbour", "Stars Over the Valley");

        // The cell shows exactly the title and the not-read line. Other cell text, such as a
        // price, would break the equality.
        assertEquals("The Quiet Harbour\n" + home.getString(R.string.not_read) + "\n",
                visibleText(shelfCell(rv, "The Quiet Harbour")));
        assertTrue(visibleText(shelfCell(rv, "Stars Over the Valley")).contains("6.00"));
        // Nothing has been read yet, so the reading header shows its empty text.
        assertTrue(visibleText(rv).contains(home.getString(R.string.bookshelf_no_record)));
    }

    /** A book read shows in the header, and tapping it opens it again. */
    @Test
    public void aBookFromTheReadingHeaderOpensAgain() {
        useWifi();
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        final RecyclerView rv = openShelf(home, "The Quiet Harbour");
        tap(shelfCell(rv, "The Quiet Harbour"));
        final Activity loading = launch(shadowOf(MyApplication.instance).getNextStartedActivity());
        waitUntil("the reader", () -> shadowOf(loading).peekNextStartedActivity() != null);

        // back from the reader, the shelf shows what was read
        tap(root(home).findViewById(R.id.btn_recommend));
        tap(root(home).findViewById(R.id.btn_bookshelf));
        // The null check comes first because the header's view may not exist until the rebuild.
        waitUntil("the reading header", () -> rv.findViewById(R.id.iv_read_record1) != null
                && rv.findViewById(R.id.iv_read_record1).isShown());
        tap(rv.findViewById(R.id.iv_read_record1));

        Intent open = shadowOf(MyApplication.instance).getNextStartedActivity();
        assertEquals(ViewerLoadingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra(ViewerLoadingActivity.KEY_BOOK_ID, -1));
    }

    /** Opening the shelf fetches the purchases, so a book bought elsewhere turns from Buy to Download. */
    @Test
    public void aBookBoughtElsewhereBecomesDownloadable() {
        Activity home = startApp();
        addToShelfFromDetail(home, "Stars Over the Valley");
        RecyclerView rv = openShelf(home, "Stars Over the Valley");
        final TextView bottom = (TextView) shelfCell(rv, "Stars Over the Valley").findViewById(R.id.tv_bs_bottom_btn);
        assertEquals(home.getString(R.string.bs_btn_buy), bottom.getText().toString());

        // The purchase exists only on the server. The shelf learns of it when it is opened again.
        server.addPurchase(MyApplication.instance.member.id, 1, 103);
        tap(root(home).findViewById(R.id.btn_recommend));
        tap(root(home).findViewById(R.id.btn_bookshelf));

        final String download = home.getString(R.string.bs_btn_download);
        waitUntil("the bought book", () -> download.contentEquals(
                ((TextView) shelfCell(rv, "Stars Over the Valley").findViewById(R.id.tv_bs_bottom_btn)).getText()));
        // Once bought, the price field shows the not-read text instead of a price.
        assertEquals(home.getString(R.string.not_read),
                ((TextView) shelfCell(rv, "Stars Over the Valley").findViewById(R.id.tv_bs_book_price)).getText().toString());
    }

    /** A bought series downloads all its books from its shelf cell. */
    @Test
    public void aBoughtSeriesDownloadsAllItsBooks() throws Exception {
        useWifi();
        Activity home = startApp();
        // The series purchase (type 2, id 202) is set before the series is added through the
        // shelf's database.
        server.addPurchase(MyApplication.instance.member.id, 2, 202);
        DatabaseWorker.addCollAsync(MyApplication.instance.member.id, 202, 2, 12, "bookportal", "s202");
        final RecyclerView rv = openShelf(home, "Nature Notes");
        final String download = home.getString(R.string.bs_btn_download);
        waitUntil("the bought series", () -> download.contentEquals(
                ((TextView) shelfCell(rv, "Nature Notes").findViewById(R.id.tv_bs_bottom_btn)).getText()));

        longPressAndTapBottom(shelfCell(rv, "Nature Notes"));

        // the books come one after the other, the last queued first
        waitUntil("the first book", () -> FileTool.getJpgFilePathHD(104, 3).isFile());
        waitUntil("the series downloaded", () -> downloaded(shelfCell(rv, "Nature Notes")));
        // Book 103 has 4 pages and book 104 has 3. Both must be complete for the series to count
        // as downloaded.
        for (int page = 1; page <= 4; page++) {
            assertTrue("103 page " + page, FileTool.getJpgFilePathHD(103, page).isFile());
        }
        for (int page = 1; page <= 3; page++) {
            assertTrue("104 page " + page, FileTool.getJpgFilePathHD(104, page).isFile());
        }
    }

    /** Opening the shelf asks which books its series hold; a series that gained one shows the count. */
    @Test
    public void aSeriesThatGainedABookShowsTheCount() {
        Activity home = startApp();
        DatabaseWorker.addCollAsync(MyApplication.instance.member.id, 203, 2, 12, "bookportal", "s203");
        // The list is taken from the root before openShelf, so the series' first cell can be
        // awaited on its own.
        final RecyclerView rv = (RecyclerView) root(home).findViewById(R.id.rv_book_shelf);
        waitUntil("the series on the shelf", () -> shelfCell(rv, "For Young Readers") != null);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> series = (List<Map<String, Object>>) server.data().get("series");
        @SuppressWarnings("unchecked")
        List<Object> books = (List<Object>) series.get(2).get("books");
        // Compared with 105L because the list holds Long values; Arrays.asList(105) would hold an
        // Integer and not be equal. This also checks that index 2 is the series being edited.
        assertEquals(Arrays.asList(105L), books);
        // The server now lists one more book for the series than the shelf holds.
        books.add(101L);
        try {
            openShelf(home, "For Young Readers");

            waitUntil("the count", () -> shelfCell(rv, "For Young Readers").findViewById(R.id.tv_add_count).isShown());
            // Two books on the server against one known gives a count of 1.
            assertEquals("1", ((TextView) shelfCell(rv, "For Young Readers").findViewById(R.id.tv_add_count)).getText().toString());
        } finally {
            // Long.valueOf selects remove(Object). An int 101 would be taken as an index.
            books.remove(Long.valueOf(101));
        }
        tap(shelfCell(rv, "For Young Readers"));
        waitUntil("the series dialog", () -> seriesDialog(home) != null);
        // Opening the series dialog clears the count.
        assertFalse(shelfCell(rv, "For Young Readers").findViewById(R.id.tv_add_count).isShown());
    }

    /** A no to mobile data leaves the book stopped, with nothing fetched. */
    @Test
    public void aNoToMobileDataLeavesTheBookStopped() {
        useMobileData();
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        final RecyclerView rv = openShelf(home, "The Quiet Harbour");
        longPressAndTapBottom(shelfCell(rv, "The Quiet Harbour"));
        waitUntil("the mobile data question", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.NOT_WIFI) != null);

        DialogFragment ask = (DialogFragment) home.getFragmentManager().findFragmentByTag(FragmentTag.NOT_WIFI);
        // The negative button declines mobile data.
        tap(ask.getDialog().findViewById(R.id.alert_dialog_btn_neg));

        final String download = home.getString(R.string.bs_btn_download);
        waitUntil("the stop", () -> download.contentEquals(
                ((TextView) shelfCell(rv, "The Quiet Harbour").findViewById(R.id.tv_bs_bottom_btn)).getText()));
        // With the no, not even the first archive was requested.
        assertEquals(0, requestsFor("b101", "b101_first.zip"));
        // The app's mobileDownload flag stays false after the no.
        assertFalse(MyApplication.instance.mobileDownload);
    }

    /** Taking a downloaded book off the shelf also deletes its files. */
    @Test
    public void deletingADownloadedBookDeletesItsFiles() throws Exception {
        useWifi();
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        final RecyclerView rv = openShelf(home, "The Quiet Harbour");
        longPressAndTapBottom(shelfCell(rv, "The Quiet Harbour"));
        waitUntil("the download", () -> downloaded(shelfCell(rv, "The Quiet Harbour")));
        // The File is kept before the delete so its path can still be checked afterwards.
        final File page1 = FileTool.getJpgFilePathHD(101, 1);
        assertTrue(page1.isFile());

        final View cell = shelfCell(rv, "The Quiet Harbour");
        cell.performLongClick();
        // performLongClick is called directly here, so this waits for the delete button to be
        // shown before tapping it.
        waitUntil("the delete button", () -> cell.findViewById(R.id.btn_bs_delete).isShown());
        tap(cell.findViewById(R.id.btn_bs_delete));

        // The files are removed after the tap, not at once, so this waits for them to go.
        waitUntil("the files gone", () -> !page1.exists());
        assertNull(shelfCell(rv, "The Quiet Harbour"));
    }

    /** Puts the book on the shelf, long-presses it and taps its bottom button, which must read label. */
    private static void tapBottomButtonOnTheShelf(Activity home, String title, int label) {
        // Both callers pass a book that is not downloadable for a guest, so the label check
        // decides which dialog the tap should open.
        addToShelfFromDetail(home, title);
        RecyclerView rv = openShelf(home, title);
        TextView bottom = longPress(shelfCell(rv, title));
        assertEquals(home.getString(label), bottom.getText().toString());
        tap(shelfCell(rv, title).findViewById(R.id.bs_bottom_bg));
    }
}
