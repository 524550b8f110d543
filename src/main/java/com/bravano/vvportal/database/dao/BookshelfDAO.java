/*
 * Builds one member's bookshelf from the local bookshelf database: shelved books and series joined
 * with their catalog rows, plus a short list of recent read records limited to items on that
 * shelf. getShelfData is the entry point: it fetches the paid series/book id string once and
 * passes it to the book query, the series query and the read-record filter. The results come back
 * in one map. Each select method ends by closing the shared database in a finally block, so calls
 * run as separate open-query-close cycles. A series' download state is derived from its books'
 * dStatus values, and the status passed in is kept while the series is in the DownloadManager
 * queue.
 */
package com.bravano.vvportal.database.dao;

import android.database.Cursor;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.tool.BookshelfDatabase;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class BookshelfDAO {

    /**
     * Volatile so that a thread passing the unsynchronized null check sees a fully constructed
     * instance.
     */
    private static volatile BookshelfDAO instance = null;

    public static BookshelfDAO getInstance()
    {
        // double-checked locking
        if(instance == null)
        {
            synchronized (BookshelfDAO.class)
            {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null)
                {
                    instance = new BookshelfDAO();
                }
            }
        }
        return instance;
    }

    private BookshelfDAO ()
    {

    }


    /**
     * Returns the keys "shelf" and "record". Books come first, then series, each sorted by
     * add_time descending, so the combined shelf is not sorted by time overall. memberId is used
     * only for the series pay lookups; the queries themselves read the member id from
     * MyApplication.
     */
    public HashMap<String, ArrayList> getShelfData(int memberId) throws SQLException {

        ArrayList<ShelfItem> shelf = new ArrayList<>();
        ArrayList<ReadRecord> readRecords;
        HashMap<String, ArrayList> data = new HashMap<>();

        // Fetched once and reused by every book and series built below.
        String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();

        ArrayList<ShelfItem> shelfBook = getShelfBook(payedSeriesBookIdStr);
        ArrayList<ShelfItem> shelfSeries = getShelfSeries(payedSeriesBookIdStr, memberId);

        if(!shelfBook.isEmpty())
            shelf.addAll(shelfBook);

        if(!shelfSeries.isEmpty())
            shelf.addAll(shelfSeries);

        // Runs after the shelf is complete, because the filter searches the books of the shelved
        // series.
        readRecords = getReadRecord(shelf, payedSeriesBookIdStr);

        data.put("shelf", shelf);
        data.put("record", readRecords);

        return data;
    }

    private ArrayList<ShelfItem> getShelfBook(String payedSeriesBookIdStr) throws SQLException {

        ArrayList<ShelfItem> items = new ArrayList<>();

        // Rows of type 1 are single books, and bs.id holds the book_id.
        String sql = " SELECT bs.add_time, bs.order_no, b.*  FROM book_shelf AS bs INNER JOIN book AS b ON bs.id = b.book_id " +
                " WHERE bs.member_id = ? AND bs.type = ? ORDER BY bs.add_time DESC ";

        // Type 1 is bound as a string argument, just like the member id.
        String[] selectionArgs = {String.valueOf(MyApplication.instance.member.id), String.valueOf(1)};

        Cursor c = BookshelfDatabase.getInstance().rawQuery(sql, selectionArgs);
        try {
            if (c != null) {
                try {
                    while (c.moveToNext()) {

                        long addTime = c.getLong(c.getColumnIndex("add_time"));
                        int orderNo = c.getInt(c.getColumnIndex("order_no"));
                        Book book = BookStoreAndSetDAO.getInstance().createMyBook(c, true, 1, payedSeriesBookIdStr, true, true);

                        ShelfItem shelfItem = new ShelfItem(1, addTime, orderNo, book);
                        items.add(shelfItem);
                    }

                    c.close();
                } catch (SQLException e) {
                    throw new SQLException("fail to get shelf book", e);
                }
            }
        } finally {
            // Runs even when the loop throws, so the cursor and the shared database are released
            // on failure too.
            if (c != null) c.close();
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return items;

    }

    private ArrayList<ShelfItem> getShelfSeries(String payedSeriesBookIdStr, int memberId) throws SQLException {

        ArrayList<ShelfItem> items = new ArrayList<>();

        // Rows of type 2 are series. bs.id is aliased bs_id so it can be read by name alongside
        // the series columns from s.*.
        String sql = "SELECT bs.add_time, bs.order_no, bs.item_add_book_count, bs.id AS bs_id, s.*  FROM book_shelf AS bs INNER JOIN " +
                " series AS s ON bs.id = s.series_id " +
                " WHERE bs.member_id = " +  MyApplication.instance.member.id  +  " AND bs.type = 2" +
                " ORDER BY bs.add_time DESC";

        Cursor c = BookshelfDatabase.getInstance().rawQuery(sql, null);
        try {
            if (c != null) {

                try {
                    while (c.moveToNext()) {

                        long addTime = c.getLong(c.getColumnIndex("add_time"));
                        int orderNo = c.getInt(c.getColumnIndex("order_no"));
                        int addCount = c.getInt(c.getColumnIndex("item_add_book_count"));
                        int id = c.getInt(c.getColumnIndex("bs_id"));
                        // Pay status is looked up once per series row, with item type 2.
                        int seriesPayed = PayDAO.getInstance().getItemPayStatus(memberId, id, 2, null);

                        Series series = BookStoreAndSetDAO.getInstance().createMySeries(c, seriesPayed, true, payedSeriesBookIdStr, true, -1);
                        // Passing -1 means no status was given beforehand, so the computed status
                        // applies unless the series is still queued.
                        int[] seriesDownloadStatus = calculateSeriesDownloadStatus(series, -1);
                        int dStatus = seriesDownloadStatus[0];
                        int dProgress = seriesDownloadStatus[1];

                        series.payed = seriesPayed;
                        series.addBookCount = addCount;
                        series.dStatus = dStatus;
                        series.dProgress = dProgress;
                        // Built after mBooks is filled, so positions match the list as it stands
                        // here.
                        series.mBooksIndex = getMySeriesBookListIndex(series);

                        ShelfItem shelfItem = new ShelfItem(2, addTime, orderNo, series);
                        items.add(shelfItem);
                    }

                    c.close();
                } catch (SQLException e) {
                    throw new SQLException("fail to get shelf series", e);
                }
            }
        } finally {
            if (c != null) c.close();
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return items;

    }

    /**
     * Maps each book id to its position in mBooks. If an id appears twice, the later position
     * wins. A null or empty list gives an empty map.
     */
    public HashMap<Integer, Integer> getMySeriesBookListIndex(Series series) {

        HashMap<Integer, Integer> index = new HashMap<>();

        if (series.mBooks != null && !series.mBooks.isEmpty()) {

            int size = series.mBooks.size();
            for (int i = 0; i < size; i++) {
                index.put(series.mBooks.get(i).id, i);
            }
        }
        return index;
    }

    /**
     * Returns the number of deleted rows, which is 0 when nothing matches; this method does not
     * close the database.
     */
    public int delColl(int memberId, int id, int type) throws SQLException {
        String filterSql = "member_id = ? and id = ? and type = ?";

        String[] args = {String.valueOf(memberId), String.valueOf(id), String.valueOf(type)};

        int result = BookshelfDatabase.getInstance().delete("book_shelf", filterSql, args);
        return result;
    }


    //计算系列下载状态
    public int[] calculateSeriesDownloadStatus(Series series, int seriesStatus) {

        // Returns {status, progress}, and a null series gives {0, 0}. An empty mBooks gives count
        // 0, so successCount == count and the result is {3, 100}. Example: 10 books with 3 done
        // and 1 downloading give progress 30 and status 1.
        int status;
        int progress;

        if (series == null) {
            return new int[]{0 , 0};
        }

        ArrayList<Book> mBooks = series.mBooks;
        int count = mBooks.size();

        int successCount = 0;
        int waitingCount = 0;
        int notDownloadCount = 0;
        int downloadingCount = 0;

        Book mBook;
        for (int i = 0; i < count; i++) {

            mBook = mBooks.get(i);

            // A dStatus outside 0, 1, 3 and 4 falls into none of the counters; it only lowers the
            // success share.
            if (mBook.dStatus == 3) {
                successCount++;
            } else if (mBook.dStatus == 4) {
                waitingCount++;
            } else if (mBook.dStatus == 0) {
                notDownloadCount++;
            } else if (mBook.dStatus == 1) {
                downloadingCount++;
            }

        }

        //所有书都下载了

        if (successCount == count) {
            status = 3;
            progress = 100;
        } else {

            if (notDownloadCount == count) {

                status = 0;
                progress = 0;

            } else {

                // Truncates toward zero, so 1 of 3 books done gives 33.
                progress = (int)((double) successCount / (double) count * 100);

                // Raised to 1 so a partly started series never shows 0, which stays reserved for
                // the nothing-downloaded case. Example: 1 of 200 gives 0.5, which truncates to 0
                // and is then raised to 1.
                if(progress == 0){
                    progress = 1;
                }

                // Priority order: any downloading book gives 1, else any waiting book gives 4,
                // else 2.
                if (downloadingCount != 0) {
                    status = 1;
                } else if (waitingCount != 0) {
                    status = setStatusWithCheck(series, seriesStatus, 4);
                } else {
                    status = setStatusWithCheck(series, seriesStatus, 2);
                }
            }
        }

        return new int[]{status, progress};
    }

    // keeps the given series status while the series is still queued for download
    private int setStatusWithCheck(Series series, int seriesStatus, int calculateStatus) {

        // The given status survives only when it is neither 2 nor 0 and the series is queued;
        // otherwise the computed value wins.
        if(seriesStatus != 2 && seriesStatus != 0 && isInDownloadQueue(series)) {
            return seriesStatus;
        }else {
            return calculateStatus;
        }
    }

    public boolean isInDownloadQueue(Series series) {
        return DownloadManager.getInstance().seriesIsInQueue(series);
    }

    /**
     * Walks the read records newest first and keeps those whose book is shelved on its own or
     * belongs to a shelved series. It stops after 6 records on a pad and 4 otherwise.
     */
    public ArrayList<ReadRecord> getReadRecord(ArrayList<ShelfItem> shelfData, String payedSeriesBookIdStr) throws SQLException {

        ArrayList<ReadRecord> records = new ArrayList<>();

        if (shelfData == null || shelfData.isEmpty())
            return records;

        int count;
        if (MyApplication.instance.isPad) {
            count = 6;
        } else {
            count = 4;
        }

        ShelfItem shelfItem;
        Series series;
        ArrayList<Book> mBooks;

        ArrayList<ReadRecord> queryRecords = queryReadRecords(payedSeriesBookIdStr);

        int size = queryRecords.size();

        for (int i = 0; i < size; i++) {
            ReadRecord record = queryRecords.get(i);

            // Runs one database query per read record.
            boolean inBSBook =  checkBookShelfBookById(record.book.id);
            boolean addFlag = inBSBook;

            kk:
            for(int j = 0; j<shelfData.size(); j++ ) {

                // When the book is already shelved on its own, the loop ends at once and the
                // series scan is skipped.
                if(addFlag)
                    break;

                shelfItem = shelfData.get(j);

                //本人收藏里的书 或者 在收藏系列里
                if (shelfItem.type == 2 && !inBSBook) {

                    series = (Series) shelfItem.goods;
                    mBooks = series.mBooks;

                    for (Book book : mBooks) {
                        if (book.id == record.book.id) {
                            addFlag = true;
                            // The labeled break leaves both loops at the first matching book.
                            break kk;
                        }
                    }
                }
            }

            if(addFlag)
                records.add(record);


            // Checked after every record, so no more than count records are ever added.
            if(records.size() == count){
                break;
            }
        }

        return records;
    }

    private ArrayList<ReadRecord> queryReadRecords(String payedSeriesBookIdStr) throws SQLException {

        ArrayList<ReadRecord> records = new ArrayList<>();
        Book book;

        // The LEFT JOIN keeps every read record of the member, even one with no matching book row.
        String sql = "SELECT r.last_page_no, r.last_read_time, b.* FROM read_record AS r LEFT JOIN book AS b "
                       +"ON r.book_id = b.book_id WHERE r.member_id = ? ORDER BY last_read_time DESC ";
        String[] selectionArgs = {String.valueOf(MyApplication.instance.member.id)};

        Cursor c = BookshelfDatabase.getInstance().rawQuery(sql, selectionArgs);

        try {
            if (c != null) {

                try {
                    while (c.moveToNext()) {

                        int lastPageNo = c.getInt(c.getColumnIndex("last_page_no"));
                        book = BookStoreAndSetDAO.getInstance().createMyBook(c, true, 1, payedSeriesBookIdStr, true, false);
                        book.lastPageNo = lastPageNo;
                        // Computed from the book's charge and payed values as built by
                        // createMyBook.
                        boolean shidu = setShiduFlagWithReadRecord(book.charge, book.payed);

                        ReadRecord readRecord = new ReadRecord(book, shidu);
                        records.add(readRecord);

                    }

                    c.close();
                } catch (SQLException e) {
                    throw new SQLException("fail query read record", e);
                }
            }
        } finally {
            if (c != null) c.close();
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return records;
    }

    /**
     * Returns false for charge 3 with payed 2, for charge 2 when the member type is not 2, and for
     * charge 1. Any other combination returns true, including unknown charge values. Example:
     * charge 2 with member type 2 returns true.
     */
    private boolean setShiduFlagWithReadRecord(int charge, int payed) {

        if (charge == 3) {

            if (payed == 2) {
                return false;
            }

        } else if (charge == 2) {

            if (MyApplication.instance.member.type != 2) {
                return false;
            }

        } else if (charge == 1) {
            return false;
        }

        return true;
    }

    private boolean checkBookShelfBookById(int id) throws SQLException {

        // 创建查询语句
        boolean isInBS = false;

        // Only the id column is selected, because the method only needs to know whether a row
        // exists.
        Cursor c = BookshelfDatabase.getInstance().query("book_shelf", new String[]{"id"},
                "member_id = " +  MyApplication.instance.member.id  + " and id = " + id +  " and type = 1", null, null, null, null);

        try {
            if (c != null) {
                try {
                    // Any matching row counts as being on the shelf.
                    if (c.getCount() != 0) {
                        isInBS = true;
                    }

                    c.close();
                } catch (Exception e) {
                    // Any exception while reading is wrapped as an SQLException.
                    throw new SQLException("fail check bookshelf book by id", e);
                }
            }
        } finally {
            // Only the database is closed here; the cursor is closed inside the try.
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return isInBS;
    }

}
