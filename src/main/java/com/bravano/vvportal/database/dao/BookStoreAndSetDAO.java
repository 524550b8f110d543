/*
 * Local SQLite storage for store data: books, series, channels with their cover lists, categories
 * and child categories, hot keywords, per-member search history, shelf entries, read records,
 * messages and service notices. Most methods go through the BookshelfDatabase singleton and call
 * closeDatabase in a finally block; batch writes open the database themselves and wrap every row
 * in one transaction that commits only after the whole loop. Channel reads cascade from channel
 * rows to their series, and from each series to its books, optionally adding pay status, download
 * status and last page, then reorder the results to match the stored comma-separated id strings.
 * Book and series upserts skip rows whose stored update_time is newer than the incoming one, and
 * series upserts first compare old and new book-id rules to set the shelf's added-book count.
 * Queries on the shelf, read records, search history and add counts are scoped to the current
 * member id read from MyApplication.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.tool.BookshelfDatabase;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDownloadInfo;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds no state apart from the singleton reference, so every result comes from the database at
 * call time.
 */
public final class BookStoreAndSetDAO {
    /**
     * volatile is needed for the double-checked locking below, so a thread reading a non-null
     * reference also sees a fully built object.
     */
    private static volatile BookStoreAndSetDAO instance;

    private BookStoreAndSetDAO() {

    }

    /**
     * The outer check avoids taking the lock once the instance exists; the inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static BookStoreAndSetDAO getInstance() {
        if (instance == null) {
            synchronized (BookStoreAndSetDAO.class) {
                if (instance == null) {
                    instance = new BookStoreAndSetDAO();
                }
            }
        }
        return instance;
    }

    /**
     * Runs as three separate database calls with no transaction: an existence check, a read of the
     * stored update_time, then the write. An existing row is rewritten only when its stored time
     * is not newer; with stored time 100, an incoming 90 is skipped while an incoming 100 or 120
     * overwrites.
     */
    public void insertOrUpdateBook(Book book) throws SQLException {
        ContentValues values = new ContentValues();

        values = getMyBookValues(values, book);

        if (itemIsExists(1, book.id)) {
            String whereClause = "book_id = ?";
            String[] whereArgs = new String[]{String.valueOf(book.id)};

            // The row is known to exist at this point, so the 0 default of getGoodsUpdateTimeById
            // only matters if the row vanishes between the two queries.
            long goodsUpdateTime = getGoodsUpdateTimeById(1, book.id);

            if (goodsUpdateTime <= book.updateTime){
                BookshelfDatabase.getInstance().update("book", values, whereClause, whereArgs);
            }
        } else {
            BookshelfDatabase.getInstance().insert("book", "book_id", values);
        }
    }

    /**
     * 获取数据库中id列表
     */
    public ArrayList<Integer> getIdList(SQLiteDatabase db, String tblName, String colName) throws SQLException {
        // Uses the caller's open connection and never closes it, so it can run inside the caller's
        // transaction. Every value of the column is returned, duplicates included, and callers
        // then use contains, which scans the list once per item checked.
        ArrayList<Integer> ids = new ArrayList<>();

        Cursor c = db.query(tblName, new String[]{colName}, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex(colName));

                ids.add(id);
            }

