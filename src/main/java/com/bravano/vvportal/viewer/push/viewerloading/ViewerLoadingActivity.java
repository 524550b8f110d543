/*
 * Shows a loading screen while a book is opened. onCreate reads the book id, registers a local
 * receiver and asks BookViewerWorker to open the book. The receiver then either finishes the
 * screen or, on a stop-and-open broadcast, checks that page 1 is rendered and starts
 * OpenBookThread. That thread reads the book from the database, fills the shared ViewerBookState
 * singleton and launches BookActivity. viewerStartFlag and loadingCloseFlag, guarded by a lock on
 * the activity, keep onDestroy and the thread from racing.
 */
package com.bravano.vvportal.viewer.push.viewerloading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPNoWifiActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.viewer.viewerentity.BookInfo;
import com.bravano.vvportal.viewer.viewerentity.DownloadInfo;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.sql.SQLException;
import java.util.ArrayList;

public class ViewerLoadingActivity extends VVPNoWifiActivity {
    public static final String KEY_BOOK_ID = "key_book_id";
    public static final String KEY_DOWNLOAD_INFO = "key_download_info";

    private static final String KEY_VIEWER_START = "key_view_start";
    public static final String ACTION_STOP_LOAD_OPEN_BOOK = "action_stop_load_open_book";
    public static final String ACTION_STOP_LOAD_NOT_OPEN_BOOK = "action_stop_load_not_open_book";

    private int bookId;
    private LoadReceiver mReceiver;

    /**
     * Set just before BookActivity is launched and saved in onSaveInstanceState, so a recreated
     * loading screen still knows the viewer started and does not stop the download on destroy.
     */
    private volatile boolean viewerStartFlag;

    /**
     * Set in onDestroy; OpenBookThread checks it once before building the state and again under
     * the activity lock, so no viewer is started after this screen has gone.
     */
    private volatile boolean loadingCloseFlag;

