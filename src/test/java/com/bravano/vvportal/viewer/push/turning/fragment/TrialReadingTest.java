/*
 * Checks the trial-reading wall for a guest. For a paid book, the trial ends on page 2 of 2. There
 * a wall message offers buying, no swipe gets past it, and confirming opens the pay fragment. For
 * a members' book, confirming the wall on page 3 opens a login dialog, and logging in removes the
 * wall. Searching a trial returns nothing found only on the wall page.
 */
package com.bravano.vvportal.viewer.push.turning.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.ReaderTestBase;
import com.bravano.vvportal.viewer.push.turning.BookActivity;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

/**
 * Trial reading of a book the user may not read whole: the wall stays in force until the
 * user logs in or buys. Conscrypt is off: the login goes over https to the stand-in server (see
 * LoginSteps).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TrialReadingTest extends ReaderTestBase {

    @Test
    public void aGuestsTrialOfAPaidBookEndsAtItsLastFreePageWhichOffersToBuyIt() {
        BookActivity book = tapAndRead(openDetail(startApp(), "Stars Over the Valley"), R.id.btn_book_detail_shidu);
        assertEquals("1/2", ((TextView) book.findViewById(R.id.pageNumber)).getText().toString());
        // Page 1 is free, so its trial view is gone, and "1/2" shows the trial counts two pages.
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
    public void aGuestsTrialOfABookForMembersEndsAtAWallThatOffersToLogInAndLiftsOnLogin() {
        BookActivity book = tapAndRead(openDetail(startApp(), "Walking the Old Road"), R.id.btn_book_detail_shidu);
        swipeToPage(book, 2);
        swipeToPage(book, 3);
        View page = currentPage(book);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_trial_view).getVisibility());

        tap(page.findViewById(R.id.btn_trial_view_confirm));
        // The login dialog is found by its tag, and its view is filled with a phone number and
        // password.
        logInHere(book.getFragmentManager().findFragmentByTag("frag_tag_login_dialog").getView(), "13800000001", "123456");

        // The check is repeated until the wall view on the shown page becomes GONE, since the
        // login finishes after the tap.
        waitUntil("the wall to go", () -> currentPage(book).findViewById(R.id.rl_trial_view).getVisibility() == View.GONE);
    }

    @Test
    public void searchingATrialLeavesOutTheWallPage() {
        BookActivity book = tapAndRead(openDetail(startApp(), "Stars Over the Valley"), R.id.btn_book_detail_shidu);
        // "triangle" is on page 2, the wall
        View search = ViewerSearchFragmentTest.search(book, "triangle");
        // "No results." shows that a word found only on the wall page is not returned.
        waitUntil("the search to end", () -> "No results.".equals(ViewerSearchFragmentTest.label(search)));
    }
}
