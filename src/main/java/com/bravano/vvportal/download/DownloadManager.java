/*
 * Coordinates book downloads through one shared instance: a Vector queue of DownloadInfo records
 * and at most one DownloadThread working on the current book. The book at the queue end is the one
 * that runs, so adding or re-adding a book moves it to the end and lets it take over from the
 * running one. A request goes through checkWhetherUpdate to DownloadRequestManager, while
 * needUpdate, doNotNeedUpdate and requestFinish carry it on until startDownload launches the
 * thread; finishDownloadBook or a stop call then moves on through downloadNext. Each status change
 * is written through ViewerDAO and announced by a local broadcast, with 1 for start, 2 for stop, 3
 * for done and 4 for wait. Queue changes happen under the instance monitor, either in synchronized
 * methods or in executor tasks that lock getInstance().
 */
package com.bravano.vvportal.download;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.download.api.DownloadRequestManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.viewerentity.BookInfo;
import com.bravano.vvportal.viewer.viewerentity.DownloadInfo;
import com.bravano.vvportal.viewer.viewerentity.FileInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

public class DownloadManager {
    /**
     * Published through double-checked locking in getInstance; volatile keeps another thread from
     * seeing a partly built object.
     */
    private volatile static DownloadManager instance;

    /**
     * Pending books. The element at the end is the one downloadNext and startDownload act on, and
     * membership decides whether the asynchronous callbacks below still proceed.
     */
    private Vector<DownloadInfo> downloadQueue = new Vector<>();
    public final Object deleteLock = new Object();
    /**
     * Worker for the current book, or null when none runs; the running book is read through
     * getDownloadInfo.
     */
    private DownloadThread downloadThread;