    @Override
    protected void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        // Pairs with the lock in OpenBookThread: either the thread has already set viewerStartFlag
        // and the download is kept, or it will see loadingCloseFlag and give up, in which case the
        // download is stopped here.
        synchronized (this) {
            loadingCloseFlag = true;
            if (!viewerStartFlag) {
                DownloadManager.getInstance().stopDownloadWhileExitViewer(bookId);
            }
        }
        super.onDestroy();
        // Undoes the suppression of the no-Wi-Fi dialog set in onCreate.
        MyApplication.instance.notShowNoWifiDialog = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_VIEWER_START , viewerStartFlag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opened asynchronously for the visible lifetime, paired with the close in onStop.
        DatabaseConnectionTool.getInstance().openDatabaseConnectionAsync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DatabaseConnectionTool.getInstance().closeDatabaseConnectionAsync();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.viewer_loading_anim);
        setContentView(R.layout.viewer_activity_loading);
        initFlags(savedInstanceState);
        // -1 means the extra is missing; the screen then finishes without registering the receiver
        // or opening the book.
        bookId = getIntent().getIntExtra(KEY_BOOK_ID,-1);
        MyApplication.instance.notShowNoWifiDialog = true;
        if(bookId == -1){
            finish();
        }else{
            initReceiver();
            BookViewerWorker.getInstance().openBook(bookId);
        }
    }

    private void initFlags(Bundle savedInstanceState){
        if(savedInstanceState!=null) {
            viewerStartFlag = savedInstanceState.getBoolean(KEY_VIEWER_START, false);
        }

        // Always starts false, even after recreation, because the new instance has not been
        // closed.
        loadingCloseFlag = false;
    }

    private void initReceiver(){
        mReceiver = new LoadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STOP_LOAD_OPEN_BOOK);
        filter.addAction(ACTION_STOP_LOAD_NOT_OPEN_BOOK);
        BroadcastTool.registerLocalReceiver(mReceiver,filter);
    }

    /**
     * If page 1 is already rendered the viewer is opened at once on a background thread; otherwise
     * only openFlag is set on the received DownloadInfo and this screen stays open.
     */
    private void whetherOpenBook(DownloadInfo downloadInfo){
        if(CommonUtils.imageExists(downloadInfo.bookId,1)){
            new OpenBookThread(downloadInfo).start();
        }else{
            downloadInfo.openFlag = true;
        }
    }

    /**
     * Runs on OpenBookThread inside the activity lock. It records the app-wide in-viewer state,
     * reports the open to StatisticWorker with the last-read page and serial number from
     * bookState, and sets viewerStartFlag before launching so a later onDestroy keeps the
     * download.
     */
    private void startViewerActivity(final ViewerBookState bookState){
        MyApplication.instance.inViewer = true;
        MyApplication.instance.inViewerBookId = bookId;
        StatisticWorker.openCloseBook(true, bookId,
                bookState.book.companyId, bookState.lastReadPage, bookState.serialNo,
                bookState.isBuy);
        viewerStartFlag = true;
        Intent intent = new Intent(ViewerLoadingActivity.this , BookActivity.class);
        startActivity(intent);
    }

    class LoadReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case ACTION_STOP_LOAD_OPEN_BOOK:
                    // A broadcast without a DownloadInfo closes the loading screen instead of
                    // opening the book.
                    DownloadInfo downloadInfo = (DownloadInfo)intent.getSerializableExtra(KEY_DOWNLOAD_INFO);
                    if(downloadInfo != null){
                        whetherOpenBook(downloadInfo);
                    }else{
                        finish();
                    }
                    break;
                case ACTION_STOP_LOAD_NOT_OPEN_BOOK:
                    // A broadcast without a book id closes any loading screen; one with an id
                    // closes only the screen for that book.
                    int id = intent.getIntExtra(KEY_BOOK_ID ,-1);
                    if(id == -1){
                        finish();
                    }else{
                        if(bookId == id){
                            finish();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Does the database work off the main thread. It finishes the screen after launching the
     * viewer or after any exception; the two early returns skip finish because onDestroy has
     * already run.
     */
    class OpenBookThread extends Thread{

        private DownloadInfo downloadInfo;

        public OpenBookThread(DownloadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
        }

        @Override
        public void run() {
            try{
                Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(bookId);
                Series series = null;
                // For app type 4 the first series of the first channel in book-set data 5 is
                // attached to the state; otherwise series stays null.
                if(MyApplication.instance.appInfo.appType == 4){
                    series = ((Channel) BookStoreAndSetDAO.getInstance().getBookSetData(5)
                            .get(0)).seriesList.get(0);
                }
                // Early exit before the database-heavy state build; the check is repeated under
                // the lock because onDestroy may run in between.
                if(loadingCloseFlag){
                    return;
                }
                ViewerBookState bookState = setBookState(book , series , downloadInfo);

                synchronized (ViewerLoadingActivity.this) {
                    if(loadingCloseFlag){
                        return;
                    }
                    startViewerActivity(bookState);
                }
            }catch(Exception e){
                LogTool.error(e);
            }
            finish();

        }
    }

    /**
     * Fills the ViewerBookState singleton from the Book row and the BookInfo for
     * downloadInfo.bookId and returns that same object, so each call overwrites the previous
     * state.
     */
    private ViewerBookState setBookState(Book book , Series series ,DownloadInfo downloadInfo) throws SQLException , SdCardNotMountException{
        ViewerBookState bookState = ViewerBookState.getInstance();

        BookInfo bi = ViewerDAO.getInstance().getBookInfoById(downloadInfo.bookId);

        // The open time in milliseconds serves as this open's serial number for StatisticWorker.
        bookState.serialNo = System.currentTimeMillis();
        bookState.book = book;
        bookState.series = series;

        bookState.isBuy = book.payed == 2;

        // shidu is set only for an unbought book whose charge is 3, or whose charge is 2 when the
        // member type is 2; charge 2 with member type 1 gives false.
        if (book.charge == 3 && bookState.isBuy != true) {
            bookState.shidu = true;
        } else if (book.charge == 2
                && MyApplication.instance.member.type == 2
                && bookState.isBuy != true) {
            bookState.shidu = true;
        } else {
            bookState.shidu = false;
        }

        bookState.bookmarks = ViewerDAO.getInstance().getMemberBookmarksByBookId(
                downloadInfo.bookId, MyApplication.instance.member.id);
        bookState.bookId = downloadInfo.bookId;
        bookState.userId = downloadInfo.memberId;
        bookState.isOffLineRead = downloadInfo.isOffline;

        bookState.pdfTotalPages = bi.bookPage;
        // Free pages are capped at the total: 10 free pages in an 8-page book gives 8.
        bookState.bookFreePages = bi.bookFreePage > bi.bookPage ? bi.bookPage
                : bi.bookFreePage;

        // With shidu only the free pages count, which also bounds the valid last-read page below.
        if (bookState.shidu) {
            bookState.pageCounts = bookState.bookFreePages;
        } else {
            bookState.pageCounts = bookState.pdfTotalPages;
        }

        // A stored last page outside 1..pageCounts, such as page 12 with 8 free pages, resets
        // reading to page 1 and writes a read record for page 1.
        if (book.lastPageNo >= 1 && book.lastPageNo <= bookState.pageCounts) {
            bookState.lastReadPage = book.lastPageNo;
        } else {
            bookState.lastReadPage = 1;
            BookStoreAndSetDAO.getInstance().insertReadRecord(bookId, 1);
        }

        bookState.pdfWidth = bi.bookWidth;
        bookState.pdfHeight = bi.bookHeight;
        bookState.isShowMenu = 2 == bi.bookMenuVisible;
        bookState.haveCover = 1 == bi.bookDisplay;
        bookState.bookFileBaseUrl = bi.bookFileUrl;
        bookState.bookBigPdfFileUrl = bi.bookBigPdfUrl;
        bookState.bookFontFileUrl = bi.bookFontUrl;
        bookState.linkSettingArray = ViewerDAO.getInstance().getLinkSetting(
                downloadInfo.bookId);
        // getBookMenu returns the menu list under key 0 and its page index under key 1.
        SparseArray<Object> result = ViewerDAO.getInstance().getBookMenu(
                downloadInfo.bookId);
        bookState.bookMenuArray = (ArrayList) result.get(0);
        bookState.bookMenuPageIndex = (SparseArray) result
                .get(1);
        bookState.imgPath = FileTool.getJpgFilePathFormatSD(bookState.bookId);
        return bookState;
    }
}
