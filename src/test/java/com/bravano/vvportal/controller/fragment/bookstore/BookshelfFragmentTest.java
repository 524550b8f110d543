package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.FileTool;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The store's bookshelf: jobs 33 to 37 and 6 (shared/notes/jobs.md C6 and B). */
public class BookshelfFragmentTest extends ShelfTestBase {

    /** Job 35: a free book of 4 pages downloads from the shelf; its files lie where FileTool says. */
    @Test
    public void downloadFromTheShelfPutsTheBookWhereFileToolSays() throws Exception {
        useWifi();
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        final RecyclerView rv = openShelf(home, "The Quiet Harbour");

        longPressAndTapBottom(shelfCell(rv, "The Quiet Harbour"));

        waitUntil("the download", () -> downloaded(shelfCell(rv, "The Quiet Harbour")));
        for (int page = 1; page <= 4; page++) {
            for (File f : pageFiles(101, "b101", page)) {
                assertTrue(f + " of page " + page, f.isFile() && f.length() > 0);
            }
        }
        assertTrue(FileTool.getLocalFileByUrl(101, bookUrl("b101", "b101_font.zip")).isDirectory());
        assertTrue(FileTool.getLocalFileByUrl(101, bookUrl("b101", "b101_audio1.wav")).isFile());
        // downloaded: a long press offers no download any more
        shelfCell(rv, "The Quiet Harbour").performLongClick();
        assertFalse(shelfCell(rv, "The Quiet Harbour").findViewById(R.id.bs_bottom_bg).isShown());
    }

    /** Job 36: a long press and the delete button take the book off the shelf, for good. */
    @Test
    public void deleteByLongPressTakesTheBookOffTheShelf() {
        Activity home = startApp();
        addToShelfFromDetail(home, "The Quiet Harbour");
        final RecyclerView rv = openShelf(home, "The Quiet Harbour");
        View cell = shelfCell(rv, "The Quiet Harbour");

        longPress(cell);
        tap(cell.findViewById(R.id.btn_bs_delete));

        waitUntil("the book gone", () -> shelfCell(rv, "The Quiet Harbour") == null);
        assertEquals(home.getString(R.string.del_coll_success), ShadowToast.getTextOfLatestToast());
        // the shelf read again from its database does not bring it back
        tap(root(home).findViewById(R.id.btn_recommend));
        tap(root(home).findViewById(R.id.btn_bookshelf));
        waitUntil("the shelf again", () -> true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(shelfCell(rv, "The Quiet Harbour"));
    }
}
