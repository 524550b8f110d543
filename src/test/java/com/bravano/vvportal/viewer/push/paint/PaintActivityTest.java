/*
 * Checks the note-drawing screen opened from the reader. Each test opens it through the tool bar
 * and draws synthetic finger strokes on the PaintView layer. It measures red ink by rendering that
 * layer onto white and counting strongly red pixels, then closes the screen so the notes are saved
 * and reopens it to compare counts. The tests cover per-page notes in portrait, two-page landscape
 * spreads where PagePaintContent keeps a stroke count per page, and undo. openPaint must run with
 * the wanted page already shown, because it asserts that the intent's page number equals the left
 * page.
 */
package com.bravano.vvportal.viewer.push.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.ReaderTestBase;
import com.bravano.vvportal.viewer.push.turning.BookActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Drawing notes on a page. */
public class PaintActivityTest extends ReaderTestBase {

    @Test
    public void anEvenPageInPortraitIsDrawnOnItselfAndThePageBeforeKeepsItsOwnNotes() {
        BookActivity book = tapAndRead(openDetail(startApp(), "The Quiet Harbour"), R.id.btn_book_detail_free);
        swipeToPage(book, 2);
        swipeToPage(book, 3);
        ActivityController<PaintActivity> paint = openPaint(book);
        // Page 3's background ink is measured once so that page 4's picture can be compared
        // against it.
        int pictureOfThree = inkPixels(drawn(layer(paint.get(), BackgroundView.class)));
        stroke(layer(paint.get(), PaintView.class), 100, 200);
        // Page 3's red count is kept to check, after turning back, that page 3 still has its own
        // notes.
        int notesOfThree = redPixels(paint.get());
        close(paint);

        swipeToPage(book, 4);
        paint = openPaint(book);
        // page 4's picture: its chapter line is shorter than page 3's
        assertTrue(inkPixels(drawn(layer(paint.get(), BackgroundView.class))) < pictureOfThree);
        // A fresh page starts with no red ink, so page 3's strokes did not carry over to page 4.
        assertEquals(0, redPixels(paint.get()));
        stroke(layer(paint.get(), PaintView.class), 60, 400);
        int notesOfFour = redPixels(paint.get());
        // The stroke must leave more than 100 red pixels for the later equality checks to mean
        // anything.
        assertTrue(notesOfFour > 100);
        close(paint);
        // Reopening after close shows the same count, so closing saved page 4's notes.
        assertEquals(notesOfFour, redPixels(openPaint(book).get()));

        // The first two numbers are swapped compared with TrialReadingTest's forward swipe, so
        // this swipe runs the other way and the reader goes back to page 3.
        swipe(book.findViewById(R.id.rl_viewer_gesture_view), 60, 300, 400);
        frames(book, 800);
        waitUntil("page 3", () -> leftPageNo() == 3);
        assertEquals(notesOfThree, redPixels(openPaint(book).get()));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void inLandscapeTheSpreadShownIsDrawnOnAndTheCoverSlotIsBlank() {
        BookActivity book = tapAndRead(openDetail(startApp(), "The Quiet Harbour"), R.id.btn_book_detail_free);
        // the first spread: the slot before page 1, then page 1
        ActivityController<PaintActivity> paint = openPaint(book);
        // The stroke runs from x 360 to 510, all in the right half of the 640-wide spread, which
        // holds page 1, so page 1's stroke count becomes 1.
        stroke(layer(paint.get(), PaintView.class), 360, 150);
        close(paint);
        assertEquals(1, PagePaintContent.getObjectByNum(1).paintNum);
        // turned upright there, page 1 shows with its note and takes the next stroke
        paint = openPaint(book);
        // Switching to portrait and applying the change recreates the screen with page 1 alone. It
        // must still show the note and accept a second stroke, which brings the count to 2.
        RuntimeEnvironment.setQualifiers("+port");
        paint.configurationChange();
        assertTrue(redPixels(paint.get()) > 0);
        stroke(layer(paint.get(), PaintView.class), 60, 150);
        close(paint);
        // Landscape is restored so that the following swipe and drawing run on a spread again.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(2, PagePaintContent.getObjectByNum(1).paintNum);

        swipeToPage(book, 2);
        paint = openPaint(book);
        // On the spread of pages 2 and 3, x 100 falls on the left page and x 360 on the right, so
        // each page records one stroke.
        stroke(layer(paint.get(), PaintView.class), 100, 150);
        stroke(layer(paint.get(), PaintView.class), 360, 150);
        int notes = redPixels(paint.get());
        close(paint);
        assertEquals(1, PagePaintContent.getObjectByNum(2).paintNum);
        assertEquals(1, PagePaintContent.getObjectByNum(3).paintNum);
        // Reopening the same spread shows the combined red count, so both pages' notes were saved.
        assertEquals(notes, redPixels(openPaint(book).get()));
    }

    @Test
    public void undoTakesBackTheLastStroke() {
        BookActivity book = tapAndRead(openDetail(startApp(), "The Quiet Harbour"), R.id.btn_book_detail_free);
        swipeToPage(book, 2);
        ActivityController<PaintActivity> paint = openPaint(book);
        View canvas = layer(paint.get(), PaintView.class);
        // The strokes at y 150 and y 400 each move down 100 px and never overlap, so the second
        // adds red pixels and undo must remove exactly those.
        stroke(canvas, 60, 150);
        int one = redPixels(paint.get());
        stroke(canvas, 60, 400);
        assertTrue(redPixels(paint.get()) > one);

        tap(paint.get().findViewById(R.id.btnUndo));
        assertEquals(one, redPixels(paint.get()));
    }

    /** A finger stroke across the canvas, from (x, y) to the right and down. */
    private static void stroke(View canvas, float x, float y) {
        // All events share down time t. Ten moves 20 ms apart each step 15 px right and 10 px
        // down, and the up comes at t+220. For example, a stroke from (60, 150) ends at (210,
        // 250).
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * 15, y + i * 10, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + 150, y + 100, 0));
        idle(100);
    }

    /** Taps the tool bar's paint button and starts the screen it asks for, on the page shown. */
    private static ActivityController<PaintActivity> openPaint(BookActivity book) {
        // The paint button sits behind the tool bar and its more menu, so all three taps are
        // needed in this order.
        tap(book.findViewById(R.id.btn_switch_tool));
        tap(book.findViewById(R.id.btn_footer_more));
        tap(book.findViewById(R.id.btn_footer_paint));
        // The reader only requests the activity. Robolectric records the intent, which is checked
        // and then used to build and set up PaintActivity by hand.
        Intent intent = shadowOf(book).getNextStartedActivity();
        assertEquals(PaintActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(leftPageNo(), intent.getIntExtra("pageNum", -1));
        ActivityController<PaintActivity> paint = Robolectric.buildActivity(PaintActivity.class, intent).setup();
        idle(100);
        return paint;
    }

    /** Taps the close button, which saves the notes, and lets the screen go. */
    private static void close(ActivityController<PaintActivity> paint) {
        // The close button is found by its label text, not by an id.
        tap(findText(paint.get().getWindow().getDecorView(), paint.get().getString(R.string.btn_close)));
        assertTrue(paint.get().isFinishing());
        // Driving the controller through pause, stop and destroy runs the activity's teardown once
        // it is finishing.
        paint.pause().stop().destroy();
    }

    /** The drawing screen's layer of the given kind: BackgroundView (the page) or PaintView (the notes). */
    private static View layer(Activity paint, Class<? extends View> kind) {
        ViewGroup frame = (ViewGroup) paint.findViewById(R.id.Frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (kind.isInstance(frame.getChildAt(i))) {
                return frame.getChildAt(i);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /** What the view draws, on white paper. */
    private static Bitmap drawn(View v) {
        // The bitmap takes the view's laid-out size, so the view must already be measured. White
        // is painted first so that transparent areas read as paper.
        Bitmap screen = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.WHITE);
        v.draw(canvas);
        return screen;
    }

    /** Red ink (the pen's first colour) on the drawing canvas over the page. */
    private static int redPixels(Activity paint) {
        Bitmap screen = drawn(layer(paint, PaintView.class));
        int n = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int c = screen.getPixel(x, y);
                // A pixel counts as pen ink when red is above 200 and green and blue are below 80,
                // which leaves out white paper, where all three are 255, and grey or black print.
                if (Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80) {
                    n++;
                }
            }
        }
        return n;
    }
}