            c.close();
        }

        return ids;
    }

    /**
     * An empty list returns before the database is opened. Otherwise the existing ids and update
     * times are read once inside the transaction, so each book is matched in memory rather than
     * with its own query.
     */
    public void insertOrUpdateBookList(ArrayList<Book> bookList) throws SQLException {
        if (bookList.isEmpty()) {
            return;
        }

        ContentValues values = new ContentValues();

        int size = bookList.size();

        SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
        db.beginTransaction();

        ArrayList<Integer> idList = getIdList(db, "book", "book_id");

        try {
            // Maps book_id to the update_time stored before this batch; both lookups read the same
            // table, so every id in idList has an entry here.
            SparseArray<Long> timeArray = getGoodsUpdateTimeByType(db, 1);

            for (int i = 0; i < size; i++) {
                Book book = bookList.get(i);

                // One ContentValues object is reused; getMyBookValues clears it first, so a key
                // such as book_intro set for one book cannot leak into the next.
                values = getMyBookValues(values, book);

                // idList is not extended after an insert, so a list that repeats an id absent from
                // the table sends each copy to insert.
                if (idList.contains(book.id)) {
                    String whereClause = "book_id = ?";
                    String[] whereArgs = new String[]{String.valueOf(book.id)};

                    Long goodsUpdateTime = timeArray.get(book.id);

                    // The null check guards the unboxing of the Long; an existing row is updated
                    // only when its stored time is not newer than the incoming one.
                    if (goodsUpdateTime != null && goodsUpdateTime <= book.updateTime){
                        db.update("book", values, whereClause, whereArgs);
                    }
                } else {
                    db.insert("book", "book_id", values);
                }
            }

            // Reached only when every row has been written; any exception is rethrown as
            // SQLException and endTransaction then rolls the whole batch back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("insert or update book list error", e);
        } finally {
            // endTransaction has to run before closeDatabase so the commit or rollback happens on
            // the still-open connection.
            db.endTransaction();
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * Clears the passed object and fills every book column. book_intro is put only when non-empty,
     * so an update with an empty intro keeps the stored text and an insert leaves the column at
     * its default.
     */
    private ContentValues getMyBookValues(ContentValues values, Book book) {
        values.clear();
        values.put("book_id", book.id);
        values.put("book_identifier", book.identifier);
        values.put("book_company_id", book.companyId);
        values.put("book_company_identifier", book.companyIdentifier);
        values.put("book_page", book.page);
        values.put("book_name", book.name);
        values.put("book_author", book.author);
        values.put("book_copyright", book.copyright);
        values.put("book_charge", book.charge);
        values.put("book_current_price", book.curPrice);
        values.put("book_original_price", book.oriPrice);
        values.put("book_cover", book.cover);
        values.put("update_time", book.updateTime);
        if (!TextUtils.isEmpty(book.intro)) {
            values.put("book_intro", book.intro);
        }
        values.put("discount_start", book.discountStart);
        values.put("discount_end", book.discountEnd);
        values.put("discount_price", book.discountPrice);
        values.put("book_trial_page", book.trialPage);
        values.put("book_type", book.type);

        return values;
    }

    /**
     * 检查指定表中是否有记录
     */
    private boolean itemIsExists(String tblName, String colName, int id) throws SQLException {
        // Counts the rows whose column equals the id; one or more matching rows gives true.
        int count = 0;

        String selection = colName + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};

        // closeDatabase runs in finally whether or not counting succeeds, so the caller needs no
        // cleanup.
        Cursor c = BookshelfDatabase.getInstance().query(tblName, new String[]{colName}, selection, selectionArgs, null, null, null);

        try {
            if (c != null) {
                count = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail get ids by tbl name col name", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return (count != 0);
    }

    public boolean itemIsExists(int type, int id) throws SQLException {
        // Only type 1 selects the book table; every other value, not only 2, selects series.
        String tblName = 1 == type ? "book" : "series";
        String colName = 1 == type ? "book_id" : "series_id";

        return itemIsExists(tblName, colName, id);
    }

    public boolean itemIsExistsWithSeriesBookStrCheck(int type, int id) throws SQLException {
        String tblName, colName, colName2;

        // Books take the plain existence check; series must also carry a non-empty series_book_id
        // to count as present.
        if (1 == type) {
            tblName = "book";
            colName = "book_id";

            return itemIsExists(tblName, colName, id);
        } else {
            tblName = "series";
            colName = "series_id";
            colName2 = "series_book_id";

            return itemIsExistsWithSeriesBookStrCheck(tblName, colName, colName2, id);
        }
    }

    /**
     * 检查指定表中是否有记录，且colName2列不为空
     */
    private boolean itemIsExistsWithSeriesBookStrCheck(String tblName, String colName, String colName2, int id) throws SQLException {
        // Only the first matching row's series_book_id is read.
        int count = 0;

        String seriesBookIdStr = null;

        String selection = colName + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};

        Cursor c = BookshelfDatabase.getInstance().query(tblName, new String[]{colName, colName2}, selection, selectionArgs, null, null, null);

        try {
            if (c != null) {
                count = c.getCount();

                if (c.moveToNext()) {
                    seriesBookIdStr = c.getString(c.getColumnIndex(colName2));
                }

                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail get ids by tbl name col name", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        // A series row whose series_book_id is null or empty returns false, which makes
        // updateItemByPurchaseList fetch the item again instead of patching it.
        return (count != 0 && !TextUtils.isEmpty(seriesBookIdStr));
    }

    /**
     * 检查图书或丛书在my books or series 表中是否存在，最后一次更新时间
     * @param type 理解为主类型
     * @param id   id
     * @return 最后一次更新时间
     * @throws SQLException sql
     */
    private long getGoodsUpdateTimeById(int type, int id) throws SQLException {
        // Returns 0 when no row matches; if several rows match, the loop keeps the last one's
        // time.
        long updateTime = 0;

        String tblName = 1 == type ? "book" : "series";
        String selection = 1 == type ? "book_id = ?" : "series_id = ?";

        Cursor c = BookshelfDatabase.getInstance().query(tblName, new String[]{"update_time"},
                selection, new String[]{String.valueOf(id)}, null, null, null);

        try {
            if (c != null) {
                while (c.moveToNext()) {
                    updateTime = c.getLong(c.getColumnIndex("update_time"));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get goods update time by id",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return updateTime;
    }

    private SparseArray<Long> getGoodsUpdateTimeByType(SQLiteDatabase db, int type) throws SQLException {
        // Reads through the caller's connection and leaves it open. With duplicate ids, put keeps
        // the time of the row read last.
        SparseArray<Long> timeArray = new SparseArray<>();

        String tblName = 1 == type ? "book" : "series";
        String idColName = 1 == type ? "book_id" : "series_id";

        Cursor c = db.query(tblName, new String[]{"update_time", idColName}, null, null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                long updateTime = c.getLong(c.getColumnIndex("update_time"));
                int id = c.getInt(c.getColumnIndex(idColName));

                timeArray.put(id, updateTime);
            }
            c.close();
        }

        return timeArray;
    }

    /**
     * 插入或更新系列，已存在时检查书架中系列的新增图书数
     * @param series Series对象
     */
    public void insertOrUpdateSeries(Series series, boolean checkField) throws SQLException {
        // Values are built before anything is written. For an existing series the add-count check
        // must run before the update, because the update overwrites series_book_id and the old and
        // new rules would then be equal, giving an add count of zero.
        ContentValues values = new ContentValues();

        values = getMySeriesValues(values, series, checkField);

        if (itemIsExists(2, series.id)) {
            // With an empty incoming rule there is nothing to compare, so the shelf count is left
            // as it is.
            boolean hasSeriesBookId = !TextUtils.isEmpty(series.bookIdStr);

            if (hasSeriesBookId) {
                checkBookshelfSeriesAddCount(series.id, series.bookIdStr);
            }

            String whereClause = "series_id = ?";
            String[] whereArgs = new String[]{String.valueOf(series.id)};

            long goodsUpdateTime = getGoodsUpdateTimeById(2, series.id);

            // Same staleness rule as books: a stored time newer than series.updateTime skips the
            // update, but the add-count check above has already run.
            if (goodsUpdateTime <= series.updateTime){
                BookshelfDatabase.getInstance().update("series", values, whereClause, whereArgs);
            }

            // Returning here keeps an existing series from also being inserted; a new series is
            // inserted without any add-count check.
            return;
        }

        BookshelfDatabase.getInstance().insert("series", "series_id", values);
    }

    public void insertOrUpdateSeriesList(ArrayList<Series> seriesList) throws SQLException {

        if (seriesList.isEmpty()) {
            return;
        }

        // Runs before the batch transaction, while series_book_id still holds the stored rule,
        // and only for series already in the table.
        for (Series series : seriesList) {
            if (itemIsExists(2, series.id)) {
                boolean hasSeriesBookId = !TextUtils.isEmpty(series.bookIdStr);

                if (hasSeriesBookId) {
                    checkBookshelfSeriesAddCount(series.id, series.bookIdStr);
                }
            }
        }

        ContentValues values = new ContentValues();
        // The batch passes checkField as false, so series_url and series_book_id are written for
        // every series, even when the incoming rule is empty.
        int size = seriesList.size();

        SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
        db.beginTransaction();

        // The series ids are read inside the transaction, after the add-count checks have finished
        // with their own database calls.
        ArrayList<Integer> idList = getIdList(db, "series", "series_id");

        try {
            SparseArray<Long> timeArray = getGoodsUpdateTimeByType(db, 2);

            for (int i = 0; i < size; i++) {
                Series series = seriesList.get(i);

                values = getMySeriesValues(values, series, false);

                if (idList.contains(series.id)) {
                    String whereClause = "series_id = ?";
                    String[] whereArgs = new String[]{String.valueOf(series.id)};

                    Long goodsUpdateTime = timeArray.get(series.id);

                    if (goodsUpdateTime != null && goodsUpdateTime <= series.updateTime){
                        db.update("series", values, whereClause, whereArgs);
                    }
                } else {
                    db.insert("series", "series_id", values);
                }
            }

            // Commits only after every series is written; an exception becomes SQLException and
            // the batch rolls back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("insert or update series list error", e);
        } finally {
            db.endTransaction();
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * With checkField true, series_url and series_book_id are written together and only when the
     * incoming rule is non-empty, so partial series data does not wipe a stored rule; with false
     * both are always written. For example, checkField true and bookIdStr "" leave both keys out
     * of the values.
     */
    private ContentValues getMySeriesValues(ContentValues values, Series series, boolean checkField) {
        values.clear();
        values.put("series_id", series.id);
        values.put("series_identifier", series.identifier);
        values.put("series_company_id", series.companyId);
        values.put("series_company_identifier", series.companyIdentifier);
        values.put("series_name", series.name);
        values.put("series_type", series.type);
        values.put("series_sell_status", series.sellStatus);
        values.put("series_current_price", series.curPrice);
        values.put("series_original_price", series.oriPrice);

        if (checkField) {
            if (!TextUtils.isEmpty(series.bookIdStr)) {
                values.put("series_url", series.url);
                values.put("series_book_id", series.bookIdStr);
            }
        } else {
            values.put("series_url", series.url);
            values.put("series_book_id", series.bookIdStr);
        }

        // thumb, cover and channel cover are each written only when non-empty, so an empty
        // incoming value keeps the stored one on update.
        if (!TextUtils.isEmpty(series.thumb)) {
            values.put("series_thumb", series.thumb);
        }

        if (!TextUtils.isEmpty(series.cover)) {
            values.put("series_cover", series.cover);
        }

        if (!TextUtils.isEmpty(series.channelCover)) {
            values.put("series_channel_cover", series.channelCover);
        }

        values.put("update_time", series.updateTime);

        return values;
    }

    /**
     * 检查添加书架中丛书规则本地的bid和最新拉取的bid的差是否不为空 不为空则添加到增量集合中
     * @param seriesId 丛书id
     * @throws SQLException sql
     */
    private void checkBookshelfSeriesAddCount(int seriesId, String newSeriesBookIdStr) throws SQLException {
        // The join returns a row only when the current member has this series on the shelf as type
        // 2, so a series nobody shelved yields no rows and the method returns early below.
        String sql = "SELECT bs.item_add_book_count, s.series_book_id, s.series_identifier FROM book_shelf AS bs " +
                 " INNER JOIN series AS s " +
                 " ON bs.id = s.series_id " +
                 " WHERE bs.member_id = ? AND bs.type = ? AND bs.id = ? ";
        // Reads the member id from MyApplication, so it must be set before this runs.
        String[] selectionArgs = new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(2), String.valueOf(seriesId)};

        Cursor c = BookshelfDatabase.getInstance().rawQuery(sql, selectionArgs);

        try {
            String oldSeriesBookIdStr = null;
            String identifier = null;
            if (c != null) {
                // If several rows come back, the last row's rule and identifier are kept.
                while (c.moveToNext()) {
                    oldSeriesBookIdStr = c.getString(c.getColumnIndex("series_book_id"));
                    identifier = c.getString(c.getColumnIndex("series_identifier"));
                }

                c.close();
            }

            // With no stored rule or no identifier nothing is compared and the shelf count is not
            // written.
            if (TextUtils.isEmpty(oldSeriesBookIdStr) || TextUtils.isEmpty(identifier)) {
                return;
            }

            int addCount = 0;

            ArrayList<Integer> bookToBeCheck = new ArrayList<>();
            // Wrapping both sides in commas matches whole ids only. Example: stored "1,12,30", new
            // "1,12,30,31,32" gives addCount 2 and ids 31 and 32 to check; without the commas a
            // new id "2" would be found inside "12".
            String[] split = newSeriesBookIdStr.split(",");
            for (String bookId : split) {
                if (!("," + oldSeriesBookIdStr + ",").contains("," + bookId + ",")) {
                    ++addCount;
                    // A non-numeric token, such as the empty one a leading comma produces, throws
                    // NumberFormatException, which ends the check as SQLException with no count
                    // written.
                    bookToBeCheck.add(Integer.parseInt(bookId));
                }
            }

            if (addCount != 0) {
                // updateBookIdStr is false and thumb null, so the series row is not touched here;
                // the caller's upsert writes the new rule afterwards. The shelf count is set to
                // addCount, replacing any earlier count rather than adding to it.
                updateSeriesAndAddCountAndCheckSeriesBookExist(false, seriesId, identifier, null, addCount, newSeriesBookIdStr, bookToBeCheck);
            }
        } catch (NumberFormatException e) {
            throw new SQLException("fail to check bookshelf series add count", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * First writes the series fields and the shelf count, then hands the ids to check, with the
     * series id and identifier, to DetailWorker.checkSeriesBookExist.
     */
    public void updateSeriesAndAddCountAndCheckSeriesBookExist(boolean updateBookIdStr, int seriesId, String identifier, String thumb, int addCount, String newSeriesBookIdStr, ArrayList<Integer> bookToBeCheck) throws SQLException {
        //更新series
        getInstance().updateSeriesAndAddCount(updateBookIdStr, thumb, addCount, seriesId, newSeriesBookIdStr);

        //检查bookIdStr 中是否在数据库中存在
        DetailWorker.checkSeriesBookExist(bookToBeCheck, seriesId, identifier);
    }

    /**
     * 更新系列的图书规则和封面，并更新书架中的新增图书数
     * @param seriesId 系列id
     * @param newSeriesBookIdStr 规则
     * @throws SQLException sql
     */
    private void updateSeriesAndAddCount(boolean updateBookIdStr, String thumb, int addCount, int seriesId, String newSeriesBookIdStr) throws SQLException {
        // series_book_id is written only when updateBookIdStr is true and the rule is non-empty;
        // the thumb only when non-empty.
        ContentValues values = new ContentValues();

        if (updateBookIdStr && !TextUtils.isEmpty(newSeriesBookIdStr)) {
            values.put("series_book_id", newSeriesBookIdStr);
        }

        if (!TextUtils.isEmpty(thumb)) {
            values.put("series_thumb", thumb);
        }

        // Skips the series update when neither field was set, so only the shelf count is written.
        if (values.size() != 0) {
            BookshelfDatabase.getInstance().update("series", values," series_id = " + seriesId, null);
        }

        values.clear();
        // The cleared values now carry only the count; it goes to the current member's type-2
        // shelf entry, and a series not on that shelf matches no row.
        values.put("item_add_book_count", addCount);

        BookshelfDatabase.getInstance().update("book_shelf", values,
                "member_id = " + MyApplication.instance.member.id + " and type = 2 and id = " + seriesId, null);
    }

    /**
     * 插入最新频道列表
     */
    public void insertMyChannelList(ArrayList<Channel> channelList, int location) throws SQLException {
        // Replaces all channels of one location in a single transaction. The delete runs even for
        // an empty list, so an empty list clears that location; a failure rolls back and the
        // previous channels stay.
        ContentValues values;

        SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            db.delete("channel", "channel_location = " + location, null);

            if (!channelList.isEmpty()) {
                values = new ContentValues();

                int size = channelList.size();

                for (int i = 0; i < size; i++) {
                    Channel channel = channelList.get(i);

                    // The channel row must be inserted before putChannelCovers, because that
                    // method clears and reuses the same ContentValues object.
                    values = getChannelTableValues(values, channel);

                    db.insert("channel", "channel_id", values);

                    putChannelCovers(db, values, channel.id, channel.seriesChannelCovers);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put channel list", e);
        } finally {

            db.endTransaction();
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * Old covers of the channel are deleted first, then each cover is inserted with cover_order
     * equal to its list index, so getChannelCovers, which sorts by cover_order, returns them in
     * the original order. An empty list leaves the channel with no covers.
     */
    private void putChannelCovers(SQLiteDatabase db, ContentValues values, int channelId, ArrayList<String> seriesChannelCovers) throws SQLException {
        db.delete("channel_cover", "channel_id = " + channelId, null);

        for (int i = 0; i < seriesChannelCovers.size(); i++) {
            String cover = seriesChannelCovers.get(i);

            values.clear();
            values.put("channel_id", channelId);
            values.put("series_channel_cover", cover);
            values.put("cover_order", i);

            db.insert("channel_cover", "channel_id", values);
        }
    }

    private ArrayList<String> getChannelCovers(int channelId) throws SQLException {
        // Covers come back sorted by cover_order, in the order they were saved.
        ArrayList<String> covers = new ArrayList<>();

        Cursor c = BookshelfDatabase.getInstance().query("channel_cover", new String[]{"series_channel_cover"},
                "channel_id = " + channelId, null, null, null, "cover_order");

        try {
            if (c != null) {
                String seriesChannelCover;
                while (c.moveToNext()) {
                    seriesChannelCover = c.getString(c.getColumnIndex("series_channel_cover"));

                    covers.add(seriesChannelCover);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel cover", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return covers;
    }

    private ContentValues getChannelTableValues(ContentValues values, Channel channel) {
        values.clear();
        values.put("channel_id", channel.id);
        values.put("channel_name", channel.name);
        values.put("channel_show_type", channel.showType);
        values.put("channel_show_in_client", channel.showInClient);
        values.put("channel_type", channel.type);
        values.put("channel_order", channel.order);
        values.put("channel_series_id", channel.seriesIdStr);
        values.put("channel_location", channel.location);
        values.put("channel_identifier", channel.identifier);
        values.put("channel_page_line_count", channel.pageLineCount);
        return values;
    }

    public ArrayList<Channel> getChannelData(int location) throws SQLException {
        // Channels of one location, highest channel_order first, built without pay status or
        // download status; the paid-series string is fetched and passed down but not used while
        // pay info is off.
        ArrayList<Channel> channels = new ArrayList<>();

        Cursor c = BookshelfDatabase.getInstance().query("channel", null, "channel_location = " + location,
                null, null, null, "channel_order DESC");

        try {
            if (c != null) {
                // Each channel row triggers further series, book, cover and read-record queries
                // while this cursor is still open.
                String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
                channels = getMyChannelList(c, false, false, payedSeriesBookIdStr);
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel data", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return channels;
    }

    public ArrayList<Channel> getBookSetData(int location) throws SQLException {
        // Same query as getChannelData but with pay status and download status filled in for every
        // series and book.
        ArrayList<Channel> channels = new ArrayList<>();

        Cursor c = BookshelfDatabase.getInstance().query("channel", null, "channel_location = " + location,
                null, null, null, "channel_order DESC");

        try {
            if (c != null) {
                String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
                channels = getMyChannelList(c, true, true, payedSeriesBookIdStr);
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel data", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return channels;
    }

    /**
     * 获取频道列表
     */
    private ArrayList<Channel> getMyChannelList(Cursor c, boolean whetherGetPayInfo, boolean whetherGetBookStatus, String payedSeriesBookIdStr) throws SQLException {
        // Channels whose channel_series_id is empty are left out of the result, along with any
        // covers they have.
        ArrayList<Channel> channelsList = new ArrayList<>();

        while (c.moveToNext()) {
            int bookLimit = -1;

            int id = c.getInt(c.getColumnIndex("channel_id"));
            String name = c.getString(c.getColumnIndex("channel_name"));
            int type = c.getInt(c.getColumnIndex("channel_type"));

            // 每个系列加载的图书数上限，-1 为不限
            switch (type) {
                case 1:
                case 2:
                case 3:
                    bookLimit = 0;
                    break;
                case 4:
                    bookLimit = 8;
                    break;
            }

            int order = c.getInt(c.getColumnIndex("channel_order"));
            String seriesIdStr = c.getString(c.getColumnIndex("channel_series_id"));
            int location = c.getInt(c.getColumnIndex("channel_location"));
            int showType = c.getInt(c.getColumnIndex("channel_show_type"));
            int showInClient = c.getInt(c.getColumnIndex("channel_show_in_client"));
            String identifier = c.getString(c.getColumnIndex("channel_identifier"));
            int pageLineCount = c.getInt(c.getColumnIndex("channel_page_line_count"));

            if (!TextUtils.isEmpty(seriesIdStr)) {

                // Series come back in the order of channel_series_id, not in table order.
                ArrayList<Series> seriesList = getSeriesList(seriesIdStr, whetherGetPayInfo, payedSeriesBookIdStr, whetherGetBookStatus, bookLimit);

                ArrayList<String> chanelCovers = getChannelCovers(id);

                channelsList.add(new Channel(id, type, pageLineCount, name, showType, order, showInClient, identifier, seriesIdStr, location, seriesList, chanelCovers));
            }
        }

        return channelsList;
    }

    /**
     * 获取系列列表
     */
    private ArrayList<Series> getSeriesList(String seriesIdStr, boolean whetherGetPayInfo, String payedSeriesBookIdStr, boolean whetherGetBookStatus, int seriesBookLimit) throws SQLException {
        ArrayList<Series> seriesList = new ArrayList<>();

        if (!TextUtils.isEmpty(seriesIdStr)) {
            // DatabaseWorker.constructIdWithOrSql builds the selection on series_id from the
            // comma-separated ids.
            StringBuilder sb = DatabaseWorker.constructIdWithOrSql(seriesIdStr, "series_id");

            Cursor c = BookshelfDatabase.getInstance().query("series", null, sb.toString(),
                    null, null, null, null);

            try {
                if (c != null) {

                    while (c.moveToNext()) {
                        // Passes a pay status of 1, so with pay info on each series looks its own
                        // status up through PayDAO.
                        Series series = createMySeries(c, 1, whetherGetPayInfo, payedSeriesBookIdStr, whetherGetBookStatus, seriesBookLimit);
                        seriesList.add(series);
                    }

                    c.close();

                    // Sorting runs after the cursor is closed; rows come back in table order, and
                    // the stored id string sets the order shown.
                    seriesList = sortChannelSeries(seriesList, seriesIdStr);
                }
            } catch (SQLException e) {
                throw new SQLException("fail get series", e);
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
        return seriesList;
    }

    /**
     * 获取单个系列
     */
    public Series getSeriesById(int id, int seriesPayStatus, boolean whetherGetPayInfo, String payedSeriesBookIdStr, boolean whetherGetBookStatus, int seriesBookLimit) throws SQLException {
        // Returns null when no row has this id; if several rows match, the last one built is
        // returned. Each built series also gets mBooksIndex from
        // BookshelfDAO.getMySeriesBookListIndex.
        Series series = null;

        Cursor c = BookshelfDatabase.getInstance().query("series", null, "series_id = " + id, null, null, null, null);

        try {
            if (c != null) {
                while (c.moveToNext()) {
                    series = createMySeries(c, seriesPayStatus, whetherGetPayInfo, payedSeriesBookIdStr, whetherGetBookStatus, seriesBookLimit);
                    series.mBooksIndex = BookshelfDAO.getInstance().getMySeriesBookListIndex(series);
                }
                c.close();
            }
        } catch (SQLException e) {
            throw new SQLException("fail get series by id", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return series;
    }

    /**
     * 通过数据库实体系列
     */
    public Series createMySeries(Cursor c, int seriesPayStatus, boolean whetherGetPayInfo, String payedSeriesBookIdStr, boolean whetherGetBookStatus, int seriesBookLimit) throws SQLException{
        int id = c.getInt(c.getColumnIndex("series_id"));
        String identifier = c.getString(c.getColumnIndex("series_identifier"));
        int companyId = c.getInt(c.getColumnIndex("series_company_id"));
        String companyIdentifier = c.getString(c.getColumnIndex("series_company_identifier"));
        String name = c.getString(c.getColumnIndex("series_name"));
        int type = c.getInt(c.getColumnIndex("series_type"));
        String cover = c.getString(c.getColumnIndex("series_cover"));
        String bookIdStr = c.getString(c.getColumnIndex("series_book_id"));
        int sellStatus = c.getInt(c.getColumnIndex("series_sell_status"));
        double curPrice = c.getDouble(c.getColumnIndex("series_current_price"));
        double oriPrice = c.getDouble(c.getColumnIndex("series_original_price"));
        String url = c.getString(c.getColumnIndex("series_url"));
        String channelCover = c.getString(c.getColumnIndex("series_channel_cover"));
        String thumb = c.getString(c.getColumnIndex("series_thumb"));
        long updateTime = c.getLong(c.getColumnIndex("update_time"));

        // A pay status lookup happens only with pay info on and an incoming status of 1; any other
        // incoming status is kept as given.
        if (whetherGetPayInfo && seriesPayStatus == 1) {
            seriesPayStatus = PayDAO.getInstance().getItemPayStatus(MyApplication.instance.member.id, id, 2, null);
        }

        // The series pay status is passed to every book, where a value of 2 sets that book's payed
        // to 2 without its own lookup.
        ArrayList<Book> books = getMyBookList(bookIdStr, whetherGetPayInfo, seriesPayStatus, payedSeriesBookIdStr, whetherGetBookStatus, seriesBookLimit);

        return new Series(id, identifier, companyId, companyIdentifier, name, type, cover, thumb, sellStatus, curPrice, oriPrice, url, channelCover, bookIdStr,
                books, 0,null , seriesPayStatus, 0, 0, updateTime);
    }

    /**
     * 获取图书列表
     */
    private ArrayList<Book> getMyBookList(String bookIdStr, boolean whetherGetPayInfo, int seriesPayed, String payedSeriesBookIdStr, boolean whetherGetBookStatus, int seriesBookLimit) throws SQLException {
        // An empty rule returns an empty list without querying.
        ArrayList<Book> books = new ArrayList<>();

        if (!TextUtils.isEmpty(bookIdStr)) {
            // With a limit, only the first ids of the rule are queried, so the kept books are the
            // first in the rule rather than the first in table order.
            String queryIdStr = bookIdStr;
            if (seriesBookLimit != -1) {
                String[] ids = bookIdStr.split(",");
                // Example: rule "5,3,9,7" with limit 2 queries "5,3"; limit 8 queries all four
                // ids; limit 0 queries "5" through Math.max, so the query never gets an empty id
                // list.
                queryIdStr = TextUtils.join(",", Arrays.copyOf(ids, Math.min(ids.length, Math.max(seriesBookLimit, 1))));
            }

            StringBuilder sb = DatabaseWorker.constructIdWithOrSql(queryIdStr, "book_id");

            Cursor c = BookshelfDatabase.getInstance().query("book", null, sb.toString(), null, null, null, null);

            try {
                if (c != null) {
                    int count = 0;

                    while (c.moveToNext()) {
                        Book book = createMyBook(c, whetherGetPayInfo, seriesPayed, payedSeriesBookIdStr, whetherGetBookStatus, true);
                        books.add(book);
                        count++;
                        // Stops reading rows once the limit is reached; with limit -1 every
                        // matching book is read.
                        if (seriesBookLimit != -1 && count >= seriesBookLimit){
                            break;
                        }
                    }

                    c.close();

                    // Sorted against the full rule, so books come back in rule order; ids without
                    // a local book row are skipped.
                    books = sortSeriesBooks(books, bookIdStr, seriesBookLimit);
                }
            } catch (Exception e) {
                throw new SQLException("fail to get books", e);
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }

        return books;
    }

    /**
     * 通过数据库实体图书
     */
    public Book createMyBook(Cursor c, boolean whetherGetPayInfo, int seriesPayed, String payedSeriesBookIdStr, boolean whetherGetBookStatus, boolean whetherGetLastPageNo) throws SQLException {
        // Reads every book column from the cursor's current row; the caller positions the cursor
        // and closes it.
        int id = c.getInt(c.getColumnIndex("book_id"));
        String identifier = c.getString(c.getColumnIndex("book_identifier"));
        int companyId = c.getInt(c.getColumnIndex("book_company_id"));
        String companyIdentifier = c.getString(c.getColumnIndex("book_company_identifier"));
        int page = c.getInt(c.getColumnIndex("book_page"));
        String name = c.getString(c.getColumnIndex("book_name"));
        int charge = c.getInt(c.getColumnIndex("book_charge"));
        double curPrice = c.getDouble(c.getColumnIndex("book_current_price"));
        double oriPrice = c.getDouble(c.getColumnIndex("book_original_price"));
        String cover = c.getString(c.getColumnIndex("book_cover"));
        String author = c.getString(c.getColumnIndex("book_author"));
        String copyright = c.getString(c.getColumnIndex("book_copyright"));
        String intro = c.getString(c.getColumnIndex("book_intro"));
        long updateTime = c.getLong(c.getColumnIndex("update_time"));

        long discountStart = c.getLong(c.getColumnIndex("discount_start"));
        long discountEnd = c.getLong(c.getColumnIndex("discount_end"));
        double discountPrice = c.getDouble(c.getColumnIndex("discount_price"));
        int trialPage = c.getInt(c.getColumnIndex("book_trial_page"));
        int type = c.getInt(c.getColumnIndex("book_type"));

        //获取图书购买状态
        int payed = 1;

        if (whetherGetPayInfo) {
            if (seriesPayed == 2) {
                payed = 2;
            } else {
                payed = PayDAO.getInstance().getItemPayStatus(MyApplication.instance.member.id, id, 1, payedSeriesBookIdStr);
            }
        }

        //计算最后页码
        int lastPageNo = 1;

        if (whetherGetLastPageNo){
            lastPageNo = getLastPageNo(id);
        }

        //获取下载状态
        int dStatus = 0;
        int dProgress = 0;

        if (whetherGetBookStatus){
            // The download info is read without a null check, so getBookDownloadInfo is expected
            // to return an object for any id.
            BookDownloadInfo downloadInfo = BookViewerWorker.getInstance().getBookDownloadInfo(id);
            dStatus = downloadInfo.dStatus;
            dProgress = downloadInfo.dProgress;
        }

        return new Book(id, identifier, companyId, companyIdentifier, name,
                author, copyright, charge, cover, curPrice, oriPrice, intro,
                page, payed, lastPageNo, dStatus, dProgress, updateTime, discountStart, discountEnd, discountPrice, trialPage, type);
    }

    /**
     * 计算最后一次阅读页码
     */
    private int getLastPageNo (int bookId) throws SQLException {
        // Reads the current member's record for the book; 0 when there is none, and the last row
        // when there are several.
        int page = 0;

        Cursor c = BookshelfDatabase.getInstance().query("read_record", new String[] {"last_page_no"}, "book_id = ? and member_id = ?",
                new String[]{String.valueOf(bookId), String.valueOf(MyApplication.instance.member.id)} , null, null, null);

        try {
            if (c != null) {
                while (c.moveToNext()) {
                    page = c.getInt(c.getColumnIndex("last_page_no"));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get last page no");
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return page;
    }

    /**
     * 对频道中系列排序
     * @param serieslist 未排序的频道中系列集合
     * @param seriesId 频道中系列ID列表
     * @return 排序完成后的频道中系列集合
     */
    private ArrayList<Series> sortChannelSeries(ArrayList<Series> serieslist, String seriesId) {
        // Lists with no or one series, or an empty id string, are returned unchanged. Otherwise
        // series are taken in id-string order, non-numeric tokens are skipped, a repeated id is
        // taken once, and series the string does not name are dropped. Example: series [7,3,5]
        // with ids "5,3,x,7" gives [5,3,7].
        ArrayList<Series> sortSeriesList = null;

        if (!(serieslist.isEmpty() || serieslist.size() == 1 || TextUtils.isEmpty(seriesId))) {
            sortSeriesList = new ArrayList<>();
            String[] split = seriesId.split(",");
            for (String s : split) {
                try {
                    if (!TextUtils.isEmpty(s)) {
                        int id = Integer.parseInt(s);
                        for (Series series : serieslist) {
                            if (series.id == id) {
                                // Breaking straight after remove keeps the for-each loop from
                                // stepping on after the list changed, which would raise
                                // ConcurrentModificationException.
                                serieslist.remove(series);
                                sortSeriesList.add(series);
                                break;
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    // 非数字的ID直接跳过
                }
            }
        }
        if (sortSeriesList == null) {
            sortSeriesList = serieslist;
        }
        return sortSeriesList;
    }

    /**
     * 对系列中图书列表排序
     * @param bookList 未排序的系列中图书集合
     * @param bookId 系列中图书ID列表
     * @return 排序完成后的系列中图书集合
     */
    private ArrayList<Book> sortSeriesBooks(ArrayList<Book> bookList, String bookId, int seriesBookLimit) {
        // Same ordering as sortChannelSeries, but a non-numeric token throws
        // NumberFormatException, which getMyBookList wraps as SQLException. With a limit, the loop
        // stops once that many books are placed; with 0 or 1 books the early return keeps the list
        // as it is.
        ArrayList<Book> sortBookList = null;
        if (!(bookList.isEmpty() || bookList.size() == 1 || TextUtils.isEmpty(bookId))) {
            sortBookList = new ArrayList<>();
            String[] split = bookId.split(",");
            int count = 0;
            for (String s : split) {
                int id = Integer.parseInt(s);
                for (Book book : bookList) {
                    if (book.id == id) {
                        // Removing the match means an id repeated in the rule is placed only once;
                        // the break right after remove avoids ConcurrentModificationException.
                        bookList.remove(book);
                        sortBookList.add(book);
                        count++;
                        break;
                    }
                }
                if (seriesBookLimit != -1 && count >= seriesBookLimit){
                    break;
                }
            }
        }

        if (sortBookList == null) {
            sortBookList = bookList;
        }
        return sortBookList;
    }

    /**
     * 获取单个图书 无series信息
     */
    public Book getMyBookById(int bookId, boolean whetherGetPayInfo, int seriesPayed, String payedSeriesBookIdStr, boolean whetherGetBookStatus, boolean whetherGetLastPageNo) throws SQLException {
        // Returns null when the book is not stored; with several matching rows the last one is
        // returned.
        Book book = null;

        Cursor c = BookshelfDatabase.getInstance().query("book", null, "book_id = " + bookId, null, null, null, null);

        try {
            if (c != null) {
                while (c.moveToNext()) {
                    book = createMyBook(c, whetherGetPayInfo, seriesPayed, payedSeriesBookIdStr, whetherGetBookStatus, whetherGetLastPageNo);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book with payed by id", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return book;
    }

    /**
     * 获取用于下载的单个Book（不含购买状态、下载状态和阅读页码）
     */
    public Book getMyBookForDownload(int bookId) throws SQLException {
        // With every flag off the book carries payed 1, download status and progress 0, and last
        // page 1.
        return getMyBookById(bookId, false, 1, null, false, false);
    }

    /**
     * 返回带payed属性的 book对象 充分考虑图书在系列中情况
     */
    public Book getMyBookForViewer(int bookId) throws SQLException {
        // A series status of 1 means the book's own pay status is looked up, with the paid-series
        // string, alongside download status and last page.
        String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();

        return getMyBookById(bookId, true, 1, payedSeriesBookIdStr, true, true);
    }

    /**
     * 清空categories，并插入新数据
     */
    public void putCategoryList(ArrayList<Category> list) throws SQLException{
        // An empty list returns before anything is deleted, so the stored categories remain; this
        // differs from insertMyChannelList, which clears on an empty list.
        if (list.isEmpty()) {
            return;
        }

        SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
        db.beginTransaction();

        try {
            // The where clause "1 = 1" deletes every category row; the delete and all inserts
            // share one transaction, and category_child is not touched.
            db.delete("category",  "1 = 1" , null);

            ContentValues values = new ContentValues();

            int size = list.size();

            for (int i = 0; i < size; i++) {
                Category category = list.get(i);
                values.clear();

                values.put("category_id", category.id);
                values.put("category_name", category.name);
                values.put("category_book_count", category.count);
                values.put("category_order", category.order);
                values.put("category_open_book_count", category.openCount);

                db.insert("category", "category_id", values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put index list", e);
        } finally {
            db.endTransaction();
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }
    
    /**
     * Deletes all children of one parent as a single statement outside any transaction.
     */
    public void clearChileCategoryById(int parentId) throws SQLException {
        String whereClause = "category_parent_id = ?";
        String[] whereArgs = new String[]{String.valueOf(parentId)};

        BookshelfDatabase.getInstance().delete("category_child", whereClause, whereArgs);
    }

    /**
     * 插入子分类列表
     */
    public void putCategoryChildrenList(ArrayList<CategoryChild> list, int parentId) throws SQLException{
        // Upserts children by category_child_id; stored children of this parent that are missing
        // from the list remain, so clearChileCategoryById must run first for a full replace.
        if (!list.isEmpty()) {
            ContentValues values = new ContentValues();

            SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
            db.beginTransaction();

            // The id list spans every parent, so a child id stored under another parent is updated
            // and its category_parent_id changed to parentId.
            ArrayList<Integer> idList = getIdList(db, "category_child", "category_child_id");

            try {
                for (int i = 0; i < list.size(); i++) {
                    CategoryChild child = list.get(i);
                    values.clear();

                    values.put("category_child_id", child.id);
                    values.put("category_parent_id", parentId);
                    values.put("category_name", child.name);
                    values.put("category_book_count", child.count);
                    values.put("category_order", child.order);
                    values.put("category_open_book_count", child.openCount);

                    if (idList.contains(child.id)) {
                        db.update("category_child", values, "category_child_id = " + child.id, null);
                    } else {
                        db.insert("category_child", "category_child_id", values);
                    }
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("put category children list error", e);
            } finally {
                db.endTransaction();
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 获取分类列表
     */
    public ArrayList<Category> getCategories() throws SQLException {
        // Categories come sorted by category_order, and each one runs a separate query for its
        // children.
        int id, order, count, openCount;
        String name;
        ArrayList<Category> categories = new ArrayList<>();

        Cursor c = BookshelfDatabase.getInstance().query("category", null, null, null, null, null, "category_order");

        try {
            if (c != null) {
                while (c.moveToNext()) {
                    id = c.getInt(c.getColumnIndex("category_id"));
                    count = c.getInt(c.getColumnIndex("category_book_count"));
                    name = c.getString(c.getColumnIndex("category_name"));
                    order = c.getInt(c.getColumnIndex("category_order"));
                    openCount = c.getInt(c.getColumnIndex("category_open_book_count"));

                    ArrayList<CategoryChild> childList = getCategoryChildren(id);

                    //分类图书数和子分类数都为零时不显示该分类
                    if (count == 0 && childList.isEmpty()){
                        continue;
                    }

                    Category category = new Category(id, name, count, childList, order, openCount);
                    categories.add(category);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get categories", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return categories;
    }

    /**
     * 获取分类的子目录列表
     */
    private ArrayList<CategoryChild> getCategoryChildren(int parentId) throws SQLException {
        // Children of one parent, sorted by category_order.
        int id, pid, order, count, openCount;
        String name;
        ArrayList<CategoryChild> childList = new ArrayList<>();

        Cursor c = BookshelfDatabase.getInstance().query("category_child", null, "category_parent_id = " + parentId, null, null, null, "category_order");

        try {
            if (c != null) {
                while (c.moveToNext()) {
                    id = c.getInt(c.getColumnIndex("category_child_id"));
                    pid = c.getInt(c.getColumnIndex("category_parent_id"));
                    order = c.getInt(c.getColumnIndex("category_order"));
                    name = c.getString(c.getColumnIndex("category_name"));
                    count = c.getInt(c.getColumnIndex("category_book_count"));
                    openCount = c.getInt(c.getColumnIndex("category_open_book_count"));

                    CategoryChild child = new CategoryChild(id, pid, name, count, order, openCount);

                    childList.add(child);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get child list", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return childList;
    }

    /**
     * Writes the open-book count to the top-level category; the child table is tried only when
     * BookshelfDatabase.update returns -1.
     */
    public void whetherUpdateCategory(int id, int count) throws SQLException {
        ContentValues values = new ContentValues();

        values.put("category_open_book_count", count);

        int c = BookshelfDatabase.getInstance().update("category",
                values, "category_id = ?", new String[]{String.valueOf(id)});

        if (c == -1) {
            BookshelfDatabase.getInstance().update("category_child",
                    values, "category_child_id = " + id, null);
        }
    }

    /**
     * Replaces the whole keyword table in one transaction; there is no empty check, so an empty
     * list clears it.
     */
    public void putKeywordList(ArrayList<String> keywordList) throws SQLException {
        ContentValues v = new ContentValues();

        SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
        db.beginTransaction();

        try {
            db.delete("search", "1 = 1", null);

            for (int i = 0; i < keywordList.size(); i++) {
                String keyword = keywordList.get(i);
                v.clear();
                v.put("search_keyword", keyword);
                db.insert("search", "search_keyword", v);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("put keyword list error", e);
        } finally {
            db.endTransaction();
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    public ArrayList<String> getKeywordList() throws SQLException {
        // Null is returned only when the cursor is null; otherwise a possibly empty list in table
        // order, since no ORDER BY is given.
        ArrayList<String> keywordList = null;

        Cursor c = BookshelfDatabase.getInstance().query("search", null, null, null, null, null, null);

        try {
            if (c != null) {
                keywordList = new ArrayList<>();

                while (c.moveToNext()) {
                    String keyword = c.getString(c.getColumnIndex("search_keyword"));
                    keywordList.add(keyword);
                }

                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get keyword list", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return keywordList;
    }

    /**
     * Keeps one row per member and word: an existing pair gets its search_time refreshed, a new
     * pair is inserted. The cursor is closed before the write.
     */
    public void putSearchRecord(String word) throws SQLException {
        ContentValues v = new ContentValues();
        v.put("member_id", MyApplication.instance.member.id);
        v.put("search_word", word);
        v.put("search_time", System.currentTimeMillis());

        String selection = "member_id = ? and search_word = ?";
        String[] selectionArgs = new String[]{String.valueOf(MyApplication.instance.member.id), word};

        Cursor c = BookshelfDatabase.getInstance().query("search_record", new String[] {"member_id"},
                selection, selectionArgs, null, null, null);

        try {
            int count = 0;

            if (c != null){
                count = c.getCount();
                c.close();
            }

            if (count == 0) {
                BookshelfDatabase.getInstance().insert("search_record", "member_id", v);
            } else {
                BookshelfDatabase.getInstance().update("search_record", v, selection, selectionArgs);
            }
        } catch (Exception e) {
            throw new SQLException("fail to put search record", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    public ArrayList<String> getSearchRecord() throws SQLException {
        // Returns at most the 20 most recent words for the current member, newest first; null only
        // when the cursor is null.
        ArrayList<String> record = null;

        String sql = "SELECT search_word FROM search_record  WHERE member_id = " + MyApplication.instance.member.id
                + " ORDER BY search_time DESC LIMIT 20";

        Cursor c = BookshelfDatabase.getInstance().rawQuery(sql, null);

        try {
            if (c != null) {
                record = new ArrayList<>();
                while (c.moveToNext()) {
                    String word = c.getString(c.getColumnIndex("search_word"));
                    record.add(word);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get search record", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return record;
    }

    public void clearSearchRecord() throws SQLException {
        // Removes every search record of the current member and leaves other members' history.
        BookshelfDatabase.getInstance().delete("search_record",
                " member_id = " + MyApplication.instance.member.id, null);
    }

    /**
     * Inserts a shelf entry only when none exists and none of member id, id and type is -1. Only a
     * successful insert sends the broadcasts and the statistic; type 1 sends the book broadcast
     * and any other type the series one. Returns -1 when skipped.
     */
    public long insertCollWithCollCheck(int memberId, int id, int type) throws SQLException{
        int collStatus = getItemCollStatus(id, type, memberId);

        long result = -1;

        if (collStatus == 0 && memberId != -1 && id != -1 && type != -1) {
            result = insertCollTable(memberId, id, type);
        }

        if (result != -1){
            if (type == 1){
                BroadcastTool.sendBookAddCollToDetail(id);
            } else {
                BroadcastTool.sendSeriesAddCollToDetail(id);
            }
            BroadcastTool.sendAddDelCollectionToBS();
            StatisticWorker.addBookshelf(id, MyApplication.instance.appInfo.companyId, type);
        }

        return result;
    }

    private long insertCollTable(int memberId, int id, int type) throws SQLException {
        // New shelf entries get the current time and order_no 0; the result of
        // BookshelfDatabase.insert is passed back unchanged.
        ContentValues v = new ContentValues();
        v.put("member_id", memberId);
        v.put("id", id);
        v.put("type", type);
        v.put("add_time", System.currentTimeMillis());
        v.put("order_no", 0);

        long result = BookshelfDatabase.getInstance().insert("book_shelf", "id", v);

        return result;
    }

    /**
     * 从书架表中删除指定图书
     */
    public void delCollBookFromList(ArrayList<ShelfItem> toRemove) throws SQLException {
        // Issues one delete per item with no transaction, and always with type 1, so series
        // entries in the list are not removed.
        for (ShelfItem shelfItem : toRemove) {
            BookshelfDatabase.getInstance().delete("book_shelf", "member_id = " +
                    MyApplication.instance.member.id + " and id = " + shelfItem.goods.id + " and type = 1", null);
        }
    }

    /**
     * 阅读器户的登录状态改变时，图书是否需要添加到数据库中
     */
    public long whetherAddCollInViewerLogin(int id) throws SQLException {
        // Adds the book to the current member's shelf when absent, without the broadcasts and
        // statistic that insertCollWithCollCheck sends; returns -1 when the book is already there.
        long result = -1;
        int coll = getItemCollStatus(id, 1, MyApplication.instance.member.id);

        if (coll == 0) {
            result = insertCollTable(MyApplication.instance.member.id, id, 1);
        }

        return result;
    }


    public int getItemCollStatus(int id, int type, int memberId) throws SQLException{
        // 1 when any matching shelf row exists, 0 otherwise, and also 0 when the cursor is null.
        int coll = 0;

        String selection = " member_id = " + memberId + " and id = " + id + " and type = " + type;

        Cursor c = BookshelfDatabase.getInstance().query("book_shelf",
                new String[] {"id"}, selection, null, null, null, null);

        try {
            if (c != null) {
                coll = (c.getCount() == 0) ? 0 : 1;
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check coll", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return coll;
    }

    public void insertReadRecord(int bookId, int lastPageNo) throws SQLException {
        // Does nothing when no member is set. The delete then insert keeps one record per book and
        // member, as two separate calls rather than one transaction.
        if (MyApplication.instance.member != null) {
            ContentValues values = new ContentValues();
            values.put("member_id", MyApplication.instance.member.id);
            values.put("book_id", bookId);
            values.put("last_page_no", lastPageNo);
            values.put("last_read_time", System.currentTimeMillis());

            String selection = "book_id = ? and member_id = ?";
            String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(MyApplication.instance.member.id)};

            BookshelfDatabase.getInstance().delete("read_record", selection, selectionArgs);
            BookshelfDatabase.getInstance().insert("read_record", "book_id", values);
        }
    }

    public void deleteReadRecordByIds(ArrayList<Integer> recordIds) throws SQLException {
        // Each id is used as a book_id and matched only within the current member's records.
        for (Integer recordId : recordIds) {
            String[] selectionArgs = new String[]{String.valueOf(recordId), String.valueOf(MyApplication.instance.member.id)};
            BookshelfDatabase.getInstance().delete("read_record", "book_id = ? and member_id = ?", selectionArgs);
        }
    }

    public void deleteReadRecordByMember() throws SQLException {
        // Deletes every read record of the current member.
        BookshelfDatabase.getInstance().delete("read_record", "member_id = ?", new String[]{String.valueOf(MyApplication.instance.member.id)});
    }

    /**
     * Inserts every message in one transaction with no check for an existing message_id, so saving
     * the same message twice stores it twice.
     */
    public void putMessageList(ArrayList<Message> messages, int userId) throws SQLException {
        if (!messages.isEmpty()) {
            ContentValues values;

            values = new ContentValues();

            int size = messages.size();

            SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
            db.beginTransaction();

            try {
                for (int i = 0; i < size; i++) {

                    Message msg = messages.get(i);

                    values.clear();
                    values.put("member_id", msg.memberId);
                    values.put("member_type", msg.memberType);
                    values.put("message_read_status", msg.readStatus);
                    values.put("message_content", msg.content);
                    values.put("message_title", msg.title);
                    values.put("message_id", msg.id);
                    values.put("message_time", msg.time);
                    values.put("accessory_type", msg.accessoryType);
                    values.put("accessory_content", msg.accessoryContent);
                    values.put("accessory_accessory", msg.accessoryAccessory);

                    db.insert("message", "member_id", values);
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("put msg list error", e);
            } finally {
                db.endTransaction();
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }

        // Runs for an empty list too; it is not reached when the insert transaction throws.
        PayDAO.getInstance().insertOrUpdatePurchaseByMsgList(messages, userId);
    }

    public ArrayList<Message> getMessage(int memberId, int memberType) throws SQLException {
        // Messages for the member and member type, newest first; each row may run further book or
        // series queries for its attachment.
        ArrayList<Message> messages = new ArrayList<>();

        String selection = " member_id = " + memberId
                + " and member_type = " + memberType;

        String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();

        Cursor c = BookshelfDatabase.getInstance().query("message", null, selection, null, null, null, "message_time DESC");

        try {
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getInt(c.getColumnIndex("message_id"));
                    int status = c.getInt(c.getColumnIndex("message_read_status"));
                    long time = c.getLong(c.getColumnIndex("message_time"));
                    String content = c.getString(c.getColumnIndex("message_content"));
                    String title = c.getString(c.getColumnIndex("message_title"));
                    int accessoryType = c.getInt(c.getColumnIndex("accessory_type"));

                    String accessoryContent = c.getString(c.getColumnIndex("accessory_content"));

                    String activateCode = c.getString(c.getColumnIndex("accessory_accessory"));

                    Goods goods = getMsgGoods(accessoryType, accessoryContent, payedSeriesBookIdStr);

                    // Messages without attached goods carry payed 1.
                    int payed = goods == null ? 1 : goods.payed;

                    boolean addFlag = true;

                    // 附件为图书或系列时，本地找不到对应商品则不显示该消息
                    if (accessoryType == 1 || accessoryType == 2) {
                        addFlag = goods != null;
                    }

                    if (addFlag) {
                        Message msg = new Message(id, content, title, time, accessoryType, accessoryContent, activateCode, payed, goods, status, memberId, memberType);
                        messages.add(msg);
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get message", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return messages;
    }

    /**
     * Returns null for empty or non-numeric content and for any type other than 1 or 2. Type 1
     * loads the book with pay status but no download status or last page; type 2 loads the series
     * with pay lookup and a limit of -1, so all its books are loaded.
     */
    private Goods getMsgGoods(int accessoryType, String accessoryContent, String payedSeriesBookIdStr) throws SQLException {
        Goods goods = null;

        if (!TextUtils.isEmpty(accessoryContent)) {
            try {
                int goodsId = Integer.parseInt(accessoryContent);

                if (accessoryType == 1) {
                    goods = getMyBookById(goodsId, true, 1, payedSeriesBookIdStr, false, false);
                } else if (accessoryType == 2) {
                    goods = getSeriesById(goodsId, 1, true, payedSeriesBookIdStr, false, -1);
                }
            } catch (NumberFormatException e) {
                // 附件内容不是数字ID时没有对应商品
            }
        }

        return goods;
    }

    public void updateMessageReadById(int msgId, int memberId) throws SQLException {
        // Sets the read status to 2 for one message of the member; getNotReadMsgCount counts only
        // status 1.
        ContentValues values = new ContentValues();

        values.put("message_read_status", 2);

        BookshelfDatabase.getInstance().update("message", values, "member_id = " + memberId + " and message_id = " + msgId, null);
    }

    public int getNotReadMsgCount(int memberId) throws SQLException {
        // Counts the member's messages whose read status is 1; 0 when the cursor is null.
        int count = 0;

        Cursor c = BookshelfDatabase.getInstance().query("message", new String[]{"message_id"},
                "member_id = " + memberId + " and message_read_status = 1",
                null, null, null, null);

        try {
            if (c != null){
                count = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get not read message count", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return count;
    }

    /**
     * For each purchase, an item missing locally, or a series without a stored rule, is fetched
     * through DetailWorker; otherwise the stored row is patched. Type 1 patches book name, cover
     * and author; any other type patches the series name and, when the cover is non-empty, its
     * thumb.
     */
    public void updateItemByPurchaseList(ArrayList<Purchase> purchases) throws SQLException {
        ContentValues values = new ContentValues();
        String tblName;
        String whereClause;
        for (Purchase purchase : purchases) {
            // The shared ContentValues is cleared per purchase, so book keys never reach a series
            // update.
            values.clear();

            if (purchase.type == 1) {
                tblName = "book";
                whereClause = "book_id = " + purchase.id;

                values.put("book_id", purchase.id);
                values.put("book_name", purchase.name);
                values.put("book_cover", purchase.cover);
                values.put("book_author", purchase.author);
            } else {
                tblName = "series";
                whereClause = "series_id = " + purchase.id;

                values.put("series_name", purchase.name);

                if (!TextUtils.isEmpty(purchase.cover)) {
                    values.put("series_thumb", purchase.cover);
                }
            }

            if (!itemIsExistsWithSeriesBookStrCheck(purchase.type, purchase.id)) {
                DetailWorker.getAndUpdateItemById(purchase.id, purchase.type, purchase.companyId, purchase.companyIdentifier, purchase.identifier);
            } else {
                BookshelfDatabase.getInstance().update(tblName, values, whereClause, null);
            }

        }
    }

    public void setAddCountDef(int id) throws SQLException {
        // Resets the current member's type-2 shelf entry count to 0, the value
        // updateSeriesAndAddCount replaces when new books appear.
        ContentValues v = new ContentValues();
        v.put("item_add_book_count", 0);
        BookshelfDatabase.getInstance().update("book_shelf", v,
                "member_id = " + MyApplication.instance.member.id + " and type = 2 and id = " + id, null);
    }

    public String getSeriesBookId(int id) throws SQLException {
        // Returns "" when no row matches; a stored NULL comes back as null from getString, so
        // callers can receive either.
        String seriesBookId = "";

        Cursor c = BookshelfDatabase.getInstance().query("series",
                new String[] {"series_book_id"}, "series_id = " + id, null, null, null, null);

        try {
            if (c != null){
                while (c.moveToNext()){
                    seriesBookId = c.getString(c.getColumnIndex("series_book_id"));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get series book id", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return seriesBookId;
    }

    /**
     * 保存通告列表
     * @param dataList 通告列表
     */
    public void putServiceList(ArrayList<ServiceModel> dataList, int memberId) throws SQLException {

        // Existence and the update target use the memberId parameter, while the stored
        // service_member_id comes from each model's own memberId. Example: a model with read type
        // 1 and only a stored row of read type -1 is not found, so insertJoinService deletes the
        // -1 row and inserts the new one.
        if (dataList ==null || dataList.isEmpty()) return;

        ContentValues cv = new ContentValues();

        for (ServiceModel serviceModel: dataList) {

            //CV  settings
            setServiceCV(cv, serviceModel.id, serviceModel.memberId, serviceModel.title, serviceModel.date, serviceModel.content, serviceModel.url, serviceModel.readType);

            boolean exist = serviceIsExistByType(serviceModel.id, memberId, serviceModel.readType);

            if (exist) {
                updateServiceByMemberId(cv, serviceModel.id, memberId);
            } else {
                insertJoinService(memberId, cv, serviceModel.id);
            }
        }
    }

    /**
     * 插入标记已读通告
     * @param cv [ID,已读类型]
     */
    public void insertReadService(ContentValues cv) throws SQLException {
        // A plain insert with no duplicate check; each call adds a row.
        BookshelfDatabase.getInstance().insert("service", "service_id", cv);
    }

    /**
     * 插入（覆盖）参与通告
     * @param memberId memberId
     * @param cv [ID,已读类型]
     */
    public void insertJoinService(int memberId, ContentValues cv, int serviceId) throws SQLException {

        // Only the member's read-type -1 row for this notice is deleted before the insert; a row
        // of any other read type with the same id remains.
        String selection = "service_id = ? AND service_member_id = ? AND service_read_type = ?";
        String[] selectionArgs = new String[]{String.valueOf(serviceId), String.valueOf(memberId), String.valueOf(-1)};

        BookshelfDatabase.getInstance().delete("service", selection, selectionArgs);
        BookshelfDatabase.getInstance().insert("service", "service_id", cv);
    }

    /**
     * 更新参与通告
     * @param cv cv
     * @param serviceId serviceId
     */
    public void updateServiceByMemberId(ContentValues cv, int serviceId, int memberId) throws SQLException {

        // Matches on notice id and member only, so every row of that pair is rewritten, whatever
        // its read type.
        String selection = "service_id = ? AND service_member_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(serviceId), String.valueOf(memberId)};

        BookshelfDatabase.getInstance().update("service", cv, selection, selectionArgs);
    }

    /**
     * ServiceCV
     * @param cv cv
     * @param id id
     * @param memberId memberId
     * @param title title
     * @param date date
     * @param content content
     * @param url url
     * @param readType readType
     */
    public void setServiceCV(ContentValues cv, int id, int memberId, String title, long date, String content, String url, int readType) {

        // Clears the object first so one ContentValues can be reused across the loop in
        // putServiceList.
        cv.clear();
        cv.put("service_id", id);
        cv.put("service_member_id", memberId);
        cv.put("service_title", title);
        cv.put("service_date", date);
        cv.put("service_content", content);
        cv.put("service_url", url);
        cv.put("service_read_type", readType);
    }

    /**
     * getServiceList
     * @param memberId memberId
     * @return [已读列表，参与列表]
     */
    public ArrayList<ArrayList<ServiceModel>> getServiceList(int memberId) throws SQLException{

        // Returns exactly two lists, either possibly empty: read type -1 in the first, read type 1
        // in the second; rows of any other read type are dropped. The member id on each model
        // comes from the parameter, since that column is not queried.
        ArrayList<ServiceModel> serviceReadList = new ArrayList<>();
        ArrayList<ServiceModel> serviceJoinList = new ArrayList<>();

        String[] columns = new String[]{
                "service_id",
                "service_title",
                "service_date",
                "service_content",
                "service_url",
                "service_read_type"
        };

        String selection = "service_member_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(memberId)};

        Cursor c = BookshelfDatabase.getInstance().query("service", columns, selection, selectionArgs, null, null, null);

        try {
            if (c != null) {
                while (c.moveToNext()) {
                    int serviceId = c.getInt(c.getColumnIndex("service_id"));
                    String serviceTitle = c.getString(c.getColumnIndex("service_title"));
                    long serviceDate = c.getLong(c.getColumnIndex("service_date"));
                    String serviceContent = c.getString(c.getColumnIndex("service_content"));
                    String serviceUrl = c.getString(c.getColumnIndex("service_url"));
                    int serviceReadType = c.getInt(c.getColumnIndex("service_read_type"));

                    ServiceModel serviceModel = new ServiceModel(serviceId, memberId, serviceTitle, serviceDate, serviceContent, serviceUrl, serviceReadType);

                    if (serviceReadType == -1) {
                        serviceReadList.add(serviceModel);
                    } else if (serviceReadType == 1) {
                        serviceJoinList.add(serviceModel);
                    }
                }

                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get service list", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        ArrayList <ArrayList<ServiceModel>> result = new ArrayList<>();
        result.add(serviceReadList);
        result.add(serviceJoinList);
        return result;
    }

    /**
     * 根据通告id和类型检查通告是否存在
     * @param serviceId serviceId
     * @param memberId memberId
     * @param readType readType
     * @return serviceIsExist
     */
    public boolean serviceIsExistByType(int serviceId, int memberId, int readType) throws SQLException {

        // false when the cursor is null or no row matches the notice id, member and read type.
        boolean exist = false;

        String[] columns = new String[]{
                "service_id",
        };

        String selection = "service_id = ? AND service_member_id = ? AND service_read_type = ?";

        String[] selectionArgs = new String[]{String.valueOf(serviceId), String.valueOf(memberId), String.valueOf(readType)};

        Cursor c = BookshelfDatabase.getInstance().query("service", columns, selection, selectionArgs, null, null, null);

        try {
            if (c != null) {
                exist = true;

                if (c.getCount() == 0) {
                    exist = false;
                }

                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to service is exist", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return exist;
    }
}
