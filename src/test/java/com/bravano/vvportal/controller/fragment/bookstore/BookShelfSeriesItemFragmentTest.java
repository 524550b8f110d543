package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;

import org.junit.Test;

/**
 * The books of a series on the shelf, in the series dialog. The
 * series goes on the shelf through the shelf's own data (DatabaseWorker.addCollAsync, as the
 * series detail and the purchase list do).
 */
public class BookShelfSeriesItemFragmentTest extends ShelfTestBase {

    /** Puts the series on the shelf, opens the shelf, taps the series and returns the dialog's list. */
    private static RecyclerView openSeries(Activity home, int seriesId, String seriesName, final String... books) {
        DatabaseWorker.addCollAsync(MyApplication.instance.member.id, seriesId, 2, 12, "bookportal", "s" + seriesId);
        RecyclerView shelf = openShelf(home, seriesName);
        tap(shelfCell(shelf, seriesName));
        waitUntil("the series dialog", () -> seriesDialog(home) != null && seriesList(home) != null);
        final RecyclerView rv = seriesList(home);
        waitUntil("the series' books", () -> {
            for (String b : books) {
                if (shelfCell(rv, b) == null) {
                    return false;
                }
            }
            return true;
        });
        return rv;
    }

    /**
     * The dialog's list as shown now: the dialog builds its pages again when the shelf's items are
     * updated from the server.
     */
    private static RecyclerView seriesList(Activity home) {
        return (RecyclerView) seriesDialog(home).getDialog().findViewById(R.id.rv_book_shelf_series);
    }

    /** A book of the series downloads inside the dialog, and a tap opens it. */
    @Test
    public void aBookOfTheSeriesDownloadsAndOpensInTheDialog() throws Exception {
        useWifi();
        Activity home = startApp();
        openSeries(home, 201, "Harbour and Road", "The Quiet Harbour", "Walking the Old Road");

        longPressAndTapBottom(shelfCell(seriesList(home), "The Quiet Harbour"));
        waitUntil("the download", () -> downloaded(shelfCell(seriesList(home), "The Quiet Harbour")));
        assertTrue(FileTool.getJpgFilePathHD(101, 4).isFile());

        tap(shelfCell(seriesList(home), "The Quiet Harbour"));

        waitUntil("the dialog closed", () -> seriesDialog(home) == null);
        Intent open = shadowOf(MyApplication.instance).getNextStartedActivity();
        assertEquals(ViewerLoadingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra(ViewerLoadingActivity.KEY_BOOK_ID, -1));
    }

    /** A book free for members asks a guest to log in, and the dialog makes way for the login. */
    @Test
    public void aMembersBookInTheSeriesAsksAGuestToLogIn() {
        Activity home = startApp();
        RecyclerView rv = openSeries(home, 201, "Harbour and Road", "Walking the Old Road");

        TextView bottom = longPress(shelfCell(rv, "Walking the Old Road"));
        assertEquals(home.getString(R.string.bs_btn_login), bottom.getText().toString());
        tap(shelfCell(rv, "Walking the Old Road").findViewById(R.id.bs_bottom_bg));

        waitUntil("the login dialog", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.LOGIN_DIALOG) != null);
        assertNull(seriesDialog(home));
    }

    /** A paid book of an unbought series offers its purchase at the book's price. */
    @Test
    public void aPaidBookInTheSeriesOffersItsPurchase() {
        Activity home = startApp();
        RecyclerView rv = openSeries(home, 202, "Nature Notes", "A Year of Birds");

        TextView bottom = longPress(shelfCell(rv, "A Year of Birds"));
        assertEquals(home.getString(R.string.bs_btn_buy), bottom.getText().toString());
        tap(shelfCell(rv, "A Year of Birds").findViewById(R.id.bs_bottom_bg));

        waitUntil("the pay dialog", () -> home.getFragmentManager().findFragmentByTag(FragmentTag.PAY) != null);
        final View pay = ((DialogFragment) home.getFragmentManager().findFragmentByTag(FragmentTag.PAY)).getDialog().getWindow().getDecorView();
        waitUntil("the book's price", () -> ((TextView) pay.findViewById(R.id.tv_pay_item_name)).getText().length() > 0);
        assertEquals("A Year of Birds", ((TextView) pay.findViewById(R.id.tv_pay_item_name)).getText().toString());
        assertTrue(((TextView) pay.findViewById(R.id.tv_pay_item_price)).getText().toString().contains("4.5"));
        assertNull(seriesDialog(home));
    }
}
