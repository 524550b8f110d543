/*
 * Runs in-book search through the reader's search fragment. search opens the bar from the tool
 * bar, types a word and sends Enter down and up, and label reads the result-count text that the
 * tests wait on. A word in the book lists one result with its text and chapter. Choosing it turns
 * to that page and shows a search-mark image whose non-transparent pixels are counted. A missing
 * word ends with "No results." and an empty list. Both helpers are package-visible so that
 * TrialReadingTest can reuse them.
 */
package com.bravano.vvportal.viewer.push.turning.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.ReaderTestBase;
import com.bravano.vvportal.viewer.push.turning.BookActivity;

import org.junit.Test;

/** Searching inside a book. */
public class ViewerSearchFragmentTest extends ReaderTestBase {

    @Test
    public void aWordIsFoundOnItsPageAndChoosingItTurnsThereWithTheWordMarked() {
        BookActivity book = tapAndRead(openDetail(startApp(), "The Quiet Harbour"), R.id.btn_book_detail_free);
        View search = search(book, "letter");
        waitUntil("the search to end", () -> "1 results".equals(label(search)));

        ListView results = (ListView) search.findViewById(R.id.search_list_view);
        // Letting frames pass lays out the list, so getChildAt(0) returns a row.
        frames(book, 100);
        View item = results.getChildAt(0);
        assertTrue(((TextView) item.findViewById(R.id.tv_viewer_search_content)).getText().toString().contains("letter"));
        assertTrue(((TextView) item.findViewById(R.id.tv_viewer_search_chapter)).getText().toString().startsWith("Chapter 3"));
        // performItemClick is called directly with the first row, position 0 and that row's id, as
        // a tap on the first result would.
        results.performItemClick(item, 0, results.getItemIdAtPosition(0));

        waitUntil("page 3 with the word marked", () -> leftPageNo() == 3
                && book.findViewById(R.id.iv_search_left).getVisibility() == View.VISIBLE);
        // After the mark view becomes visible, more time passes so its bitmap is drawn before
        // pixels are counted.
        frames(book, 600);
        Bitmap marks = ((BitmapDrawable) ((ImageView) book.findViewById(R.id.iv_search_left)).getDrawable()).getBitmap();
        assertTrue(countPainted(marks) > 0);
        // Choosing a result hides the search fragment but does not remove it, so it is still found
        // by its tag.
        assertTrue(book.getFragmentManager().findFragmentByTag("tag_frag_viewer_search").isHidden());
    }

    @Test
    public void aWordThatIsNotInTheBookFindsNothing() {
        BookActivity book = tapAndRead(openDetail(startApp(), "The Quiet Harbour"), R.id.btn_book_detail_free);
        View search = search(book, "lighthouse");
        waitUntil("the search to end", () -> "No results.".equals(label(search)));
        assertEquals(0, ((ListView) search.findViewById(R.id.search_list_view)).getCount());
    }

    /** Opens the reader's search bar, types the word and presses the keyboard's Enter. */
    static View search(BookActivity book, String word) {
        tap(book.findViewById(R.id.btn_switch_tool));
        tap(book.findViewById(R.id.btn_search));
        View search = book.getFragmentManager().findFragmentByTag("tag_frag_viewer_search").getView();
        EditText field = (EditText) search.findViewById(R.id.search_text_field);
        field.setText(word);
        // Both the press and the release of Enter are sent to the field.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return search;
    }

    static String label(View search) {
        return ((TextView) search.findViewById(R.id.viewer_tv_search_count)).getText().toString();
    }

    private static int countPainted(Bitmap bmp) {
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                // An unsigned shift right by 24 leaves only the alpha byte, so any pixel that is
                // not fully transparent counts; for example, 0x80FF0000 gives 0x80.
                if ((bmp.getPixel(x, y) >>> 24) != 0) {
                    n++;
                }
            }
        }
        return n;
    }
}