    private DownloadManager(){

    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public boolean seriesIsInQueue(Series series) {
        boolean flag = false;
        // Ids are comma separated. Split drops trailing empty pieces, so the length is zero only
        // when the string holds nothing but commas, e.g. ",,".
        String[] bookIdStrArr = series.bookIdStr.split(",");

        if (bookIdStrArr.length == 0) {
            return false;
        }

        // Returns on the first queued book whose id text equals one of the series ids, e.g. id 7
        // against "5,7".
        for (DownloadInfo bookDownloadInfo : downloadQueue) {
            for (String bookId : bookIdStrArr) {
                if (bookId.equals(String.valueOf(bookDownloadInfo.bookId))) {
                    flag = true;
                    return flag;
                }
            }
        }

        return flag;
    }

    public void checkWhetherCouldOpenBook(DownloadInfo bookDownloadInfo) {
        // openFlag marks the book the user asked to open; clearing it before the broadcast makes
        // the open signal fire once per request.
        if (bookDownloadInfo.openFlag) {
            bookDownloadInfo.openFlag = false;
            BroadcastTool.finishLoadingCheckWhetherOpenBook(bookDownloadInfo);
        }
    }

    public boolean itemIsInQueue(ShelfItem item) {
        boolean flag = false;

        for (DownloadInfo downloadInfo : downloadQueue) {
            // Type 1 means goods is a single book compared by id; any other type is treated as a
            // Series.
            if (item.type == 1) {
                if (downloadInfo.bookId == item.goods.id) {
                    flag = true;
                    break;
                }
            } else {
                /*
                * Series
                * */
                Series series = ((Series) item.goods);
                // Wrapping both sides in commas makes the match whole-id: for bookIdStr "3,12", id
                // 12 finds ",12," in ",3,12," while id 2 finds no ",2,".
                if (("," + series.bookIdStr + ",").contains("," + downloadInfo.bookId + ",")) {
                    flag = true;
                    break;
                }
            }
        }

        return flag;
    }

    //第二步：点击下载，判断是否有正在下载的，有则判断是不是点击项，有则设置是否脱机下载与是否打开书，无则直接添加
    public synchronized void addBook(int bookId, int userId, boolean isOffLine, boolean openFlag) {
        // Runs between an open and a close of the shared database connection. The stored record is
        // loaded with the requested offline and open flags; if the thread already downloads this
        // book, only those flags are merged into the running record, otherwise the record goes to
        // the queue end and starts the update check. Any failure tells the viewer the book will
        // not open and stops the book.
        DatabaseConnectionTool.getInstance().openDatabaseConnectionSync();
        try {
            DownloadInfo bookDownloadInfo = ViewerDAO.getInstance().getDownloadInfoWithNullCheck(bookId, userId, isOffLine, openFlag);
            DownloadInfo threadDownloadInfo = getThreadDownloadInfo();

            if (threadDownloadInfo != null) {
                if (threadDownloadInfo.bookId == bookId) {
                    // The running record stays in use, because it is the object the thread holds;
                    // the freshly loaded one only supplies flags.
                    setThreadDownloadInfo(bookDownloadInfo, threadDownloadInfo);
                    checkWhetherCouldOpenBook(threadDownloadInfo);
                } else {
                    addBookToQueueAndUpdate(bookDownloadInfo);
                }
            } else {
                addBookToQueueAndUpdate(bookDownloadInfo);
            }
        } catch (Exception e) {
            LogTool.error(e);
            BroadcastTool.finishLoadingNotOpenBook(bookId);
            stopDownloadBookById(bookId,userId);
        }finally {
            DatabaseConnectionTool.getInstance().closeDatabaseConnectionSync();
        }
    }

    public synchronized void stopDownloadBookById(int bookId,int userId) {
        try {
            // Stop status and broadcast come first; a finished book is left untouched by that
            // call.
            changeStatusSendBroadStop(bookId,userId);

            DownloadInfo bookDownloadInfo = removeDownloadQueueById(bookId);

            // A book that was not queued leaves the thread alone.
            if (bookDownloadInfo != null) {
                DownloadInfo threadDownloadInfo = getThreadDownloadInfo();

                if (threadDownloadInfo != null) {
                    boolean isCurrentItem = threadDownloadInfo.bookId == bookId;
                    if (isCurrentItem) {
                        // Only stopping the running book restarts the thread; stopping a waiting
                        // book keeps the current download going.
                        stopThreadAndNext();
                    }
                }else {
                    // With no thread running, this starts the next queued book.
                    stopThreadAndNext();
                }
            }
        } catch (SQLException e) {
            LogTool.error(e);
        }
    }

    /**
     * Queues each unfinished book of a series as an offline download marked waiting, in list
     * order, so the last one ends at the queue end. Opens and closes the shared connection around
     * the work; exceptions inside are logged and not rethrown.
     */
    public synchronized void addBookListBySeries(ArrayList<Book> bookList, int userId) throws SQLException {

        DatabaseConnectionTool.getInstance().openDatabaseConnectionSync();

        try {
            //系列包含的所有书籍
            StringBuilder sbFlagAllBookSeries = new StringBuilder();

            for (Book book : bookList) {
                DownloadInfo bookDownloadInfo = ViewerDAO.getInstance().getDownloadInfoWithNullCheck(book.id,userId, true,false);

                // dStatus 3 is a finished book, which is only recorded in the id list.
                if(book.dStatus != 3) {
                    initProgress(bookDownloadInfo);
                    changeStatusSendBroadWait(bookDownloadInfo.pdfStatus,bookDownloadInfo.bookId, bookDownloadInfo.memberId);
                    addBookToQueue(bookDownloadInfo);
                }

                //记录所有书的ID
                sbFlagAllBookSeries.append(book.id).append(",");
            }

            DownloadInfo threadDownloadInfo = getThreadDownloadInfo();

            boolean hasInQueue = true;

            //有下载项，判断是否包含
            if (threadDownloadInfo != null) {
                // True when there is no thread or it runs a book outside this series; then the new
                // queue end is checked. E.g. ids "5,6," become ",5,6,", so a running book 6 gives
                // false and keeps running.
                hasInQueue = !("," + sbFlagAllBookSeries).contains("," + threadDownloadInfo.bookId + ",");
            }

            if(hasInQueue) {
                // The queue end is now the last unfinished book of the list, if there was one.
                DownloadInfo lastDownloadInfo = getLastBookFromQueue();
                checkWhetherUpdate(lastDownloadInfo);
            }
        } catch (Exception e) {
            LogTool.error(e);
        }finally {
            DatabaseConnectionTool.getInstance().closeDatabaseConnectionSync();
        }
    }

    public synchronized void stopBookListBySeries(ArrayList<Book> bookList, int userId) {
        DatabaseConnectionTool.getInstance().openDatabaseConnectionSync();
        try {
            StringBuilder sbFlagAllBookSeries = new StringBuilder();
            for (Book book : bookList) {
                // Only books in start (1) or wait (4) status get the stop status, but every book
                // is removed from the queue.
                if(book.dStatus == 1 || book.dStatus == 4) {
                    changeStatusSendBroadStop(book.id, userId);
                }
                removeDownloadQueueById(book.id);
                sbFlagAllBookSeries.append(book.id).append(",");
            }

            DownloadInfo threadDownloadInfo = getThreadDownloadInfo();

            if (threadDownloadInfo != null) {
                // Same comma wrapping as in addBookListBySeries; the thread restarts only when it
                // was on one of these books.
                boolean check = ("," + sbFlagAllBookSeries).contains("," + threadDownloadInfo.bookId + ",");
                if(check) {
                    stopThreadAndNext();
                }
            }else{
                // With no thread, whatever remains at the queue end starts.
                stopThreadAndNext();
            }
        } catch (Exception e) {
            LogTool.error(e);
        }finally {
            DatabaseConnectionTool.getInstance().closeDatabaseConnectionSync();
        }
    }

    //第三步，需要更新时标记更新并重新请求书籍信息
    public synchronized void needUpdate(DownloadInfo downloadInfo) throws SQLException {
        // The check result can arrive after the book was stopped; a book no longer queued is
        // ignored.
        if (bookIsInQueue(downloadInfo)) {
            updateBook(downloadInfo);
        }
    }

    //第三步，标记更新并重新请求书籍信息
    private void updateBook(DownloadInfo downloadInfo) throws SQLException {
        //在数据库中标记需要更新
        ViewerDAO.getInstance().changeUpdateStatus(downloadInfo.bookId, 1,0);
        //改变需要更新的值
        downloadInfo.updateStatus = 1;
        // bookInfoStatus 0 forces book info to be fetched again. The update flag is also stored,
        // and downloadNext reloads it, so a value of 1 sends checkWhetherUpdate straight to
        // updateBook.
        downloadInfo.bookInfoStatus = 0;
        sendDownloadRequest(downloadInfo);
    }

    //不需要更新，准备下载书
    public synchronized void doNotNeedUpdate(DownloadInfo downloadInfo) throws SQLException {
        // A callback for a book no longer queued does nothing.
        if (bookIsInQueue(downloadInfo)) {
            // pdfStatus 3 means the PDF is done: the book leaves the queue once analysis is
            // finished, otherwise the thread runs again for it. Either way a pending open request
            // is answered.
            if (downloadInfo.pdfStatus == 3) {
                boolean analysisPdfFinish = ViewerDAO.getInstance().checkAnalysisFinish(downloadInfo.bookId);

                if (analysisPdfFinish) {
                    removeDownloadQueueById(downloadInfo.bookId);
                } else {
                    startDownload(downloadInfo);
                }
                checkWhetherCouldOpenBook(downloadInfo);
            } else {
                // 0 means book info was never fetched or was reset by updateBook, so it is
                // requested before any file download.
                if (downloadInfo.bookInfoStatus == 0) {
                    sendDownloadRequest(downloadInfo);
                } else {
                    try {
                        // A failure while marking the book waiting is only printed; the download
                        // still starts.
                        initProgress(downloadInfo);
                        changeStatusSendBroadWait(downloadInfo.pdfStatus,downloadInfo.bookId,downloadInfo.memberId);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    startDownload(downloadInfo);
                }
            }
        }
    }

    private synchronized void checkWhetherUpdate(DownloadInfo downloadInfo) throws SQLException {
        // updateStatus 0 asks DownloadRequestManager for update info; a nonzero value means an
        // update is already pending, so book info is refetched directly.
        if (downloadInfo.updateStatus == 0) {
            DownloadRequestManager.getInstance().getUpdateInfo(downloadInfo);
        } else {
            updateBook(downloadInfo);
        }
    }

    //设置下载线程的下载项目
    private synchronized void setThreadDownloadInfo(DownloadInfo bookDownloadInfo, DownloadInfo threadDownloadInfo) {
        //需要设置为脱机
        if (bookDownloadInfo.isOffline) {
            // Offline only ever turns on here; a request without the offline flag never clears it
            // on the running book.
            threadDownloadInfo.isOffline = true;
        }
        //需要设置为打开书籍
        if (bookDownloadInfo.openFlag) {
            // Within the queue only records with the thread's book id keep openFlag, so just one
            // book opens when ready.
            for (DownloadInfo infoInfo : downloadQueue) {
                infoInfo.openFlag = (infoInfo.bookId == threadDownloadInfo.bookId);
            }
            threadDownloadInfo.openFlag = true;
        }
    }

    public synchronized DownloadInfo getThreadDownloadInfo() {
        DownloadInfo downloadInfo = null;
        if (downloadThread != null) {
            downloadInfo = downloadThread.getDownloadInfo();
        }
        return downloadInfo;
    }

    //第二步：点击下载，其他会进行判断，当前下载需不需要检查更新
    private synchronized void addBookToQueueAndUpdate(DownloadInfo bookDownloadInfo) throws SQLException {
        //重置所有打开状态
        if (bookDownloadInfo.openFlag) {
            // A new open request takes the open flag from every queued book, so only this one
            // opens.
            for (DownloadInfo infoInfo:downloadQueue) {
                infoInfo.openFlag = false;
            }
        }
        addBookToQueue(bookDownloadInfo);
        checkWhetherUpdate(bookDownloadInfo);
    }

    /**
     * contains and remove use DownloadInfo's equals; either way the record ends at the tail, the
     * position downloadNext and startDownload use.
     */
    private synchronized void addBookToQueue(DownloadInfo info) {
        //删除再添加到队列末尾
        if (downloadQueue.contains(info)) {
            downloadQueue.remove(info);
            downloadQueue.add(info);
        } else {
            downloadQueue.add(info);
        }
    }

    private synchronized DownloadInfo getLastBookFromQueue() {
        DownloadInfo bookDownloadInfo = null;
        // An empty queue gives -1 and a null result.
        int lastIndex = downloadQueue.size() - 1;

        if (lastIndex >= 0) {
            bookDownloadInfo = downloadQueue.get(lastIndex);
        }

        return bookDownloadInfo;
    }

    //删除队列中bookId的项目
    private synchronized DownloadInfo removeDownloadQueueById(int bookId) {
        // Removes the first record with the id and returns it, or null when none; indexing up to
        // the saved size is fine because the loop stops right after a removal.
        DownloadInfo downloadInfo = null;
        int queueSize = downloadQueue.size();
        for (int i = 0; i < queueSize; i++) {
            if (downloadQueue.get(i).bookId == bookId) {
                downloadInfo = downloadQueue.remove(i);
                break;
            }
        }

        return downloadInfo;
    }

    private synchronized void stopThreadAndNext() {
        // The old thread is stopped and dropped before the next book can start a new one.
        stopDownloadThread();
        downloadNext();
    }

    public boolean isDownloading() {
        return downloadThread != null && !downloadThread.isStop();
    }

    public void stopDownloadThread() {
        if (downloadThread != null) {
            // The reference is cleared whether or not a thread existed, so getThreadDownloadInfo
            // returns null from here on.
            downloadThread.stopDownload();
        }
        downloadThread = null;
    }

    public synchronized void downloadNext() {
        // Takes the queue end, copies its status fields from the database onto the same queued
        // object and re-enters the update check. Copying instead of replacing keeps the queued
        // record, which bookIsInQueue and the callbacks look for, in place.
        DownloadInfo nextDownloadInfo = getLastBookFromQueue();

        if (nextDownloadInfo != null) {
            try {
                DownloadInfo tempDownloadInfo = ViewerDAO.getInstance().getDownloadInfoWithNullCheck(nextDownloadInfo.bookId, nextDownloadInfo.memberId, nextDownloadInfo.isOffline, nextDownloadInfo.openFlag);

                nextDownloadInfo.bookInfoStatus = tempDownloadInfo.bookInfoStatus;
                nextDownloadInfo.updateStatus = tempDownloadInfo.updateStatus;
                nextDownloadInfo.pdfStatus = tempDownloadInfo.pdfStatus;
                nextDownloadInfo.pdfProgress = tempDownloadInfo.pdfProgress;
                nextDownloadInfo.downloadTime = tempDownloadInfo.downloadTime;

                checkWhetherUpdate(nextDownloadInfo);
            } catch (SQLException e) {
                LogTool.error(e);
                // The failing book is stopped; since it was queued, stopDownloadBookById moves on
                // to the next queued book when no thread is running.
                stopDownloadBookById(nextDownloadInfo.bookId, nextDownloadInfo.memberId);
            }
        }
    }

    private boolean bookIsInQueue(DownloadInfo downloadInfo) {
        // Relies on DownloadInfo's equals, unlike bookIsInQueueById, which compares ids.
        return downloadQueue.contains(downloadInfo);
    }

    private boolean bookIsInQueueById(int id) {
        boolean flag = false;

        for (DownloadInfo downloadInfo: downloadQueue) {
            if (downloadInfo.bookId == id) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Compares ids only, so a separately loaded record with the same id as the queue end counts as
     * last.
     */
    public synchronized boolean isLastItem(DownloadInfo downloadInfo) {
        boolean flag = false;
        int index = downloadQueue.size() - 1;
        if (index >= 0) {
            DownloadInfo bookDownloadInfo = downloadQueue.get(index);
            if (bookDownloadInfo.bookId == downloadInfo.bookId) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Not synchronized; returns the first queued record with this id, or null.
     */
    public DownloadInfo getBookDownloadInfoById(int bookId) {
        DownloadInfo bookDownloadInfo = null;
        for (int i = 0; i < downloadQueue.size(); i++) {
            if (downloadQueue.get(i).bookId == bookId) {
                bookDownloadInfo = downloadQueue.get(i);
                break;
            }
        }
        return bookDownloadInfo;
    }

    /**
     * Runs on the app executor under the instance monitor: each queued book gets stop status if
     * unfinished, then the queue is cleared and the thread stopped without starting another.
     */
    public void stopAllDownloadBook(final boolean refreshBookshelf) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    synchronized (getInstance()) {
                        for (DownloadInfo downloadInfo : downloadQueue) {
                            changeStatusSendBroadStop(downloadInfo.bookId,downloadInfo.memberId);
                        }
                        downloadQueue.clear();
                        stopDownloadThread();
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public void stopDownloadWhileExitViewer(final int bookId) {
        // -1 stands for no book, so nothing is scheduled.
        if (bookId == -1) {
            return;
        }

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadInfo downloadInfo = getBookDownloadInfoById(bookId);
                    // Offline downloads keep running after the viewer closes; only online ones are
                    // stopped.
                    if(downloadInfo != null && !downloadInfo.isOffline) {
                        stopDownloadBookById(bookId,downloadInfo.memberId);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Marks the book waiting with progress of at least 3, then asks DownloadRequestManager for
     * book view info. A database failure tells the viewer the book will not open and stops it.
     */
    private void sendDownloadRequest(DownloadInfo downloadInfo) {
        try {
            //第一次如果进度是0，则置成3，以显示书线程正在准备中;等待下载
            initProgress(downloadInfo);
            changeStatusSendBroadWait(downloadInfo.pdfStatus,downloadInfo.bookId,downloadInfo.memberId);
            DownloadRequestManager.getInstance().getBookViewInfo(downloadInfo);
        } catch (SQLException e) {
            LogTool.error(e);
            BroadcastTool.finishLoadingNotOpenBook(downloadInfo.bookId);
            stopDownloadBookById(downloadInfo.bookId,downloadInfo.memberId);
        }
    }

    /**
     * Continues after the book info request only while the book is still queued: stores the update
     * time, clears the update flag, marks info as fetched, records the file download requests and
     * tries to start the thread. Any failure stops the book.
     */
    public synchronized void requestFinish(DownloadInfo downloadInfo) {
        if (bookIsInQueue(downloadInfo)) {
            try {
                BookInfo bookViewInfo = ViewerDAO.getInstance().setBookDownloadTime(downloadInfo.bookId);
                //清除更新状态，
                //赋值书籍更新日期
                downloadInfo.updateStatus = 0;
                downloadInfo.bookInfoStatus = 1;
                downloadInfo.downloadTime = bookViewInfo.bookUpdateTime;
                //插入下载需求
                prepareDownloadFileInfo(downloadInfo, bookViewInfo);

                //第三步，开始下载
                startDownload(downloadInfo);

            } catch (Exception e) {
                LogTool.error(e);
                stopDownloadBookById(downloadInfo.bookId,downloadInfo.memberId);
            }
        }
    }

    public void prepareDownloadFileInfo(DownloadInfo downloadInfo, BookInfo bookInfo) throws SQLException {
        //在数据库插入下载需求
        ViewerDAO.getInstance().insertDownloadQuest(downloadInfo, bookInfo);
    }

    private void startDownload(DownloadInfo downloadInfo) {
        // Only the queue end may start; an older book whose callback arrives after a newer one was
        // added stays queued until downloadNext reaches it.
        if (isLastItem(downloadInfo)) {

            // Stops a thread busy with another book and marks the book it had as waiting.
            stopCurrentDownload(downloadInfo.bookId);
            try {
                startThread(downloadInfo);
                checkWhetherCouldOpenBook(downloadInfo);
            } catch (SQLException e) {
                LogTool.error(e);
                stopDownloadBookById(downloadInfo.bookId,downloadInfo.memberId);
            }
        }
    }

    /**
     * A thread already on this book is left alone here, yet its record is still marked waiting;
     * startThread replaces that thread right after.
     */
    private void stopCurrentDownload(int bookId) {
        DownloadInfo threadDownloadInfo = getThreadDownloadInfo();

        if (threadDownloadInfo != null) {
            if (threadDownloadInfo.bookId != bookId) {
                stopDownloadThread();
            }
            try {
                initProgress(threadDownloadInfo);
                changeStatusSendBroadWait(threadDownloadInfo.pdfStatus,threadDownloadInfo.bookId,threadDownloadInfo.memberId);
            } catch (SQLException e) {
                LogTool.error(e);
            }
        }
    }

    private void startThread(DownloadInfo downloadInfo) throws SQLException {
        // Any running thread is stopped first, so starts from here never leave two threads
        // running.
        stopDownloadThread();
        downloadThread = new DownloadThread(downloadInfo);
        downloadThread.start();
    }

    public synchronized void finishDownloadBook(DownloadInfo downloadInfo) throws SQLException {
        // true means an unfinished book is set to stopped rather than left as it is.
        checkBookIsOk(downloadInfo, true);
        removeDownloadQueueById(downloadInfo.bookId);
        stopThreadAndNext();
    }

    public synchronized void checkBookIsOk(DownloadInfo downloadInfo, boolean stopDownloadFlag) throws SQLException {
        boolean completed = ViewerDAO.getInstance().checkBookDownloadCompleted(downloadInfo.bookId);
        setBookOkOrStopByCompletedFlag(downloadInfo, stopDownloadFlag, completed);
    }

    private void setBookOkOrStopByCompletedFlag(DownloadInfo downloadInfo, boolean stopDownloadFlag, boolean completed) throws SQLException {
        // Finished: status 3 and progress 100 are set on the record and in the database, then an
        // ok broadcast goes out.
        if (completed) {
            downloadInfo.pdfStatus = 3;
            downloadInfo.pdfProgress = 100;

            changeStatusSendBroadOK(downloadInfo.bookId,downloadInfo.memberId);

        } else {
            // An unfinished book with the flag false keeps its status.
            if (stopDownloadFlag) {
                changeStatusSendBroadStop(downloadInfo.bookId,downloadInfo.memberId);
            }
        }
    }

    /**
     * jumpType 1 reports a page jump: file types 4, 5 and 6 use the image action with page and
     * media id, other types the PDF action with page only. jumpType 2 reports a media link with
     * its id and event type. Other values send an intent with no action.
     */
    public void sendJumpFinish(FileInfo fileInfo, int jumpType) {
        Intent i = new Intent();
        if (jumpType == 1) {
            if (fileInfo.fileType == 5 || fileInfo.fileType == 4 || fileInfo.fileType == 6) {
                i.setAction("com.bravano.vvportal.viewer.download.img.jump.over");
                i.putExtra("jumpPageNo", fileInfo.filePageNo);
                i.putExtra("jumpMediaId", fileInfo.fileMediaId);
            } else {
                i.setAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
                i.putExtra("jumpPageNo", fileInfo.filePageNo);
            }
        } else if (jumpType == 2) {
            i.setAction("com.bravano.vvportal.viewer.download.media.jump.over");
            i.putExtra("jumpLinkId", fileInfo.linkId);
            i.putExtra("jumpEventType", fileInfo.linkEventType);
        }
        BroadcastTool.sendLocalBroadcast(i);
    }

    public void sendSingleVideoProgress(FileInfo fileInfo, float loadProgress) {
        Intent i = new Intent("com.bravano.vvportal.viewer.download.single.video.progress");
        i.putExtra("jumpSingleVideoLinkId", fileInfo.linkId);
        i.putExtra("jumpSingleVideoProgress", loadProgress);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * On the executor, under the instance monitor, makes sure the thread works on bookId before
     * handing it the pages to load. With no thread, a terminated one or one on another book, the
     * thread is rebuilt for bookId and the book put at the queue end first.
     */
    public void pdfJump(final int bookId, final int userId, final boolean isOffLine, final ArrayList<Integer> crtNeedLoadList, final ArrayList<Integer> nextNeedLoadList, final ArrayList<Integer> prevNeedLoadList, final ArrayList<FileInfo> jumpTextImgFileList) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getInstance()) {

                        if (downloadThread == null || downloadThread.getState() == Thread.State.TERMINATED) {
                            stopAndRestartThread(bookId,userId,isOffLine);
                            downloadThread.pdfFileJump(bookId, crtNeedLoadList, nextNeedLoadList, prevNeedLoadList, jumpTextImgFileList);
                            return;
                        }

                        DownloadInfo downloadInfo = downloadThread.getDownloadInfo();

                        if (downloadInfo == null || downloadInfo.bookId != bookId) {
                            stopAndRestartThread(bookId,userId,isOffLine);
                            downloadThread.pdfFileJump(bookId, crtNeedLoadList, nextNeedLoadList, prevNeedLoadList, jumpTextImgFileList);
                            return;
                        }

                        // The thread is already on this book, so the jump goes to it without a
                        // restart.
                        try {
                            downloadThread.pdfFileJump(bookId, crtNeedLoadList, nextNeedLoadList, prevNeedLoadList, jumpTextImgFileList);
                        } catch (SQLException e) {
                            LogTool.error(e);
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Same thread check as pdfJump, then forwards the link id, event type and media id.
     */
    public void mediaJump(final int bookId, final int userId, final boolean isOffLine, final int linkId, final int eventType, final int mediaId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getInstance()) {

                        if (downloadThread == null || downloadThread.getState() == Thread.State.TERMINATED) {
                            stopAndRestartThread(bookId,userId,isOffLine);
                            downloadThread.mediaFileJump(bookId, linkId, eventType,mediaId);
                            return;
                        }

                        DownloadInfo downloadInfo = downloadThread.getDownloadInfo();
                        if (downloadInfo == null || downloadInfo.bookId != bookId) {
                            stopAndRestartThread(bookId,userId,isOffLine);
                            downloadThread.mediaFileJump(bookId, linkId, eventType,mediaId);
                            return;
                        }

                        try {
                            downloadThread.mediaFileJump(bookId, linkId, eventType,mediaId);
                        } catch (SQLException e) {
                            LogTool.error(e);
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    // 刷新下载范围，重启下载线程
    public void refreshDownloadRange(final int bookId, final int userId, final boolean isOffLine){
        // Restarts the thread for the book on the executor, under the instance monitor, with its
        // record reloaded from the database.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getInstance()){
                        stopAndRestartThread(bookId,userId,isOffLine);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Each caller holds the instance monitor. The book is loaded with openFlag false and moved to
     * the queue end, so isLastItem and downloadNext treat it as current; a database error is only
     * printed.
     */
    private void stopAndRestartThread(int bookId, int userId, boolean isOffLine) {
        stopDownloadThread();
        try {
            DownloadInfo downloadInfo = ViewerDAO.getInstance().getDownloadInfoWithNullCheck(bookId,userId,isOffLine,false);
            downloadThread = new DownloadThread(downloadInfo);
            addBookToQueue(downloadInfo);
            downloadThread.start();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every bookshelf broadcast carries the book id and a progress value, 0 for plain status
     * changes.
     */
    private void sendBookshelfBroadcast(String strAction, int downloadID, int progress){
        Intent intent = new Intent(strAction);
        intent.putExtra("key_download_id", downloadID);
        intent.putExtra("key_download_progress", progress);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    public void SendBroadError(int downloadID) {
        sendBookshelfBroadcast("action_download_error", downloadID,0);
    }

    private void changeStatusSendBroadStop(int bookId,int userId) throws SQLException {

        // A finished book keeps its status; an unfinished one becomes 2 (stop), has its offline
        // status changed and produces a stop broadcast.
        boolean completed = ViewerDAO.getInstance().checkBookDownloadCompleted(bookId);

        if (!completed) {
            //该书未下载完成，则更改书籍状态stop
            ViewerDAO.getInstance().changeBookDownloadStatus(bookId,userId,2);
            ViewerDAO.getInstance().changeBookOfflineStatus(bookId,userId);
            sendBookshelfBroadcast("action_download_stop", bookId,0);
        }
    }

    //书在队列中且未完成时，数据库状态改为wait并发送广播
    private void changeStatusSendBroadWait(int pdfStatus, int bookId, int userID) throws SQLException {
        if (bookIsInQueueById(bookId) && pdfStatus != 3) {
            ViewerDAO.getInstance().changeBookDownloadStatus(bookId,userID,4);
            sendBookshelfBroadcast("action_download_wait", bookId,0);
        }
    }

    //书在队列中且未完成时，数据库状态改为start并发送广播
    public void changeStatusSendBroadStart(int pdfStatus, int bookId, int userId) throws SQLException {
        if (bookIsInQueueById(bookId) && pdfStatus != 3) {
            ViewerDAO.getInstance().changeBookDownloadStatus(bookId,userId,1);
            sendBookshelfBroadcast("action_download_start", bookId,0);
        }
    }

    public void changeStatusSendBroadOK(int bookId, int userId) throws SQLException {

        // Status 3 and progress 100 are written together so the shelf shows the book as complete.
        ViewerDAO.getInstance().changeBookDownloadStatus(bookId,userId,3);
        ViewerDAO.getInstance().changeBookDownloadProgress(bookId, userId, 100);
        sendBookshelfBroadcast("action_download_ok", bookId,0);
    }

    public void updateProgress(int status, int bookId, int userId, int progress) throws SQLException {

        // Status 3 is a finished book, whose progress is not overwritten.
        if (status != 3) {
            ViewerDAO.getInstance().changeBookDownloadProgress(bookId,userId,progress);
            sendBookshelfBroadcast("action_download_update_progress", bookId,progress);
        }
    }

    public void initProgress(DownloadInfo downloadInfo) {
        // Only zero is raised to 3, in memory and in the database; e.g. 0 becomes 3 while 40 stays
        // 40, and a failure is only printed.
        if (downloadInfo.pdfProgress == 0) {
            try {
                downloadInfo.pdfProgress = 3;
                ViewerDAO.getInstance().changeBookDownloadProgress(downloadInfo.bookId, downloadInfo.memberId, 3);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
