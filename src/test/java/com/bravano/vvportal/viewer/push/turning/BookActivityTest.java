/*
 * Covers the reader screen itself, mostly through "The Quiet Harbour", which has four pages. Tests
 * swipe and double-tap on the gesture view and read the shared ViewerBookState singleton for zoom
 * and tool-bar state. They reach the bookmark, menu and share actions through the tool bar. They
 * also check that quitting, by the quit button or by two back presses, keeps the page and its
 * bookmark for the next opening from the same detail view. text reads a TextView's label by id.
 */
package com.bravano.vvportal.viewer.push.turning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.ReaderTestBase;

import org.junit.Test;

/** The reader's own screen: turning, zoom, bookmarks, menu, share and quitting. */
public class BookActivityTest extends ReaderTestBase {

    @Test
    public void swipingTurnsToTheNextPageAndDoubleTapZoomsIn() {
        BookActivity book = tapAndRead(openDetail(startApp(), "The Quiet Harbour"), R.id.btn_book_detail_free);
        // Copying freezes page 1's pixels, so the comparison after the swipe is against page 1 and
        // not whatever the same bitmap object holds later.
        Bitmap first = pageBitmap(book).copy(Bitmap.Config.ARGB_8888, false);
        View gestures = book.findViewById(R.id.rl_viewer_gesture_view);

        swipeToPage(book, 2);
        assertEquals("2/4", text(book, R.id.pageNumber));
        // The new page must differ from page 1 and carry more than 100 ink pixels, so a blank or
        // unchanged render fails.
        assertFalse(first.sameAs(pageBitmap(book)));
        assertTrue(inkPixels(pageBitmap(book)) > 100);

        // below the page, in the margin: the page is not enlarged
        doubleTap(book, gestures, 180, 630);
        ViewerBookState state = ViewerBookState.getInstance();
        // A delta of 0 requires the scale to stay exactly 1.
        assertEquals(1, state.zoomScale, 0);

        // A double tap at y 300, on the page itself, enters zoom with a scale above 1.
        doubleTap(book, gestures, 180, 300);
        assertTrue(state.isZoomState);
        assertTrue(state.zoomScale > 1);
        // the zoomed part of the page is drawn again, sharp, over the enlarged picture
        waitUntil("the sharp zoomed page", () -> book.findViewById(R.id.iv_zoom_image).getVisibility() == View.VISIBLE);
    }

    /**
     * Two down-up pairs at the same point, 150 ms apart and each held 50 ms, make a double tap.
     * Frames then pass so the zoom can run.
     */
    private static void doubleTap(BookActivity book, View gestures, float x, float y) {
        long t = SystemClock.uptimeMillis();
        gestures.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        gestures.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        gestures.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        gestures.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        frames(book, 500);
    }

    @Test
    public void aBookmarkStaysOnItsPageWhenTheBookIsOpenedAgain() {
        View detail = openDetail(startApp(), "The Quiet Harbour");
        BookActivity book = tapAndRead(detail, R.id.btn_book_detail_free);
        swipeToPage(book, 2);

        tap(book.findViewById(R.id.btn_switch_tool));
        tap(book.findViewById(R.id.btn_footer_more));
        tap(book.findViewById(R.id.btn_footer_bookmark));
        // The left-page bookmark icon appears at once on the current page view.
        assertEquals(View.VISIBLE, currentPage(book).findViewById(R.id.ic_left_bookmark).getVisibility());
        tap(book.findViewById(R.id.btn_quit));
        assertTrue(book.isFinishing());

        // Reading again from the same detail view must reopen at page 2 with the icon still shown,
        // so both the bookmark and the last page were kept after quitting.
        BookActivity again = tapAndRead(detail, R.id.btn_book_detail_free);
        assertEquals(2, leftPageNo());
        assertEquals(View.VISIBLE, currentPage(again).findViewById(R.id.ic_left_bookmark).getVisibility());
    }

