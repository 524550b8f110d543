/*
 * Passes reader and bookshelf actions to DownloadManager, ViewerDAO, FileWorker and
 * DatabaseWorker. It does this through a single lazily created instance and tags each action with
 * the logged-in member id from MyApplication. Most methods post their work to the application's
 * executorService and return before it runs; failures inside those tasks are logged through
 * LogTool and not rethrown. A shelf item is handled on its type: 1 means a single book identified
 * by its goods id, and any other value makes the code treat the goods as a Series and process its
 * mBooks one after another.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDownloadInfo;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.push.viewerloading.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.viewerentity.DownloadInfo;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.sql.SQLException;
import java.util.ArrayList;

public class BookViewerWorker {
    /**
     * Volatile is needed for the double-checked locking below, so another thread never sees a
     * reference to a partly built instance.
     */
    private static volatile BookViewerWorker instance;

    /**
     * The lock is taken only while the instance is still null, so later calls read the volatile
     * field without synchronizing.
     */
    public static BookViewerWorker getInstance(){
        if (instance == null) {
            synchronized (BookViewerWorker.class) {
                if (instance == null) {
                    instance = new BookViewerWorker();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the download record for this book and the current member; when none exists it reports
     * status 0, progress 0 and the current time. SQLException from the DAO reaches the caller.
     */
    public BookDownloadInfo getBookDownloadInfo(int bookId) throws SQLException {
        BookDownloadInfo bookDownloadInfo;
        DownloadInfo downloadInfo = ViewerDAO.getInstance().getDownloadInfo(bookId, MyApplication.instance.member.id);
        if (downloadInfo != null)
            bookDownloadInfo = new BookDownloadInfo(downloadInfo.pdfStatus, downloadInfo.pdfProgress, downloadInfo.downloadTime);
        else
            bookDownloadInfo = new BookDownloadInfo(0, 0, System.currentTimeMillis());
        return bookDownloadInfo;
    }

    /**
     * With hasDeleteLock true, the deletion holds DownloadManager's deleteLock, so it cannot
     * interleave with other code that synchronizes on the same object.
     */
    public void deleteFileByItem(final ShelfItem item, boolean hasDeleteLock) {
        if (hasDeleteLock) {
            synchronized (DownloadManager.getInstance().deleteLock) {
                deleteFileByItem(item);
            }
        } else {
            deleteFileByItem(item);
        }
    }

    private void deleteFileByItem(ShelfItem item) {
        // One catch covers the whole loop, so if deleting one book of a series throws, the books
        // after it are left undeleted.
        try {
            if (item.type == 1) {
                FileWorker.deleteBookById(item.goods.id);
            } else {
                ArrayList<Book> mBooks = ((Series) item.goods).mBooks;

                for (int i = 0; i < mBooks.size(); i++) {
                    FileWorker.deleteBookById(mBooks.get(i).id);
                }
            }
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    /**
     * Removes only the stored download data, not files. As in the deletion above, a failure part
     * way through a series skips that series' remaining books.
     */
    public void clearDownloadInfoByItem(ShelfItem item) {
        if (item.type == 1) {
            try {
                ViewerDAO.getInstance().removeBookDataById(item.goods.id);
            } catch (Exception e) {
                LogTool.error(e);
            }
        } else {
            try {
                for (Book book : ((Series) item.goods).mBooks) {
                    ViewerDAO.getInstance().removeBookDataById(book.id);
                }
            } catch (Exception e) {
                LogTool.error(e);
            }
        }
    }

    /**
     * 停止下载 书架项（单本书或系列）
     */
    public void stopDownloadByItem(final ShelfItem item) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Locks the DownloadManager singleton so a stop request is serialized with any
                // other block that synchronizes on that instance.
                synchronized (DownloadManager.getInstance()) {
                    try {
                        if (item.type == 1)
                            stopDownloadByBookId(item.goods.id);
                        else
                            stopDownloadBySeries(((Series) item.goods).mBooks);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            }
        });
    }

    /**
     * 停止下载 系列书
     */
    private void stopDownloadBySeries(ArrayList<Book> mBooks) {
        DownloadManager downLoadManager = DownloadManager.getInstance();
        downLoadManager.stopBookListBySeries(mBooks, MyApplication.instance.member.id);
    }

    /**
     * 停止下载
     */
    public void stopDownloadByBookId(int bookId) {
        DownloadManager.getInstance().stopDownloadBookById(bookId, MyApplication.instance.member.id);

    }

    /**
     * 停止下载 全部
     */
    public void stopDownloadAll() {
        // Passes false to the manager; the stop is not tied to any member id here.
        DownloadManager.getInstance().stopAllDownloadBook(false);
    }

    /**
     * 打开书籍加载页面，需要时添加收藏
     *
     */
    public void openBookLoadingAct(int bookId, boolean whetherAddCollection, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier) {
        Intent intent = new Intent(MyApplication.instance, ViewerLoadingActivity.class);
        intent.putExtra("key_book_id", bookId);
        // The start uses the application context rather than an Activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK in that case.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.instance.startActivity(intent);

        // The collection entry is requested only after the activity start, and it runs
        // asynchronously; 1 is passed as the collected item's type.
        if (whetherAddCollection) {
            DatabaseWorker.addCollAsync(MyApplication.instance.member.id, bookId, 1, bookCompanyId, bookCompanyIdentifier, bookIdentifier);
        }
    }

    public void openBook(final int bookId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Differs from downloadBook only in the two boolean flags handed to addBook:
                // false, true here versus true, false there.
                DownloadManager.getInstance().addBook(bookId, MyApplication.instance.member.id, false, true);
            }
        });
    }

    public void downloadByIdAndType(final int id, final int type) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (type == 1) {
                    DownloadManager.getInstance().addBook(id, MyApplication.instance.member.id, true, false);
                } else {
                    try {
                        // Loads the series locally by id to get its book list; if the lookup fails
                        // or yields null, the exception is caught and logged and nothing is
                        // queued.
                        Series series = BookStoreAndSetDAO.getInstance().getSeriesById(id, 1, false, "", true, -1);
                        // downloadSeries posts a second task, so the books are added in a later
                        // executor run, not in this one.
                        downloadSeries(series.mBooks);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            }
        });
    }

    /**
     * 下载ShelfItem
     */
    public void downloadItem(ShelfItem item) {
        // Network availability is checked before anything is queued; without a network only a
        // short toast is shown.
        if (RequestWorker.networkIsAvailable()) {
            try {
                if (item.type == 1) {
                    downloadBook(item.goods.id);
                } else {
                    downloadSeries(((Series) item.goods).mBooks);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(MyApplication.instance, R.string.error_text_net_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 下载系列丛书
     */
    public void downloadSeries(final ArrayList<Book> books) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                DownloadManager downLoadManager = DownloadManager.getInstance();
                try {
                    downLoadManager.addBookListBySeries(books, MyApplication.instance.member.id);
                } catch (Exception e) {
                    LogTool.error(e);
                    // If adding the list fails, the whole same list is stopped, so a failure part
                    // way does not leave some books of the series still queued.
                    downLoadManager.stopBookListBySeries(books, MyApplication.instance.member.id);
                }
            }
        });
    }

    public void downloadBook(final int bookId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                DownloadManager.getInstance().addBook(bookId, MyApplication.instance.member.id, true, false);
            }
        });
    }

    /**
     * The parameter order (page, book, member) differs from the DAO's order (book, page, member);
     * the call below reorders them.
     */
    public void insertMemberBookmark(final int nowPageNo, final int bookId, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewerDAO.getInstance().insertMemberBookmark(bookId, nowPageNo, memberId);
                } catch (SQLException e) {
                    LogTool.error(e);
                }
            }
        });

    }

    /**
     * Despite the name, the page number is also passed to the DAO alongside the book and member
     * ids.
     */
    public void deleteMemberBookmarkByBookId(final int nowPageNo, final int bookId, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewerDAO.getInstance().deleteMemberBookmarkByBookId(bookId, nowPageNo, memberId);
                } catch (SQLException e) {
                    LogTool.error(e);
                }
            }
        });

    }
}
