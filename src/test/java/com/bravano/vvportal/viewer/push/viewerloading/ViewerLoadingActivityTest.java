/*
 * Robolectric tests of opening a book from its detail view with the free-read button. In one test
 * the reader opens on page one, showing the title, the page counter and a page picture with
 * printed text. In the other, on mobile data, the loading screen first shows a question dialog,
 * and declining it closes the screen without starting any activity. Taps, launches and polling
 * waits come from the inherited helpers.
 */
package com.bravano.vvportal.viewer.push.viewerloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.ReaderTestBase;
import com.bravano.vvportal.viewer.push.turning.BookActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Opening a book: the loading screen downloads it and starts the reader. */
public class ViewerLoadingActivityTest extends ReaderTestBase {

    @Test
    public void readingAFreeBookDownloadsItAndShowsItsFirstPage() {
        View detail = openDetail(startApp(), "The Quiet Harbour");
        BookActivity book = tapAndRead(detail, R.id.btn_book_detail_free);

        // The reader must open on the first page, not on a saved or later one.
        assertEquals(1, leftPageNo());
        assertEquals("The Quiet Harbour", ((TextView) book.findViewById(R.id.bookName)).getText().toString());
        assertEquals("1/4", ((TextView) book.findViewById(R.id.pageNumber)).getText().toString());
        // the page picture carries the page's printed text
        assertTrue(inkPixels(pageBitmap(book)) > 100);
    }

    @Test
    public void onMobileDataTheLoadingScreenAsksFirstAndDecliningOpensNothing() {
        View detail = openDetail(startApp(), "The Quiet Harbour");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is made a connected mobile one, not Wi-Fi, so the loading screen asks
        // before downloading.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Application app = RuntimeEnvironment.getApplication();
        // Activities already started are drained so that the next one read is the one started by
        // the tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the button starts counts
        }

        tap(detail.findViewById(R.id.btn_book_detail_free));
        Activity loading = launch(shadowOf(app).getNextStartedActivity());
        // The dialog appears later than the launch, so the test polls for its tag.
        waitUntil("the question", () -> loading.getFragmentManager().findFragmentByTag("frag_tag_not_wifi") != null);
        DialogFragment ask = (DialogFragment) loading.getFragmentManager().findFragmentByTag("frag_tag_not_wifi");
        tap(ask.getView().findViewById(R.id.alert_dialog_btn_neg));

        waitUntil("the loading screen to close", loading::isFinishing);
        // Nothing started means no reader was opened after the decline.
        assertNull(shadowOf(loading).getNextStartedActivity());
    }
}