    @Test
    public void theMenuShowsThePagesAndItsContentsTurnToAChapter() {
        BookActivity book = tapAndRead(openDetail(startApp(), "The Quiet Harbour"), R.id.btn_book_detail_free);
        tap(book.findViewById(R.id.btn_switch_tool));
        tap(book.findViewById(R.id.btn_footer_menu));
        // The menu is a DialogFragment looked up by its tag, and its view is used for both the
        // thumbnail and the contents tabs.
        DialogFragment menu = (DialogFragment) book.getFragmentManager().findFragmentByTag("tag_frag_viewer_menu");
        assertNotNull(menu);
        final View menuView = menu.getView();

        tap(menuView.findViewById(R.id.btn_menu_thumbnail));
        // Thumbnails count as loaded only once the image is a bitmap with more than 10 ink pixels.
        waitUntil("the page thumbnails", () -> {
            ImageView thumb = (ImageView) menuView.findViewById(R.id.iv_viewer_thumbnail);
            return thumb != null && thumb.getDrawable() instanceof BitmapDrawable
                    && inkPixels(((BitmapDrawable) thumb.getDrawable()).getBitmap()) > 10;
        });

        tap(menuView.findViewById(R.id.btn_menu_menu));
        waitUntil("the contents", () -> findText(menuView, "Chapter 3. A letter from the city.") != null);
        View chapter = findText(menuView, "Chapter 3. A letter from the city.");
        // The matched text view may not take clicks itself, so the loop climbs parents to the
        // first clickable view and taps that.
        while (!chapter.isClickable()) {
            chapter = (View) chapter.getParent();
        }
        tap(chapter);
        waitUntil("page 3", () -> leftPageNo() == 3);
        // Choosing a chapter also closes the menu.
        assertFalse(menu.isAdded());
        assertEquals("3/4", text(book, R.id.pageNumber));
    }

    @Test
    public void sharingFromTheReaderOffersTheBookToShare() {
        BookActivity book = tapAndRead(openDetail(startApp(), "The Quiet Harbour"), R.id.btn_book_detail_free);
        tap(book.findViewById(R.id.btn_switch_tool));
        tap(book.findViewById(R.id.btn_footer_more));
        tap(book.findViewById(R.id.btn_footer_share));
        // The share dialog is found by tag and must be showing, with its share button present in
        // its view.
        DialogFragment share = (DialogFragment) book.getFragmentManager().findFragmentByTag("vvp_share");
        assertNotNull(share);
        assertTrue(share.getDialog().isShowing());
        assertNotNull(share.getView().findViewById(R.id.btn_share_weixin_friend));
    }

    @Test
    public void backClosesTheToolBarThenQuitsAndTheBookReopensAtThePageLeft() {
        View detail = openDetail(startApp(), "The Quiet Harbour");
        BookActivity book = tapAndRead(detail, R.id.btn_book_detail_free);
        swipeToPage(book, 2);
        swipeToPage(book, 3);
        // Time passes after the second swipe so the turn to page 3 has settled before the tool bar
        // is opened.
        frames(book, 1000);

        tap(book.findViewById(R.id.btn_switch_tool));
        // The first back press only hides the tool bar and leaves the reader open. The second
        // finishes the reader and clears the application's inViewer flag.
        book.onBackPressed();
        idle(500);
        assertFalse(book.isFinishing());
        assertFalse(ViewerBookState.getInstance().toolBarVisible);
        book.onBackPressed();
        idle(500);
        assertTrue(book.isFinishing());
        assertFalse(MyApplication.instance.inViewer);

        // Reopening from the same detail view lands on page 3, where the reader was left.
        BookActivity again = tapAndRead(detail, R.id.btn_book_detail_free);
        assertEquals(3, leftPageNo());
        assertEquals("3/4", text(again, R.id.pageNumber));
    }

    private static String text(BookActivity book, int id) {
        return ((TextView) book.findViewById(id)).getText().toString();
    }
}
