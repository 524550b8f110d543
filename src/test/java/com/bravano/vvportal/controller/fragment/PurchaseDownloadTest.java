package com.bravano.vvportal.controller.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.controller.fragment.bookstore.ShelfTestBase;
import com.bravano.vvportal.tools.FileTool;

import org.junit.Test;

/** Downloading a bought book from the purchase list in the personal centre. */
public class PurchaseDownloadTest extends ShelfTestBase {

    /** The bought book downloads whole, beyond its trial pages, and lands on the shelf. */
    @Test
    public void aBoughtBookDownloadsFromThePurchaseList() throws Exception {
        useWifi();
        Activity home = startApp();
        final View root = openPurchaseList(home, 1, 103, "Stars Over the Valley");
        final TextView download = (TextView) root.findViewById(R.id.btn_purchase_download);

        tap(download);

        final String downloaded = home.getString(R.string.downloaded);
        waitUntil("the download", () -> downloaded.contentEquals(
                ((TextView) root.findViewById(R.id.btn_purchase_download)).getText()));
        for (int page = 1; page <= 4; page++) {
            assertTrue("page " + page, FileTool.getJpgFilePathHD(103, page).isFile());
        }
        RecyclerView shelf = openShelf(home, "Stars Over the Valley");
        assertTrue(downloaded(shelfCell(shelf, "Stars Over the Valley")));
    }

    /** A bought series downloads all its books from the purchase list. */
    @Test
    public void aBoughtSeriesDownloadsFromThePurchaseList() throws Exception {
        useWifi();
        Activity home = startApp();
        final View root = openPurchaseList(home, 2, 202, "Nature Notes");
        // the list shows the purchase at once; the series' books come with its detail, fetched after
        waitUntil("the series' books", () -> !TextUtils.isEmpty(BookStoreAndSetDAO.getInstance().getSeriesBookId(202)));

        tap(root.findViewById(R.id.btn_purchase_download));

        waitUntil("the first book", () -> FileTool.getJpgFilePathHD(104, 3).isFile());
        waitUntil("the second book", () -> FileTool.getJpgFilePathHD(103, 4).isFile());
    }

    /**
     * The server records the guest's purchase of the item (type 1 book, 2 series); the
     * user opens the purchase list from the personal page, which lists it with its download button.
     */
    private static View openPurchaseList(Activity home, int type, int id, String name) {
        server.addPurchase(MyApplication.instance.member.id, type, id);
        final View root = root(home);
        tap(root.findViewById(R.id.btn_personal));
        tap(root.findViewById(R.id.btn_personal_purchase));
        waitUntil("the purchase list", () -> findText(root, name) != null
                && root.findViewById(R.id.btn_purchase_download) != null);
        return root;
    }
}
