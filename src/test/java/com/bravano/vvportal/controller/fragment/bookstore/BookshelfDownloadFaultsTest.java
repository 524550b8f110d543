package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules and failures under the shelf's downloads: trial pages, lost files, pulled books, no network. */
public class BookshelfDownloadFaultsTest extends ShelfTestBase {

    private static String bottomText(RecyclerView rv, String name) {
        return ((TextView) shelfCell(rv, name).findViewById(R.id.tv_bs_bottom_btn)).getText().toString();
    }

    /** The texts of the TextViews under v, shown or not (a toast's view is in no window). */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** A paid book not bought opens for trial reading, and only its free pages are fetched. */
    @Test
    public void anUnboughtBookFetchesOnlyItsTrialPages() throws Exception {
        useWifi();
        Activity home = startApp();
        addToShelfFromDetail(home, "Stars Over the Valley");
        RecyclerView rv = openShelf(home, "Stars Over the Valley");

        tap(shelfCell(rv, "Stars Over the Valley"));
        final Activity loading = launch(shadowOf(MyApplication.instance).getNextStartedActivity());
        waitUntil("the reader", () -> shadowOf(loading).peekNextStartedActivity() != null);
        waitUntil("the download's end", () -> DownloadManager.getInstance().getThreadDownloadInfo() == null);

        assertEquals(2, ViewerBookState.getInstance().pageCounts);
        assertTrue(FileTool.getJpgFilePathHD(103, 2).isFile());
        assertFalse(FileTool.getJpgFilePathHD(103, 3).exists());
        // one page body fetched from the big PDF: page 2 (page 1 came in the first zip)
        assertEquals(1, requestsFor("b103", "b103.pdf"));
    }

    /**
     * A file the server has lost stops the download with an error; what came stays, and the next
     * tap, once the file is back, fetches only the rest.
     */
    @Test
    public void aLostFileStopsTheDownloadAndATapResumesIt() throws Exception {
        useWifi();
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        final RecyclerView rv = openShelf(home, "The Quiet Harbour");
        server.setBookFileMissing("b101.pdf", true);
        // files take a while, as over a network, so the error comes after the shelf's own refresh
        server.setBookFileDelay(300);
        try {
            longPressAndTapBottom(shelfCell(rv, "The Quiet Harbour"));

            final String download = home.getString(R.string.bs_btn_download);
            waitUntil("the error", () -> home.getString(R.string.error_text_net_error).equals(ShadowToast.getTextOfLatestToast())
                    && download.equals(bottomText(rv, "The Quiet Harbour")));
            assertTrue(FileTool.getJpgFilePathHD(101, 1).isFile());
            assertFalse(FileTool.getJpgFilePathHD(101, 2).exists());
        } finally {
            server.setBookFileMissing("b101.pdf", false);
        }

        longPressAndTapBottom(shelfCell(rv, "The Quiet Harbour"));
        waitUntil("the download", () -> downloaded(shelfCell(rv, "The Quiet Harbour")));
        assertTrue(FileTool.getJpgFilePathHD(101, 4).isFile());
        assertEquals(1, requestsFor("b101", "b101_first.zip"));
    }

    /** A book taken out of the store tells the user so, and nothing is fetched. */
    @Test
    public void aBookNoLongerInTheStoreIsNotFetched() {
        useWifi();
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        final RecyclerView rv = openShelf(home, "The Quiet Harbour");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> books = (List<Map<String, Object>>) server.data().get("books");
        Map<String, Object> pulled = books.remove(0);
        assertEquals(101, ((Number) pulled.get("id")).intValue());
        try {
            longPressAndTapBottom(shelfCell(rv, "The Quiet Harbour"));

            final String gone = home.getString(R.string.toast_book_invalid);
            waitUntil("the notice", () -> {
                for (Toast t : shadowOf(MyApplication.instance).getShownToasts()) {
                    if (t.getView() != null && texts(t.getView()).contains(gone)) {
                        return true;
                    }
                }
                return false;
            });
        } finally {
            books.add(0, pulled);
        }
        final String download = home.getString(R.string.bs_btn_download);
        waitUntil("the stop", () -> download.equals(bottomText(rv, "The Quiet Harbour")));
        assertEquals(0, requestsFor("b101", "b101_first.zip"));
    }

    /** Without a network the tap only says so. */
    @Test
    public void withoutANetworkNothingStarts() {
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        RecyclerView rv = openShelf(home, "The Quiet Harbour");
        ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        longPressAndTapBottom(shelfCell(rv, "The Quiet Harbour"));

        assertEquals(home.getString(R.string.error_text_net_error), ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.bs_btn_download), bottomText(rv, "The Quiet Harbour"));
        assertNotNull(shelfCell(rv, "The Quiet Harbour"));
        assertEquals(0, requestsFor("b101", "b101_first.zip"));
    }
}
