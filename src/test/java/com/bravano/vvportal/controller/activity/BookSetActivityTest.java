/*
 * Checks the book-set activity's own controls through its view tree and fragment manager. The
 * title-bar menu swaps which of two tagged pages is visible and updates curFakePage. In a package
 * set, the list's first row flips between a cover holder and a contents holder, while PrefsWorker
 * records which of the two is shown. Each test starts a fresh activity with startBookSet and
 * asserts right after each tap, with no extra waiting.
 */
package com.bravano.vvportal.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.fragment.bookset.BookSetTestBase;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageContentHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageCoverHolder;
import com.bravano.vvportal.worker.PrefsWorker;

import org.junit.Test;

/** The book-set screen's own controls: its menu and a package's cover/contents switch. */
public class BookSetActivityTest extends BookSetTestBase {

    /**
     * The test keeps the two Fragment objects across both switches, so it passes only if the menu
     * hides and shows these same instances rather than replacing them.
     */
    @Test
    public void menuSwitchesBetweenHomeAndPersonalPage() {
        BookSetActivity a = startBookSet(2);
        Fragment home = a.getFragmentManager().findFragmentByTag("frag_book_set_primary_page");
        Fragment personal = a.getFragmentManager().findFragmentByTag("frag_personal_page");
        assertTrue(home.isVisible());
        assertTrue(personal.isHidden());

        choose(a, R.id.btn_book_set_menu_personal);
        assertTrue(home.isHidden());
        assertTrue(personal.isVisible());
        // curFakePage tracks the chosen page: 1 while the personal page shows, and 0 again once
        // the primary page is chosen.
        assertEquals(1, a.curFakePage);

        choose(a, R.id.btn_book_set_menu_primary);
        assertTrue(home.isVisible());
        assertTrue(personal.isHidden());
        assertEquals(0, a.curFakePage);
    }

    @Test
    public void packageSwitchesBetweenCoverAndContentsAndKeepsThePage() {
        // With 4 the title bar shows the package switch; with 2, as in the other tests, it is
        // GONE.
        BookSetActivity a = startBookSet(4);
        View switchBtn = a.findViewById(R.id.btn_book_package_switch);
        assertEquals(View.VISIBLE, switchBtn.getVisibility());
        // Cover mode: position 0 is bound as a cover holder and no title from the series is on
        // screen yet.
        assertTrue(list(a).findViewHolderForAdapterPosition(0) instanceof BookPackageCoverHolder);
        assertFalse(visibleText(list(a)).contains("Stars Over the Valley"));

        // A tap on the cover opens the contents: the series' books by name.
        tap(row(a, 0).findViewById(R.id.iv_book_package_cover));
        assertTrue(list(a).findViewHolderForAdapterPosition(0) instanceof BookPackageContentHolder);
        String contents = visibleText(row(a, 0));
        assertTrue(contents, contents.contains("Stars Over the Valley") && contents.contains("A Year of Birds"));
        // The mode is stored through PrefsWorker: 1 for contents, and 0 again after switching back
        // to the cover.
        assertEquals(1, PrefsWorker.getPackagePage());

        // The title bar's switch goes back to the cover.
        tap(switchBtn);
        assertTrue(list(a).findViewHolderForAdapterPosition(0) instanceof BookPackageCoverHolder);
        assertEquals(0, PrefsWorker.getPackagePage());
    }

    @Test
    public void packageSwitchIsHiddenOutsidePackageApps() {
        BookSetActivity a = startBookSet(2);
        // GONE rather than INVISIBLE, so the hidden switch takes no room in the title bar.
        assertEquals(View.GONE, a.findViewById(R.id.btn_book_package_switch).getVisibility());
    }

    /** Opens the menu from the title bar and taps one of its entries. */
    private static void choose(BookSetActivity a, int entry) {
        // The menu is a fragment tagged frag_menu that is added only while open, so it is looked
        // up fresh after the title-bar tap.
        tap(a.findViewById(R.id.btn_book_set_menu));
        Fragment menu = a.getFragmentManager().findFragmentByTag("frag_menu");
        assertTrue(menu.isAdded());
        tap(menu.getView().findViewById(entry));
        // Either state passes: a removal transaction still pending, or one already executed.
        assertTrue(menu.isRemoving() || !menu.isAdded());
    }
}
