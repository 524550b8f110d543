package com.bravano.vvportal.viewer.push.turning.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.ReaderTestBase;
import com.bravano.vvportal.viewer.push.turning.BookActivity;

import org.junit.Test;

/** Trial reading of a book the user may not read whole (job 72): the wall stays in force. */
public class TrialReadingTest extends ReaderTestBase {

    @Test
    public void aGuestsTrialOfAPaidBookEndsAtItsLastFreePageWhichOffersToBuyIt() {
        BookActivity book = tapAndRead(openDetail(startApp(), "Stars Over the Valley"), R.id.btn_book_detail_shidu);
        assertEquals("1/2", ((TextView) book.findViewById(R.id.pageNumber)).getText().toString());
        assertEquals(View.GONE, currentPage(book).findViewById(R.id.rl_trial_view).getVisibility());

        swipeToPage(book, 2);
        View page = currentPage(book);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_trial_view).getVisibility());
        assertEquals("Buy this book to keep reading.",
                ((TextView) page.findViewById(R.id.tv_trial_view_message)).getText().toString());

        // there is no page past the wall
        swipe(book.findViewById(R.id.rl_viewer_gesture_view), 300, 60, 400);
        frames(book, 1000);
        assertEquals(2, leftPageNo());

        tap(page.findViewById(R.id.btn_trial_view_confirm));
        assertNotNull(book.getFragmentManager().findFragmentByTag("frag_tag_pay"));
    }

    @Test
    public void searchingATrialLeavesOutTheWallPage() {
        BookActivity book = tapAndRead(openDetail(startApp(), "Stars Over the Valley"), R.id.btn_book_detail_shidu);
        // "triangle" is on page 2, the wall
        View search = ViewerSearchFragmentTest.search(book, "triangle");
        waitUntil("the search to end", () -> "No results.".equals(ViewerSearchFragmentTest.label(search)));
    }
}
