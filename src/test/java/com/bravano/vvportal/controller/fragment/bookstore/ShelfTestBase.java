package com.bravano.vvportal.controller.fragment.bookstore;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.tools.FileTool;

import org.junit.Before;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps a user takes on the book store's shelf, shared by the shelf and download tests: putting a
 * book on the shelf from its detail page, opening the shelf, long-pressing a cell and tapping its
 * bottom button, and where a downloaded book's files lie.
 */
public abstract class ShelfTestBase extends AppTestBase {

    /** Book-file requests the server had received when this test began. */
    private static int sRequestsBefore;

    @Before
    public void countBookFileRequests() {
        sRequestsBefore = server.bookFileRequests().size();
    }

    /** The device is on Wi-Fi, so downloads start without asking. */
    protected static void useWifi() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** The device is on mobile data. */
    protected static void useMobileData() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    /** Taps the nearest clickable view holding v. */
    protected static void tapHolder(View v) {
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        tap(v);
    }

    protected static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** From the store's home page: opens the book's detail, taps "Add to bookshelf" and goes back. */
    protected static void addToShelfFromDetail(Activity home, final String bookName) {
        final View root = root(home);
        final RecyclerView list = (RecyclerView) ((PullRefreshRecyclerView) root.findViewById(R.id.ptr_recommend)).getRefreshView();
        // the user scrolls the Featured page down from its top until the book shows
        list.scrollToPosition(0);
        waitUntil(bookName + " in the store", () -> {
            if (findText(list, bookName) != null) {
                return true;
            }
            list.scrollBy(0, 100);
            return false;
        });
        tapHolder(findText(list, bookName));
        waitUntil("the book detail", () -> {
            View b = root.findViewById(R.id.btn_book_detail_add_collection);
            return b != null && b.isShown() && b.isClickable();
        });
        final TextView add = (TextView) root.findViewById(R.id.btn_book_detail_add_collection);
        tap(add);
        final String added = home.getString(R.string.has_add_collection);
        waitUntil("the book on the shelf", () -> added.contentEquals(add.getText()));
        home.onBackPressed();
        waitUntil("the store", () -> root.findViewById(R.id.btn_book_detail_add_collection) == null
                || !root.findViewById(R.id.btn_book_detail_add_collection).isShown());
    }

    /** Opens the shelf tab and waits until it shows every one of these names. */
    protected static RecyclerView openShelf(Activity home, final String... names) {
        tap(root(home).findViewById(R.id.btn_bookshelf));
        final RecyclerView rv = (RecyclerView) root(home).findViewById(R.id.rv_book_shelf);
        waitUntil("the shelf", () -> {
            for (String n : names) {
                if (shelfCell(rv, n) == null) {
                    return false;
                }
            }
            return true;
        });
        return rv;
    }

    /** The shelf (or series dialog) cell showing this name, or null. */
    protected static View shelfCell(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View cell = rv.getChildAt(i);
            if (cell.findViewById(R.id.bs_bottom_bg) != null && findText(cell, name) != null) {
                return cell;
            }
        }
        return null;
    }

    /** Long-presses the cell and returns the bottom button it shows (Download, Downloading, Log in, Buy). */
    protected static TextView longPress(View cell) {
        cell.performLongClick();
        View bottom = cell.findViewById(R.id.bs_bottom_bg);
        assertNotNull(bottom);
        waitUntil("the long-press buttons", bottom::isShown);
        return (TextView) cell.findViewById(R.id.tv_bs_bottom_btn);
    }

    /** Long-presses the cell and taps its bottom button. */
    protected static void longPressAndTapBottom(View cell) {
        longPress(cell);
        tap(cell.findViewById(R.id.bs_bottom_bg));
    }

    /** A downloaded book's progress bar is hidden. */
    protected static boolean downloaded(View cell) {
        return cell != null && cell.findViewById(R.id.bs_pb).getVisibility() != View.VISIBLE;
    }

    /** The series dialog, when shown. */
    protected static DialogFragment seriesDialog(Activity home) {
        DialogFragment d = (DialogFragment) home.getFragmentManager().findFragmentByTag(FragmentTag.SERIES_DIALOG);
        return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
    }

    /**
     * Where a downloaded page of the book lies: its merged PDF, its rendered JPG and its text XML
     * (FileTool), for the big PDF named by the server's getBookInfoById ("<identifier>.pdf").
     */
    protected static List<File> pageFiles(int bookId, String identifier, int page) throws Exception {
        List<File> files = new ArrayList<>();
        files.add(FileTool.getMergePdfFile(bookId, page, bookUrl(identifier, identifier + ".pdf")));
        files.add(FileTool.getJpgFilePathHD(bookId, page));
        files.add(FileTool.getSearchXmlFile(bookId, page));
        return files;
    }

    /** A book file's URL as the app keys it: "files/<company>/pdf/<book>/<name>". */
    protected static String bookUrl(String identifier, String name) {
        return "files/bookportal/pdf/" + identifier + "/" + name;
    }

    /** Book-file requests for this book's file (e.g. "b101_first.zip") the server got in this test. */
    protected static int requestsFor(String identifier, String name) {
        int n = 0;
        List<String> requests = server.bookFileRequests();
        for (String r : requests.subList(sRequestsBefore, requests.size())) {
            if (r.startsWith(bookUrl(identifier, name) + " ")) {
                n++;
            }
        }
        return n;
    }
}
