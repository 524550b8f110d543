/*
 * Keeps a book viewer's local SQLite data and reads it back: book metadata, link settings, menus,
 * page background music, links, media lists, download progress, file download tasks and bookmarks.
 * Batch writers replace a book's rows and build file tasks, each wrapping its inserts in one
 * transaction. insertDownloadQuest reads back the stored link, page-BGM and media rows and turns
 * them into file_info tasks, each with a type, page and sort order. The getters rebuild entity
 * objects or player-ready MediaBaseEntity values from those tables. Every public query releases
 * the shared database through ViewerDatabase.closeDatabase in a finally block.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.tool.ViewerDatabase;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.viewerentity.BookInfo;
import com.bravano.vvportal.viewer.viewerentity.BookLink;
import com.bravano.vvportal.viewer.viewerentity.BookMedia;
import com.bravano.vvportal.viewer.viewerentity.BookMenu;
import com.bravano.vvportal.viewer.viewerentity.DownloadInfo;
import com.bravano.vvportal.viewer.viewerentity.FileInfo;
import com.bravano.vvportal.viewer.viewerentity.LinkSetting;
import com.bravano.vvportal.viewer.viewerentity.PageBGM;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * All state lives in the database behind ViewerDatabase. The only fields are the singleton
 * reference and a constant, so one instance is shared by every caller.
 */
public class ViewerDAO {

    // key handed to the player to decrypt downloaded media
    private static final String MEDIA_DECRYPT_KEY = "YOUR_MEDIA_DECRYPT_KEY";

    /**
     * The field is volatile so that a thread passing the unlocked null check in getInstance never
     * sees a reference to a partly built object.
     */
    private static volatile ViewerDAO instance;

    private ViewerDAO() {
    }

    /**
     * Double-checked locking. The first check skips the lock once the instance exists. The second
     * check, inside the lock, stops two threads that both saw null from each building their own
     * instance.
     */
    public static ViewerDAO getInstance() {
        if (instance == null) {
            synchronized (ViewerDAO.class) {
                if (instance == null) {
                    instance = new ViewerDAO();
                }
            }
        }

        return instance;
    }

    /**
     * Replaces the book's metadata row. It deletes any row with the same book_id, then inserts the
     * new values, in one transaction, so a failure in between leaves the old row in place. A null
     * argument does nothing and never opens the database.
     */
    public void resetBookInfo(BookInfo mBookInfo) throws SQLException {
        if (mBookInfo != null) {
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                String whereClause = "book_id=?";
                String[] whereArgs = new String[]{String.valueOf(mBookInfo.bookId)};
                // The delete comes first so that repeated calls for one book leave a single
                // book_info row, which getBookInfoById relies on when it reads one row.
                db.delete("book_info", whereClause, whereArgs);

                ContentValues cv = getBookInfoCV(mBookInfo);

                db.insert("book_info", "book_id", cv);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // Any runtime failure, such as a closed database, is wrapped in
                // java.sql.SQLException. Because setTransactionSuccessful was not reached,
                // endTransaction in the finally block rolls back the delete.
                throw new SQLException("add book info data error", e);
            } finally {
                // endTransaction must come before closeDatabase so the commit or rollback runs on
                // a still-open handle.
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Maps every BookInfo field to its book_info column. The column names must match the list read
     * in getBookInfoById, or a value is written but never read back.
     */
    @NonNull
    private ContentValues getBookInfoCV(BookInfo mBookInfo) {
        ContentValues cv = new ContentValues();
        cv.put("book_id", mBookInfo.bookId);
        cv.put("book_page", mBookInfo.bookPage);
        cv.put("book_free_page", mBookInfo.bookFreePage);
        cv.put("book_size", mBookInfo.bookSize);
        cv.put("book_width", mBookInfo.bookWidth);
        cv.put("book_height", mBookInfo.bookHeight);
        cv.put("book_bgm", mBookInfo.bookBGM);
        cv.put("book_bgm_start", mBookInfo.bookBgmStart);
        cv.put("book_bgm_end", mBookInfo.bookBgmEnd);
        cv.put("book_bgm_loop", mBookInfo.bookBgmLoop);
        cv.put("book_page_bgm_loop", mBookInfo.pageBgmLoop);
        cv.put("book_display", mBookInfo.bookDisplay);
        cv.put("book_menu_visible", mBookInfo.bookMenuVisible);
        cv.put("book_file_url", mBookInfo.bookFileUrl);
        cv.put("book_font_url", mBookInfo.bookFontUrl);
        cv.put("book_type", mBookInfo.bookType);
        cv.put("book_update_time", mBookInfo.bookUpdateTime);
        cv.put("book_big_zip_url", mBookInfo.bookBigZipUrl);
        cv.put("book_big_pdf_url", mBookInfo.bookBigPdfUrl);
        cv.put("book_first_pdf_url", mBookInfo.bookFirstPdfUrl);
        cv.put("book_big_pdf_map_url", mBookInfo.bookBigPdfMapUrl);
        cv.put("book_big_auth_url", mBookInfo.bookBigAuthUrl);
        cv.put("book_big_auth_map_url", mBookInfo.bookBigAuthMapUrl);
        return cv;
    }

    /**
     * Removes every link-setting row of one book through the ViewerDatabase helper, outside any
     * transaction here. Callers pair it with insertLinkSetting to replace a book's settings.
     */
    public void deleteLinkSettingById(int bookId) throws SQLException {
        String whereClause = "link_book_id=?";
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        ViewerDatabase.getInstance().delete("book_link_setting", whereClause, whereArgs);
    }

    /**
     * Inserts every LinkSetting in one transaction. The list is raw, so an element of another type
     * throws ClassCastException, which becomes SQLException and rolls back the whole batch. A null
     * or empty list skips the database entirely.
     */
    public void insertLinkSetting(ArrayList settingArr) throws SQLException {
        if (settingArr != null && !settingArr.isEmpty()) {
            // One ContentValues is reused for every row and cleared at the start of each loop, so
            // no column from the previous item carries over.
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                int size = settingArr.size();
                for (int i = 0; i < size; i++) {
                    LinkSetting ls = (LinkSetting) settingArr.get(i);
                    cv.clear();
                    cv.put("link_book_id", ls.getLinkBookId());
                    cv.put("link_type", ls.getLinkType());
                    cv.put("link_display", ls.getLinkDisplay());
                    cv.put("link_border_color", ls.getLinkBorderColor());
                    cv.put("link_fill_color", ls.getLinkFillColor());
                    cv.put("link_border_opacity", ls.getLinkBorderOpacity());
                    cv.put("link_fill_opacity", ls.getLinkFillOpacity());
                    cv.put("link_blink", ls.getLinkBlink());
                    db.insert("book_link_setting", "link_book_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("insert link setting error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    public void deleteBookMenuById(int bookId) throws SQLException {
        String whereClause = "menu_book_id=?";
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        ViewerDatabase.getInstance().delete("book_menu", whereClause, whereArgs);
    }

    /**
     * Inserts menu entries for a book in one transaction, with the same shape as
     * insertLinkSetting: a raw list cast to BookMenu, one reused ContentValues, and all-or-nothing
     * on an exception. menu_order is stored as given and later drives the sort in getBookMenu.
     */
    public void insertBookMenu(ArrayList menuArr) throws SQLException {
        if (menuArr != null && !menuArr.isEmpty()) {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                int size = menuArr.size();
                for (int i = 0; i < size; i++) {
                    BookMenu menu = (BookMenu) menuArr.get(i);
                    cv.clear();
                    cv.put("menu_book_id", menu.menuBookId);
                    cv.put("menu_level", menu.menuLevel);
                    cv.put("menu_page", menu.menuPage);
                    cv.put("menu_order", menu.menuOrder);
                    cv.put("menu_value", menu.menuValue);
                    db.insert("book_menu", "menu_book_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("insert book menu error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    public void deletePageBGMById(int bookId) throws SQLException {
        String whereClause = "bgm_book_id=?";
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        ViewerDatabase.getInstance().delete("book_page_bgm", whereClause, whereArgs);
    }

    /**
     * Inserts page background music rows in one transaction. These rows are later read both by
     * getAudioMediaIdListByPageBgm, when file tasks are built, and by getPageBgmByPageNo, during
     * playback, so they must exist before insertDownloadQuest runs.
     */
    public void insertPageBGM(ArrayList pageBgmArr) throws SQLException {
        if (pageBgmArr != null && !pageBgmArr.isEmpty()) {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                int size = pageBgmArr.size();
                for (int i = 0; i < size; i++) {
                    PageBGM pb = (PageBGM) pageBgmArr.get(i);
                    cv.clear();
                    // bgm_id is written explicitly and later returned as objId of the page BGM
                    // entity.
                    cv.put("bgm_id", pb.getBgmId());
                    cv.put("bgm_book_id", pb.getBgmBookId());
                    cv.put("bgm_book_page", pb.getBgmBookPage());
                    cv.put("bgm_media_id", pb.getBgmMediaId());
                    cv.put("bgm_start", pb.getBgmStart());
                    cv.put("bgm_end", pb.getBgmEnd());
                    db.insert("book_page_bgm", "bgm_book_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("insert page bgm error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes a book's link rows. It uses the same link_book_id column name as
     * deleteLinkSettingById but works on the book_link table.
     */
    public void deleteBookLinkById(int bookId) throws SQLException {
        String whereClause = "link_book_id=?";
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        ViewerDatabase.getInstance().delete("book_link", whereClause, whereArgs);
    }

    /**
     * Stores the links that insertDownloadQuest later scans for show and event media ids and that
     * getBookLinkData turns into player entities. The list is typed, so no cast is needed, but one
     * failing row still rolls back all of them.
     */
    public void insertBookLink (ArrayList<BookLink> linkArr) throws SQLException {
        if (linkArr != null && !linkArr.isEmpty()) {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                int size = linkArr.size();
                for (int i = 0; i < size; i++) {
                    BookLink bookLink = linkArr.get(i);
                    cv.clear();
                    cv.put("link_id", bookLink.getLinkId());
                    cv.put("link_book_id", bookLink.getLinkBookId());
                    cv.put("link_page", bookLink.getLinkPage());
                    cv.put("link_pos_x", bookLink.getLinkPositionX());
                    cv.put("link_pos_y", bookLink.getLinkPositionY());
                    cv.put("link_pos_w", bookLink.getLinkPositionW());
                    cv.put("link_pos_h", bookLink.getLinkPositionH());
                    cv.put("link_show_type", bookLink.getLinkShowType());
                    cv.put("link_show_value", bookLink.getLinkShowValue());
                    cv.put("link_event_type", bookLink.getLinkEventType());
                    cv.put("link_event_value", bookLink.getLinkEventValue());
                    cv.put("link_show_font_color", bookLink.getLinkShowFontColor());
                    cv.put("link_show_font_size", bookLink.getLinkShowFontSize());
                    cv.put("link_event_font_color", bookLink.getLinkEventFontColor());
                    cv.put("link_event_font_size", bookLink.getLinkEventFontSize());
                    cv.put("link_audio_order", bookLink.getLinkAudioOrder());
                    db.insert("book_link", "link_book_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("insert book link error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Deletes the media catalogue of one book. insertFileInfoImgTextType and
     * insertFileInfoAudioVideoType read this table, so it has to be refilled before file tasks are
     * rebuilt.
     */
    public void deleteMediaListById(int bookId) throws SQLException {
        String whereClause = "media_book_id=?";
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        ViewerDatabase.getInstance().delete("media_list", whereClause, whereArgs);
    }

    /**
     * Inserts each BookMedia row in one transaction. Media ids stored here are the keys that link
     * values and page BGM rows refer to by number.
     */
    public void insertMediaList(ArrayList mediaArr) throws SQLException {
        if (mediaArr != null && !mediaArr.isEmpty()) {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();

            db.beginTransaction();
            try {
                int size = mediaArr.size();
                for (int i = 0; i < size; i++) {
                    BookMedia bm = (BookMedia) mediaArr.get(i);
                    cv.clear();
                    cv.put("media_id", bm.getMediaId());
                    cv.put("media_book_id", bm.getMediaBookId());
                    cv.put("media_type", bm.getMediaType());
                    cv.put("media_file_size", bm.getMediaFileSize());
                    cv.put("media_url", bm.getMediaUrl());
                    // media_id is the null-column hack here. It only matters if the values were
                    // empty, which cannot happen because five columns are always put.
                    db.insert("media_list", "media_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("error", e);
            } finally {
                db.endTransaction();
                ViewerDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Rebuilds every file_info task for a book inside one transaction: it deletes the old tasks,
     * adds the fixed PDF, font and zip tasks and the per-page parse tasks, then adds tasks derived
     * from links, page BGM and the media list. Any exception, including a number format failure
     * while parsing link values, rolls back all of it, so the old tasks survive.
     */
    public void insertDownloadQuest(DownloadInfo downloadInfo, BookInfo bookInfo) throws SQLException {
        SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            //删除原先下载内容
            getInstance().deleteFileInfoById(db, downloadInfo.bookId);
            //插入pdf
            getInstance().insertFileInfoPdf(db, downloadInfo, bookInfo);

            // Media tasks come from reading book_link, book_page_bgm and media_list through the
            // same db handle, so those tables must already hold this book's rows; with none
            // stored, only the fixed and parse tasks are written.
            getInstance().insertFileInfoMedia(db, downloadInfo.bookId, bookInfo);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("error　insert download quest", e);
        } finally {
            db.endTransaction();
            ViewerDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * Takes the caller's db handle rather than the ViewerDatabase helper, so the delete joins
     * insertDownloadQuest's transaction and is undone with it.
     */
    private void deleteFileInfoById(SQLiteDatabase db, int bookId) throws SQLException {
        String whereClause = "file_book_id=?";
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        db.delete("file_info", whereClause, whereArgs);
    }

    /**
     * The four fixed tasks get negative order numbers (-7, -6, -5, -1) so that getFileInfo, which
     * sorts by file_order_no, returns them ahead of page tasks numbered from 1. The page-1 media
     * tasks at -4 to -2 fall between the zip and the big PDF.
     */
    private void insertFileInfoPdf(SQLiteDatabase db, DownloadInfo downloadInfo, BookInfo bookInfo) throws SQLException {
        // Shared by all fixed and parse-task inserts in this call. insertFileInfoByCVWithDb clears
        // it on every use.
        ContentValues cv = new ContentValues();
        //First pdf
        insertFileInfoByCVWithDb(db, cv, downloadInfo.bookId, -1, 0, 0, 0, bookInfo.bookFirstPdfUrl, 0, -7);
        //Font
        insertFileInfoByCVWithDb(db, cv, downloadInfo.bookId, 1, 0, 0, 0, bookInfo.bookFontUrl, 0, -6);
        //Big zip
        insertFileInfoByCVWithDb(db, cv, downloadInfo.bookId, 15, 0, 0, 0, bookInfo.bookBigZipUrl, 0, -5);
        //Big pdf
        insertFileInfoByCVWithDb(db, cv, downloadInfo.bookId, 12, 0, 0, 0, bookInfo.bookBigPdfUrl, 0, -1);

        //插入Parse Task
        insertParseTask(db, downloadInfo.bookId, bookInfo, cv);
    }

    /**
     * Adds one type-13 task for each page from 1 to bookPage, all pointing at the big PDF URL. A
     * book with bookPage 0 or less gets none.
     */
    private void insertParseTask(SQLiteDatabase db, int bookId, BookInfo bookInfo, ContentValues cv) throws SQLException {
        for (int pageNo = 1; pageNo <= bookInfo.bookPage; pageNo++) {
            // All parse tasks share order bookPage + 3, one above the two media task groups. For a
            // 10-page book they sort at 13, after the type-7 tasks at 11 and the type-8 tasks at
            // 12, and among themselves by file type only.
            insertFileInfoByCVWithDb(db, cv, bookId, 13, pageNo, 0, 0, bookInfo.bookBigPdfUrl, 0, bookInfo.bookPage + 3);
        }
    }

    /**
     * Writes one file_info row through the caller's handle and shared ContentValues. Every task
     * starts with download status 0, the value getFileInfo and the completion checks treat as
     * still pending.
     */
    private void insertFileInfoByCVWithDb(SQLiteDatabase db, ContentValues cv, int bookId, int type, int pageNo, int mediaId, long size, String url, int downloadStatus, int orderNo) throws SQLException {
        cv.clear();
        cv.put("file_book_id", bookId);
        cv.put("file_type", type);
        cv.put("file_page_no", pageNo);
        cv.put("file_order_no", orderNo);
        cv.put("file_media_id", mediaId);
        cv.put("file_size", size);
        cv.put("file_url", url);
        cv.put("file_download_status", downloadStatus);
        db.insert("file_info", "file_book_id", cv);
    }

    /**
     * Builds link-driven tasks first, then two passes over media_list. Media type 1 rows become
     * file type 7 ordered at bookPage + 1, and media type 2 rows become file type 8 ordered at
     * bookPage + 2, each with a page taken from the collected page map.
     */
    private void insertFileInfoMedia(SQLiteDatabase db, int bookId, BookInfo bookInfo) throws SQLException {
        // Collects (page, value) pairs for show types 3, 4 and 5 and event types 5 and 6.
        // Duplicates are kept, so a media id used by two links yields two tasks.
        ArrayList<BookLink> textImgMediaIdList = getTextImgMediaIdList(db, bookId);
        insertFileInfoImgTextType(db, bookId, textImgMediaIdList);
        // Maps each media id to the lowest page that uses it through show types 2 and 3, event
        // types 2, 3 and 4, or page BGM. The book-level BGM is added at page 0.
        SparseArray<Integer> audioVideoMediaIdList = getAudioVideoMediaIdList(db, bookId, bookInfo.bookBGM);
        insertFileInfoAudioVideoType(db, bookId, audioVideoMediaIdList, bookInfo.bookPage + 1, 1, 7);
        insertFileInfoAudioVideoType(db, bookId, audioVideoMediaIdList, bookInfo.bookPage + 2, 2, 8);
    }

    /**
     * The list holds BookLink objects used only as (page, value) pairs. Show-value matches come
     * first, then event-value matches, and that order carries into insertFileInfoImgTextType.
     */
    private ArrayList<BookLink> getTextImgMediaIdList(SQLiteDatabase db, int bookId) throws SQLException {
        ArrayList<BookLink> links = new ArrayList<>();

        getTextImgMediaIdListByShowValue(db, bookId, links);

        getTextImgMediaIdListByEventValue(db, bookId, links);

        return links;
    }

    /**
     * Reads links whose show type is 4, 5 or 3 and keeps the page with the show value. Rows with
     * an empty or null value are skipped, since they name no media.
     */
    private void getTextImgMediaIdListByShowValue(SQLiteDatabase db, int bookId, ArrayList<BookLink> links) throws SQLException {
        String[] columns = new String[]{"link_page", "link_show_value"};
        String selection = "(link_show_type=? OR link_show_type=? OR link_show_type=?) AND link_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(4), String.valueOf(5), String.valueOf(3), String.valueOf(bookId)};
        Cursor c = db.query("book_link", columns, selection, selectionArgs, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                int page = c.getInt(c.getColumnIndex("link_page"));
                String showValue = c.getString(c.getColumnIndex("link_show_value"));

                // TextUtils.isEmpty covers both null and an empty string, so a NULL column from
                // the cursor is dropped here rather than stored as a link.
                if (!TextUtils.isEmpty(showValue)) {
                    BookLink bookLink = new BookLink(page, showValue);
                    links.add(bookLink);
                }
            }
            c.close();
        }
    }

    /**
     * Same as the show-value scan but for event types 5 and 6, reading link_event_value. It
     * appends to the same list, so event entries follow show entries.
     */
    private void getTextImgMediaIdListByEventValue(SQLiteDatabase db, int bookId, ArrayList<BookLink> links) throws SQLException {
        String[] columns = new String[]{"link_page", "link_event_value"};
        String selection = "(link_event_type=? OR link_event_type=?) AND link_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(5), String.valueOf(6), String.valueOf(bookId)};

        Cursor c = db.query("book_link", columns, selection, selectionArgs, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                int page = c.getInt(c.getColumnIndex("link_page"));
                String showValue = c.getString(c.getColumnIndex("link_event_value"));

                if (!TextUtils.isEmpty(showValue)) {
                    BookLink bookLink = new BookLink(page, showValue);
                    links.add(bookLink);
                }
            }
            c.close();
        }

    }

    /**
     * The map's key is a media id and its value is the page where that media first appears.
     * insertFileInfoAudioVideoType uses the value as the task's page, so getFileInfo with a low
     * limitPageNo returns only media needed by early pages.
     */
    private SparseArray<Integer> getAudioVideoMediaIdList(SQLiteDatabase db, int bookId, int bookBGM) throws SQLException {
        SparseArray<Integer> mediaIdList = new SparseArray<>();

        getAudioVideoMediaIdListByShowValue(db, bookId, mediaIdList);

        getAudioVideoMediaIdListByEventValue(db, bookId, mediaIdList);

        getAudioMediaIdListByPageBgm(db, bookId, mediaIdList);

        // A positive book BGM id is forced to page 0, overriding any page found by the scans, so
        // getFileInfo returns it for any limitPageNo of 0 or more. An id of 0 or below is ignored.
        if (bookBGM > 0) {
            mediaIdList.put(bookBGM, 0);
        }

        return mediaIdList;
    }

    /**
     * Reads show types 2 and 3. Type 2 values hold one mediaId_start_end triple and only its first
     * part is the id. Type 3 values must be a bare integer, otherwise Integer.parseInt throws and
     * aborts insertDownloadQuest.
     */
    private void getAudioVideoMediaIdListByShowValue(SQLiteDatabase db, int bookId, SparseArray<Integer> links) throws SQLException {
        String[] columns = new String[]{"link_page", "link_show_value", "link_show_type"};
        String selection = "(link_show_type=? OR link_show_type=?) AND link_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(2), String.valueOf(3), String.valueOf(bookId)};
        String orderBy = "link_page DESC ";
        Cursor c = db.query("book_link", columns, selection, selectionArgs, null, null, orderBy);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int page = c.getInt(c.getColumnIndex("link_page"));
                    String mediaIdStr = c.getString(c.getColumnIndex("link_show_value"));
                    int showType = c.getInt(c.getColumnIndex("link_show_type"));

                    if (!TextUtils.isEmpty(mediaIdStr)) {
                        // A type-2 value that does not split into exactly three parts, such as
                        // "10_0", adds nothing, and neither does one with an empty first part such
                        // as "_0_0".
                        if (showType == 2) {
                            String[] audioValueArr = mediaIdStr.split("_");
                            if (audioValueArr.length == 3) {// mediaId_start_end, e.g. 10_0_0
                                String audioId = audioValueArr[0];
                                if (!TextUtils.isEmpty(audioId)) {
                                    putMinPageNoToList(links, Integer.parseInt(audioId), page);
                                }
                            }
                        } else {
                            // Show type 3 is also collected by the text and image scan, so the
                            // same media id can yield tasks from both paths.
                            putMinPageNoToList(links, Integer.parseInt(mediaIdStr), page);
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Reads event types 2, 3 and 4. A type-2 value such as "10_0_5|11_2_8" adds ids 10 and 11,
     * each at this row's page, through putMinPageNoToList.
     */
    private void getAudioVideoMediaIdListByEventValue(SQLiteDatabase db, int bookId, SparseArray<Integer> links) throws SQLException {
        String[] columns = new String[]{"link_page", "link_event_value", "link_event_type"};
        String selection = "(link_event_type=? OR link_event_type=? OR link_event_type=?) AND link_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(2), String.valueOf(3), String.valueOf(4), String.valueOf(bookId)};
        String orderBy = "link_page DESC ";

        Cursor c = db.query("book_link", columns, selection, selectionArgs, null, null, orderBy);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int page = c.getInt(c.getColumnIndex("link_page"));
                    String mediaIdStr = c.getString(c.getColumnIndex("link_event_value"));
                    int eventType = c.getInt(c.getColumnIndex("link_event_type"));

                    if (!TextUtils.isEmpty(mediaIdStr)) {
                        // Event type 2 carries one or more mediaId_start_end parts joined by pipes,
                        // while types 3 and 4 must hold a bare integer id.
                        if (eventType == 2) {
                            for (String audioValue : mediaIdStr.split("\\u007c")) {
                                String[] audioValueArr = audioValue.split("_");
                                if (audioValueArr.length == 3) {// mediaId_start_end, e.g. 10_0_0
                                    String audioId = audioValueArr[0];
                                    if (!TextUtils.isEmpty(audioId)) {
                                        putMinPageNoToList(links, Integer.parseInt(audioId), page);
                                    }
                                }
                            }
                        } else {
                            putMinPageNoToList(links, Integer.parseInt(mediaIdStr), page);
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Keeps the smallest page seen per media id. For id 10 at pages 7, then 3, then 5, it stores
     * 7, then 3, and the 5 is ignored. Because of that, the descending sort in the callers does
     * not change the result.
     */
    private void putMinPageNoToList(SparseArray<Integer> links, int mediaId, int pageNo) {
        Integer integer = links.get(mediaId);
        if (integer == null) {
            links.put(mediaId, pageNo);
        } else if (pageNo < integer) {
            links.put(mediaId, pageNo);
        }
    }

    /**
     * Unlike the link scans, this uses put directly, so it overwrites whatever page the links
     * recorded. With rows sorted by page descending, the last write leaves each media id at its
     * lowest BGM page. For example, a link at page 2 followed by BGM rows at pages 9 and 6 gives
     * 6.
     */
    private void getAudioMediaIdListByPageBgm(SQLiteDatabase db, int bookId, SparseArray<Integer> links) throws SQLException {
        String[] columns = new String[]{"bgm_book_page", "bgm_media_id"};
        String selection = "bgm_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        String orderBy = "bgm_book_page DESC ";
        Cursor c = db.query("book_page_bgm", columns, selection, selectionArgs, null, null, orderBy);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int page = c.getInt(c.getColumnIndex("bgm_book_page"));
                    String mediaIdStr = c.getString(c.getColumnIndex("bgm_media_id"));

                    if (!TextUtils.isEmpty(mediaIdStr)) {
                        // bgm_media_id is read as a string and parsed, so a non-numeric value
                        // throws and rolls back insertDownloadQuest.
                        links.put(Integer.parseInt(mediaIdStr), page);
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * For each collected link, looks up the media row with that id in this book and writes one
     * task per match. A link whose id has no media row writes nothing.
     */
    private void insertFileInfoImgTextType(SQLiteDatabase db, int bookId, ArrayList<BookLink> links) throws SQLException {
        String[] columns = new String[]{"media_type", "media_file_size", "media_url"};
        String selection = "media_id=? AND media_book_id=?";

        // The first argument is a placeholder that is replaced on each loop pass. Reusing the
        // array is fine because query reads it before the next pass changes it.
        String[] selectionArgs = new String[]{"0", String.valueOf(bookId)};

        for (BookLink link : links) {
            //media id
            String mediaIdStr = link.getLinkShowValue();
            // The value read from the BookLink is passed as a string argument, so a non-numeric id
            // simply matches no media row instead of throwing here.
            selectionArgs[0] = mediaIdStr;

            //reserve page no;
            int pageNo = link.getLinkPage();

            //get media info
            Cursor c = db.query("media_list", columns, selection, selectionArgs, null, null, null);

            if (c != null) {
                ContentValues cv = new ContentValues();
                while (c.moveToNext()) {
                    int type = c.getInt(c.getColumnIndex("media_type"));
                    long mediaSize = c.getLong(c.getColumnIndex("media_file_size"));
                    String mediaUrl = c.getString(c.getColumnIndex("media_url"));

                    int fileType;
                    // Media type 3 becomes file type 4, type 2 becomes file type 5, and any other
                    // type becomes 6.
                    if (type == 3) {
                        fileType = 4;
                    } else if (type == 2) {
                        fileType = 5;
                        mediaSize = 0;
                        // A type-2 media gets a still-image task in its place. The URL's last
                        // extension is replaced with .jpg, for example ".../v/a.mp4" becomes
                        // ".../v/a.jpg", and its size is set to 0. Type 5 is also left out of
                        // getMediaSize.
                        mediaUrl = mediaUrl.substring(0, mediaUrl.lastIndexOf(".")) + ".jpg";
                    } else {
                        fileType = 6;
                    }

                    // The id was matched as a string in the query, so parsing normally succeeds
                    // here. If it fails, the task is stored with media id 0 and the stack trace is
                    // printed rather than aborting the transaction.
                    int mediaId = 0;
                    try {
                        mediaId = TextUtils.isEmpty(mediaIdStr) ? 0 : Integer.parseInt(mediaIdStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // Page tasks are ordered by page number, except those on page 1. There, type 3
                    // media gets -3, type 2 gets -2 and any other type gets -4, which places them
                    // among the fixed tasks: after the zip at -5 and before the big PDF at -1.
                    int orderNo = pageNo;
                    if (pageNo == 1) {
                        if (type == 3) {
                            orderNo = -3;
                        } else if (type == 2) {
                            orderNo = -2;
                        } else {
                            orderNo = -4;
                        }
                    }

                    insertFileInfoByCVWithDb(db, cv, bookId, fileType, pageNo, mediaId, mediaSize, mediaUrl, 0, orderNo);
                }
                c.close();
            }
        }
    }

    /**
     * Writes one task per media_list row of the given media type, for every such media whether or
     * not a link uses it. The page is the first page where the media is used, or orderNo itself
     * when no link or BGM refers to it.
     */
    private void insertFileInfoAudioVideoType(SQLiteDatabase db, int bookId, SparseArray<Integer> audioVideoMediaIdList, int orderNo, int mediaType, int fileType) throws SQLException {
        String[] columns = new String[]{"media_id", "media_file_size", "media_url"};
        String selection = "media_book_id=? AND media_type=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(mediaType)};

        Cursor c = db.query("media_list", columns, selection, selectionArgs, null, null, null);
        if (c != null) {
            ContentValues cv = new ContentValues();
            while (c.moveToNext()) {

                int mediaId = c.getInt(c.getColumnIndex("media_id"));
                long mediaSize = c.getLong(c.getColumnIndex("media_file_size"));
                String mediaUrl = c.getString(c.getColumnIndex("media_url"));

                // Falling back to orderNo keeps unused media after every real page. In a 10-page
                // book an unreferenced type-1 file gets page 11, so getFileInfo(bookId, 10) skips
                // it until a limit of 11 or more.
                int minPageNo = orderNo;
                Integer pageNoInteger = audioVideoMediaIdList.get(mediaId);
                if (pageNoInteger != null) {
                    minPageNo = pageNoInteger;
                }

                insertFileInfoByCVWithDb(db, cv, bookId, fileType, minPageNo, mediaId, mediaSize, mediaUrl, 0, orderNo);
            }
            c.close();
        }
    }

    /**
     * Returns the pending tasks up to a page, sorted by order number and then file type, which is
     * the download queue for that range. Only rows with file_page_no at or below limitPageNo are
     * read, and fixed tasks with page 0 always qualify.
     */
    public ArrayList<FileInfo> getFileInfo(int bookId, int limitPageNo) throws SQLException {
        ArrayList<FileInfo> fileArr = new ArrayList<>();
        String[] columns = new String[]{
                "file_type",
                "file_page_no",
                "file_media_id",
                "file_size",
                "file_download_status",
                "file_url"
        };
        // limitPageNo is an int, so joining it into the SQL text can only add a number. The book
        // id goes through a bound argument.
        String selection = "file_book_id=? AND file_page_no <= " + String.valueOf(limitPageNo);
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        String orderBy = "file_order_no,file_type";

        Cursor c = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, orderBy);
        try {
            if (c != null) {
                while (c.moveToNext()) {

                    FileInfo mFileInfo;

                    int downloadStatus = c.getInt(c.getColumnIndex("file_download_status"));

                    int type = c.getInt(c.getColumnIndex("file_type"));

                    // File types -1, 15 and 12 are returned whatever their stored status, which is
                    // passed through. Every other type is returned only while its status is 0.
                    if (type == -1 || type == 15 || type == 12) {
                        mFileInfo = createFileInfo(c, bookId, downloadStatus);

                        fileArr.add(mFileInfo);

                    } else if (downloadStatus == 0) {
                        // Only status-0 rows reach this branch, so passing 0 matches the stored
                        // value.
                        mFileInfo = createFileInfo(c, bookId, 0);

                        fileArr.add(mFileInfo);
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get fail info", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return fileArr;
    }

    /**
     * Reads the shared file_info columns from the current cursor row. The cursor must include
     * file_type, file_page_no, file_media_id, file_size and file_url, which every caller selects,
     * while the status comes from the argument.
     */
    private FileInfo createFileInfo(Cursor c, int bookId, int downloadStatus) {
        FileInfo mFileInfo;
        int fileType = c.getInt(c.getColumnIndex("file_type"));
        int filePageNo = c.getInt(c.getColumnIndex("file_page_no"));
        int fileMediaId = c.getInt(c.getColumnIndex("file_media_id"));
        long fileSize = c.getLong(c.getColumnIndex("file_size"));
        String fileUrl = c.getString(c.getColumnIndex("file_url"));

        mFileInfo = new FileInfo(bookId, fileType, filePageNo, fileMediaId, fileSize, fileUrl, downloadStatus);
        return mFileInfo;
    }

    /**
     * Returns the pending type 4, 5 and 6 tasks on the given pages, sorted by page and then type.
     * An empty page list returns an empty result without opening a cursor, which also prevents
     * getPagesWhereClause from building an empty condition.
     */
    public ArrayList<FileInfo> getPdfJumpTextImgFileInfo(int bookId, ArrayList<Integer> pageArr) throws SQLException {
        ArrayList<FileInfo> fileArr = new ArrayList<>();
        if (pageArr.size() > 0) {
            String pagesWhereClause = getPagesWhereClause(pageArr, "file_page_no");

            String[] columns = new String[]{
                    "file_type",
                    "file_page_no",
                    "file_media_id",
                    "file_size",
                    "file_url"
            };
            // The page condition from getPagesWhereClause begins with " AND ", so it joins
            // directly after the book-id placeholder. The three file types sit in their own
            // parentheses so the ORs do not swallow the other conditions.
            String selection = "file_book_id=?" + pagesWhereClause + " AND file_download_status=0" +
                    " AND (file_type=4" + " OR " +
                    "file_type=5" + " OR " +
                    "file_type=6)";
            String[] selectionArgs = new String[]{String.valueOf(bookId)};
            String orderBy = "file_page_no,file_type";

            Cursor c = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, orderBy);
            try {
                if (c != null) {
                    while (c.moveToNext()) {
                        FileInfo mFileInfo = createFileInfo(c, bookId, 0);
                        fileArr.add(mFileInfo);
                    }
                    c.close();
                }
            } catch (Exception e) {
                throw new SQLException("get pdf jump file error", e);
            } finally {
                ViewerDatabase.getInstance().closeDatabase();
            }

        }
        return fileArr;
    }

    /**
     * Builds, but never stores, one type-14 FileInfo per requested page, all pointing at the
     * book's big PDF URL. An empty page list returns an empty result after one book_info lookup.
     */
    public ArrayList<FileInfo> getPdfJumpPdfFileInfo(int bookId, ArrayList<Integer> pageArr) throws SQLException {
        ArrayList<FileInfo> fileArr = new ArrayList<>();
        String bookBigPdfFileUrl = getBookBigPdfFileUrl(bookId);

        for (Integer page : pageArr) {
            fileArr.add(new FileInfo(bookId, 14, page, 0, 0, bookBigPdfFileUrl, 0, 0, 0));
        }

        return fileArr;
    }

    /**
     * Builds an SQL fragment matching any of the pages. [3] gives " AND file_page_no=3". [3,5,7]
     * gives " AND (file_page_no=3 OR file_page_no=5 OR file_page_no=7)". An empty list gives "".
     */
    private String getPagesWhereClause(ArrayList<Integer> pageArr, String colName) {
        StringBuilder sb = new StringBuilder();

        int size = pageArr.size();

        // A single page skips the parentheses. In the loop, a list of two adds the opening part
        // for index 0 and the closing part for index 1, for example " AND (c=3 OR c=5)".
        if (size == 1) {
            String page = String.valueOf(pageArr.get(0));
            sb.append(" AND ").append(colName).append("=").append(page);
        } else {
            for (int i = 0; i < size; i++) {
                String page = String.valueOf(pageArr.get(i));
                if (i == 0) {
                    //第一个页码
                    sb.append(" AND ").append("(").append(colName).append("=").append(page);
                } else if (i == size - 1) {
                    //最后一个页码
                    sb.append(" OR ").append(colName).append("=").append(page).append(")");
                } else {
                    sb.append(" OR ").append(colName).append("=").append(page);
                }
            }
        }


        return sb.toString();
    }

    /**
     * Returns the pending tasks for one media id across all pages, sorted by page and type. A
     * media that appears on several pages through separate link tasks returns several rows.
     */
    public ArrayList<FileInfo> getMediaJumpFileInfo(int bookId, int mediaId) throws SQLException {
        ArrayList<FileInfo> fileArr = new ArrayList<>();
        String[] columns = new String[]{
                "file_type",
                "file_page_no",
                "file_media_id",
                "file_size",
                "file_url"
        };
        String selection = "file_download_status=0" + " AND " +
                "file_book_id=? AND file_media_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(mediaId)};
        String orderBy = "file_page_no,file_type";

        Cursor c = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, orderBy);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    FileInfo mFileInfo = createFileInfo(c, bookId, 0);
                    fileArr.add(mFileInfo);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("get media jump file error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return fileArr;
    }

    /**
     * Returns null when the book has no row. If several rows exist, the loop keeps the last one
     * read.
     */
    public BookInfo getBookInfoById(int bookId) throws SQLException {
        BookInfo info = null;
        String[] columns = new String[]{
                "book_page",
                "book_free_page",
                "book_size",
                "book_width",
                "book_height",
                "book_bgm",
                "book_bgm_start",
                "book_bgm_end",
                "book_bgm_loop",
                "book_page_bgm_loop",
                "book_display",
                "book_menu_visible",
                "book_file_url",
                "book_font_url",
                "book_type",
                "book_update_time",
                "book_big_zip_url",
                "book_big_pdf_url",
                "book_big_pdf_map_url",
                "book_first_pdf_url",
                "book_big_auth_url",
                "book_big_auth_map_url"
        };

        String selection = "book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor c = ViewerDatabase.getInstance().query("book_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    int page = c.getInt(c.getColumnIndex("book_page"));
                    int freePage = c.getInt(c.getColumnIndex("book_free_page"));
                    long size = c.getLong(c.getColumnIndex("book_size"));
                    int w = c.getInt(c.getColumnIndex("book_width"));
                    int h = c.getInt(c.getColumnIndex("book_height"));
                    int bgm = c.getInt(c.getColumnIndex("book_bgm"));
                    String start = c.getString(c.getColumnIndex("book_bgm_start"));
                    String end = c.getString(c.getColumnIndex("book_bgm_end"));
                    int bgmLoop = c.getInt(c.getColumnIndex("book_bgm_loop"));
                    int pageBgmLoop = c.getInt(c.getColumnIndex("book_page_bgm_loop"));
                    int display = c.getInt(c.getColumnIndex("book_display"));
                    int menuVisible = c.getInt(c.getColumnIndex("book_menu_visible"));
                    String fileUrl = c.getString(c.getColumnIndex("book_file_url"));
                    String fontUrl = c.getString(c.getColumnIndex("book_font_url"));
                    int type = c.getInt(c.getColumnIndex("book_type"));
                    long updateTime = c.getLong(c.getColumnIndex("book_update_time"));
                    String bigZipUrl = c.getString(c.getColumnIndex("book_big_zip_url"));
                    String bigPdfUrl = c.getString(c.getColumnIndex("book_big_pdf_url"));
                    String firstPdfUrl = c.getString(c.getColumnIndex("book_first_pdf_url"));
                    String bigPdfMapUrl = c.getString(c.getColumnIndex("book_big_pdf_map_url"));
                    String bigAuthUrl = c.getString(c.getColumnIndex("book_big_auth_url"));
                    String bigAuthMapUrl = c.getString(c.getColumnIndex("book_big_auth_map_url"));
                    // The constructor takes fontUrl before fileUrl, which is the reverse of the
                    // order they are read in, so the arguments must be passed in this exact order.
                    info = new BookInfo(bookId, page, freePage, size, w, h, bgm, start, end, bgmLoop, pageBgmLoop, display, menuVisible, fontUrl, fileUrl, type, updateTime, bigZipUrl, bigPdfUrl, firstPdfUrl, bigPdfMapUrl, bigAuthUrl, bigAuthMapUrl);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("get book info error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return info;
    }

    /**
     * Builds the player entity for the book-wide background music. It returns null when the book
     * row is missing or bookBGM is 0. getBookInfoById closes its database use before the media
     * path lookup opens another one.
     */
    public MediaBaseEntity getBookBgmById(int bookId) throws SQLException {
        BookInfo bookInfo = getBookInfoById(bookId);
        MediaBaseEntity bookBgmMedia = null;
        // A negative bookBGM still produces an entity here, while getAudioVideoMediaIdList only
        // adds download tasks for positive ids.
        if (bookInfo != null && bookInfo.bookBGM != 0) {
            String mediaLocalPath = getMediaLocalPathByMediaId(bookId, bookInfo.bookBGM);

            bookBgmMedia = new MediaBaseEntity();
            bookBgmMedia.objId = bookId;
            bookBgmMedia.eventAudioUrlArray = new ArrayList<>();

            HashMap<String, String> audioDic = new HashMap<>();
            audioDic.put("media_id", String.valueOf(bookInfo.bookBGM));
            audioDic.put("fileName", mediaLocalPath);
            audioDic.put("media_pwd", MEDIA_DECRYPT_KEY);
            audioDic.put("st", bookInfo.bookBgmStart);
            audioDic.put("et", bookInfo.bookBgmEnd);
            audioDic.put("loop_count", String.valueOf(bookInfo.bookBgmLoop));

            bookBgmMedia.eventAudioUrlArray.add(audioDic);

            // Event type 8 marks book-level BGM, and getPageBgmByPageNo uses 9 for page-level BGM.
            // objId is the book id here, while page BGM uses bgm_id.
            bookBgmMedia.eventType = 8;
            bookBgmMedia.eventValue = String.valueOf(bookInfo.bookBGM);
        }

        return bookBgmMedia;
    }

    /**
     * Returns the stored remote URL of one media item, or an empty string when no row matches. If
     * several rows match, only the first is used.
     */
    public String getMediaUrlByMediaId(int bookId, int mediaId) throws SQLException {
        String mediaUrlPath = "";
        String[] columns = new String[]{"media_url"};
        String selection = "media_id=? AND media_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(mediaId), String.valueOf(bookId)};

        try {
            Cursor c = ViewerDatabase.getInstance().query("media_list", columns, selection, selectionArgs, null, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    mediaUrlPath = c.getString(c.getColumnIndex("media_url"));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book bgm by id ", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return mediaUrlPath;
    }

    /**
     * Finds the media URL and converts it to a local file through FileTool. It returns an empty
     * string when the media row is missing, so the player gets an empty fileName rather than null.
     */
    private String getMediaLocalPathByMediaId(int bookId, int mediaId) throws SQLException {
        String mediaLocalPath = "";
        String[] columns = new String[]{"media_url"};
        String selection = "media_id=? AND media_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(mediaId), String.valueOf(bookId)};
        Cursor c = ViewerDatabase.getInstance().query("media_list", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                if (c.moveToNext()) {
                    String mediaUrl = c.getString(c.getColumnIndex("media_url"));
                    // Only the path is built here. Whether the file exists on disk is not checked.
                    mediaLocalPath = FileTool.getLocalFileByUrl(bookId, mediaUrl).getAbsolutePath();
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book bgm by id ", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return mediaLocalPath;
    }

    /**
     * Returns the BGM entity for one page, or null when the book row or that page's BGM row is
     * missing. With several BGM rows on one page, only the first returned is used.
     */
    public MediaBaseEntity getPageBgmByPageNo(int bookId, int pageNo) throws SQLException {
        MediaBaseEntity pageBgmMedia = null;
        BookInfo bookInfo = getBookInfoById(bookId);
        if (bookInfo != null) {
            String[] columns = new String[]{"bgm_id", "bgm_media_id", "bgm_start", "bgm_end"};
            String selection = "bgm_book_id=? AND bgm_book_page=?";
            String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(pageNo)};
            Cursor c = ViewerDatabase.getInstance().query("book_page_bgm", columns, selection, selectionArgs, null, null, null);
            try {
                if (c != null) {
                    if (c.moveToNext()) {
                        int bgmId = c.getInt(c.getColumnIndex("bgm_id"));
                        int mediaId = c.getInt(c.getColumnIndex("bgm_media_id"));
                        String bgmStart = c.getString(c.getColumnIndex("bgm_start"));
                        String bgmEnd = c.getString(c.getColumnIndex("bgm_end"));

                        String mediaLocalPath = getMediaLocalPathByMediaId(bookId, mediaId);

                        pageBgmMedia = new MediaBaseEntity();
                        pageBgmMedia.objId = bgmId;
                        pageBgmMedia.pageNo = pageNo;
                        pageBgmMedia.eventAudioUrlArray = new ArrayList<>();

                        HashMap<String, String> audioDic = new HashMap<>();
                        audioDic.put("media_id", String.valueOf(mediaId));
                        audioDic.put("fileName", mediaLocalPath);
                        audioDic.put("media_pwd", MEDIA_DECRYPT_KEY);
                        audioDic.put("st", bgmStart);
                        audioDic.put("et", bgmEnd);
                        // The loop count comes from the book-wide pageBgmLoop setting, not from
                        // the BGM row, so every page BGM repeats the same number of times.
                        audioDic.put("loop_count", String.valueOf(bookInfo.pageBgmLoop));

                        pageBgmMedia.eventAudioUrlArray.add(audioDic);

                        pageBgmMedia.eventType = 9;
                        pageBgmMedia.eventValue = String.valueOf(mediaId);
                    }
                    c.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get page bgm by page no", e);
            } finally {
                ViewerDatabase.getInstance().closeDatabase();
            }
        }

        return pageBgmMedia;
    }

    /**
     * Returns link settings keyed by link type. Two rows with the same type leave only the later
     * one in the result.
     */
    public SparseArray<LinkSetting> getLinkSetting(int bookId) throws SQLException {
        SparseArray<LinkSetting> resultArr = new SparseArray<>();
        String[] columns = new String[]{
                "link_blink",
                "link_type",
                "link_display",
                "link_border_color",
                "link_fill_color",
                "link_border_opacity",
                "link_fill_opacity"
        };

        String selection = "link_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor c = ViewerDatabase.getInstance().query("book_link_setting", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    int type = c.getInt(c.getColumnIndex("link_type"));
                    int display = c.getInt(c.getColumnIndex("link_display"));
                    String borderColor = c.getString(c.getColumnIndex("link_border_color"));
                    String fillColor = c.getString(c.getColumnIndex("link_fill_color"));
                    int borderOpa = c.getInt(c.getColumnIndex("link_border_opacity"));
                    int fillOpa = c.getInt(c.getColumnIndex("link_fill_opacity"));
                    int blink = c.getInt(c.getColumnIndex("link_blink"));
                    LinkSetting ls = new LinkSetting(bookId, type, display, borderColor, fillColor, borderOpa, fillOpa, blink);
                    resultArr.put(ls.getLinkType(), ls);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("get link setting error", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return resultArr;
    }

    /**
     * Builds one player entity per link on a page, sorted by audio order and then link id. The
     * media map is loaded first, and its database use is closed, before the link cursor opens.
     */
    public ArrayList<MediaBaseEntity> getBookLinkData(int bookId, int pageNo) throws SQLException {
        ArrayList<MediaBaseEntity> mediaBaseEntities = new ArrayList<>();

        // Loaded once per call, so every link on the page resolves media paths from memory instead
        // of querying per link.
        HashMap<String, ArrayList<String>> mediaMap = getMediaPathAndIdByBookId(bookId);

        String[] columns = new String[]{
                "link_id",
                "link_pos_x",
                "link_pos_y",
                "link_pos_w",
                "link_pos_h",
                "link_show_type",
                "link_show_value",
                "link_event_type",
                "link_event_value",
                "link_show_font_color",
                "link_show_font_size",
                "link_audio_order",
                "link_event_font_color",
                "link_event_font_size"
        };

        String selection = "link_book_id=? AND link_page=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(pageNo)};
        String orderBy = "link_page,link_audio_order,link_id";

        Cursor c = ViewerDatabase.getInstance().query("book_link", columns, selection, selectionArgs, null, null, orderBy);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    // Each row is turned into a full entity immediately, because the cursor moves
                    // on the next loop pass.
                    MediaBaseEntity mediaBase = additionalMediaInfo(pageNo, mediaMap, c);
                    mediaBaseEntities.add(mediaBase);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book link data", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return mediaBaseEntities;
    }

    /**
     * Maps each media id, as a decimal string, to a two-element list: the local file path, then
     * the decryption key. Lookups must use the same string form, so "10" matches but "010" or "10
     * " does not.
     */
    private HashMap<String, ArrayList<String>> getMediaPathAndIdByBookId(int bookId) throws SQLException {
        HashMap<String, ArrayList<String>> mediaMap = new HashMap<>();

        String[] columns = new String[]{
                "media_id",
                "media_url"
        };
        String selection = "media_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor c = ViewerDatabase.getInstance().query("media_list", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    ArrayList<String> mediaInfo = new ArrayList<>();

                    String mediaUrl = c.getString(c.getColumnIndex("media_url"));
                    int mediaId = c.getInt(c.getColumnIndex("media_id"));
                    String mediaLocalPath = FileTool.getLocalFileByUrl(bookId, mediaUrl).getAbsolutePath();

                    mediaInfo.add(mediaLocalPath);
                    mediaInfo.add(MEDIA_DECRYPT_KEY);

                    // A duplicate media id would replace the earlier entry, leaving one path per
                    // id.
                    mediaMap.put(String.valueOf(mediaId), mediaInfo);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media path and id by book id", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return mediaMap;
    }

    /**
     * Copies the link's geometry, types and values, then fills in media details. Show types 3, 4
     * and 5 get an embedded file path, and each event type takes its own branch. Other types keep
     * only the copied fields.
     */
    private MediaBaseEntity additionalMediaInfo(int pageNo, HashMap<String, ArrayList<String>> mediaMap, Cursor c) {
        MediaBaseEntity mediaBaseEntity = new MediaBaseEntity();
        mediaBaseEntity.objId = c.getInt(c.getColumnIndex("link_id"));
        mediaBaseEntity.pageNo = pageNo;
        mediaBaseEntity.positionX = c.getFloat(c.getColumnIndex("link_pos_x"));
        mediaBaseEntity.positionY = c.getFloat(c.getColumnIndex("link_pos_y"));
        mediaBaseEntity.positionW = c.getFloat(c.getColumnIndex("link_pos_w"));
        mediaBaseEntity.positionH = c.getFloat(c.getColumnIndex("link_pos_h"));
        mediaBaseEntity.showType = c.getInt(c.getColumnIndex("link_show_type"));
        mediaBaseEntity.showValue = c.getString(c.getColumnIndex("link_show_value"));
        mediaBaseEntity.eventType = c.getInt(c.getColumnIndex("link_event_type"));
        mediaBaseEntity.eventValue = c.getString(c.getColumnIndex("link_event_value"));

        int eventAudioOrder = c.getInt(c.getColumnIndex("link_audio_order"));
        String showFontColor = c.getString(c.getColumnIndex("link_show_font_color"));
        int showFontSize = c.getInt(c.getColumnIndex("link_show_font_size"));
        String eventFontColor = c.getString(c.getColumnIndex("link_event_font_color"));
        int eventFontSize = c.getInt(c.getColumnIndex("link_event_font_size"));

        // Show handling and event handling are independent, so one link can get both an embedded
        // show file and an event file or audio list.
        if (3 == mediaBaseEntity.showType || 4 == mediaBaseEntity.showType || 5 == mediaBaseEntity.showType) {
            handleEmbedType(mediaMap, mediaBaseEntity, showFontColor, showFontSize);
        }

        // Event type 2 holds a list of audio parts, type 3 a single audio played from start 0 to
        // end 0, and types 4 to 6 a file without an audio list.
        if (2 == mediaBaseEntity.eventType) {
            handleRectAudioType(mediaMap, mediaBaseEntity, eventAudioOrder);
        } else if (3 == mediaBaseEntity.eventType) {
            handleFullAudio(mediaMap, mediaBaseEntity);
        } else if (4 == mediaBaseEntity.eventType || 5 == mediaBaseEntity.eventType || 6 == mediaBaseEntity.eventType) {
            handleFullWithoutAudio(mediaMap, mediaBaseEntity, eventFontColor, eventFontSize);
        }

        return mediaBaseEntity;
    }

    /**
     * Sets the event file path and key when eventValue is a known media id. Font color and size
     * are copied only for event type 6.
     */
    private void handleFullWithoutAudio(HashMap<String, ArrayList<String>> mediaMap, MediaBaseEntity mediaBaseEntity, String eventFontColor, int eventFontSize) {
        ArrayList<String> valueArr = mediaMap.get(mediaBaseEntity.eventValue);
        // Every map entry holds two elements, so the size check passes for any found id. An
        // unknown id leaves the path and key unset.
        if (valueArr != null && valueArr.size() == 2) {
            mediaBaseEntity.eventFilePath = String.valueOf(valueArr.get(0));
            mediaBaseEntity.mediaDecryptKey = String.valueOf(valueArr.get(1));
        }

        if (6 == mediaBaseEntity.eventType) {
            mediaBaseEntity.eventFontColor = eventFontColor;
            mediaBaseEntity.eventFontSize = eventFontSize;
        }
    }

    /**
     * Always sets a new list, but adds the single audio entry only when the media id is found, so
     * an unknown id leaves an empty list rather than null.
     */
    private void handleFullAudio(HashMap<String, ArrayList<String>> mediaMap, MediaBaseEntity mediaBaseEntity) {
        mediaBaseEntity.eventAudioUrlArray = new ArrayList<>();
        HashMap<String, String> audioInfo = new HashMap<>();
        ArrayList<String> valueArr = mediaMap.get(mediaBaseEntity.eventValue);
        if (valueArr != null && valueArr.size() == 2) {
            audioInfo.put("media_id", mediaBaseEntity.eventValue);
            audioInfo.put("st", "0");
            audioInfo.put("et", "0");
            audioInfo.put("fileName", String.valueOf(valueArr.get(0)));
            audioInfo.put("media_pwd", String.valueOf(valueArr.get(1)));

            mediaBaseEntity.eventAudioUrlArray.add(audioInfo);
        }
    }

    /**
     * Splits an event value such as "10_0_5|11_2_8" into one map per part: media_id "10", st "0",
     * et "5", plus file name and key when id 10 exists in the media map. The same follows for id
     * 11.
     */
    private void handleRectAudioType(HashMap<String, ArrayList<String>> mediaMap, MediaBaseEntity mediaBaseEntity, int audioOrder) {
        mediaBaseEntity.eventAudioOrder = audioOrder;
        mediaBaseEntity.eventAudioUrlArray = new ArrayList<>();
        //split special rect audio event value type
        String[] evtValueArr = mediaBaseEntity.eventValue.split("\\u007c");
        // Every part adds a map. A malformed part such as "12" leaves media as "", finds no entry,
        // and still adds an empty map, so the list length always equals the number of
        // pipe-separated parts.
        for (String value : evtValueArr) {
            HashMap<String, String> audioInfo = new HashMap<>();
            //inner value array
            String[] audioValueArr = value.split("_");

            String media = "";
            //fill value
            if (audioValueArr.length == 3) {
                media = String.valueOf(audioValueArr[0]);
                audioInfo.put("media_id", media);
                audioInfo.put("st", String.valueOf(audioValueArr[1]));
                audioInfo.put("et", String.valueOf(audioValueArr[2]));
            }

            //fill path, pwd
            ArrayList<String> valueArr = mediaMap.get(media);
            // Only well-formed parts with a known id get a file name and key.
            if (valueArr != null && valueArr.size() == 2) {
                audioInfo.put("fileName", String.valueOf(valueArr.get(0)));
                audioInfo.put("media_pwd", String.valueOf(valueArr.get(1)));
            }

            mediaBaseEntity.eventAudioUrlArray.add(audioInfo);
        }
    }

    /**
     * Attaches the show file path and key when showValue is a known media id. Font settings are
     * copied only for show type 5, matching how handleFullWithoutAudio treats event type 6.
     */
    private void handleEmbedType(HashMap<String, ArrayList<String>> mediaMap, MediaBaseEntity mediaBase, String showFontColor, int showFontSize) {
        ArrayList<String> valueArr = mediaMap.get(mediaBase.showValue);
        if (valueArr != null && valueArr.size() == 2) {
            mediaBase.showFilePath = valueArr.get(0);
            mediaBase.mediaDecryptKey = valueArr.get(1);
        }

        if (5 == mediaBase.showType) {
            mediaBase.showFontColor = showFontColor;
            mediaBase.showFontSize = showFontSize;
        }
    }

    /**
     * Returns a SparseArray used as a pair: key 0 holds the menu list sorted by menu_order, and
     * key 1 maps each page to its entry's index in that list. When several entries share a page,
     * the later entry's index wins.
     */
    public SparseArray<Object> getBookMenu(int bookId) throws SQLException {
        ArrayList<BookMenu> menuList = new ArrayList<>();
        SparseArray<Integer> menuPageIndex = new SparseArray<>();
        String[] columns = new String[]{"menu_order", "menu_level", "menu_page", "menu_value"};
        String selection = "menu_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        String orderBy = "menu_order";
        Cursor c = ViewerDatabase.getInstance().query("book_menu", columns, selection, selectionArgs, null, null, orderBy);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    int menuOrder = c.getInt(c.getColumnIndex("menu_order"));
                    int menuLevel = c.getInt(c.getColumnIndex("menu_level"));
                    int menuPage = c.getInt(c.getColumnIndex("menu_page"));
                    String menuValue = c.getString(c.getColumnIndex("menu_value"));
                    BookMenu bookMenu = new BookMenu(bookId, menuLevel, menuPage, menuOrder, menuValue);
                    menuList.add(bookMenu);

                    // 将页码与目录在集合中的位置做映射
                    menuPageIndex.put(menuPage, menuList.size() - 1);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book menu", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        // Both entries are always present, even when the book has no menu rows, so callers can
        // cast both keys without null checks on the containers.
        SparseArray<Object> result = new SparseArray<>();
        result.put(0, menuList);
        result.put(1, menuPageIndex);
        return result;
    }

    /**
     * Updates the pdf status of the row keyed by both book and member. No row is created if none
     * exists.
     */
    public void changeBookDownloadStatus(int bookId, int userId, int status) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("download_pdf_status", status);
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(userId)};
        String selection = "download_book_id=? AND download_member_id=?";
        ViewerDatabase.getInstance().update("download_info", cv, selection, selectionArgs);
    }

    /**
     * Writes 2, which createBookDownloadInfoFromCursor reads as not offline because only 1 counts
     * as offline.
     */
    public void changeBookOfflineStatus(int bookId, int userId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("download_is_offline", 2);
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(userId)};
        String selection = "download_book_id=? AND download_member_id=?";
        ViewerDatabase.getInstance().update("download_info", cv, selection, selectionArgs);
    }

    /**
     * Overwrites the stored pdf progress with the value given. No range is enforced here.
     */
    public void changeBookDownloadProgress(int bookId, int userId, int progress) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("download_pdf_progress", progress);
        String selection = "download_book_id=? AND download_member_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(userId)};
        ViewerDatabase.getInstance().update("download_info", cv, selection, selectionArgs);
    }

    /**
     * Marks a task done by matching book, type, page, size and media id. The FileInfo must carry
     * the exact stored size, so type-5 tasks match only with size 0. Identical rows, such as
     * duplicate link tasks, are all marked together.
     */
    public void changeFileDownloadStatusOk(FileInfo fileInfo) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("file_download_status", 1);
        String selection = "file_book_id=? AND file_type=? AND file_page_no=? AND " +
                "file_size=? AND file_media_id=?";
        String[] selectionArgs = new String[]{String.valueOf(fileInfo.fileBookId), String.valueOf(fileInfo.fileType), String.valueOf(fileInfo.filePageNo),
                String.valueOf(fileInfo.fileSize), String.valueOf(fileInfo.fileMediaId)};
        ViewerDatabase.getInstance().update("file_info", cv, selection, selectionArgs);
    }

    /**
     * Updates every download_info row of the book, for all members, because the condition omits
     * the member id.
     */
    public void changeUpdateStatus(int bookId, int updateStatus, int infoStatus) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("download_update_status", updateStatus);
        cv.put("download_book_info_status", infoStatus);
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        String selection = "download_book_id=?";
        ViewerDatabase.getInstance().update("download_info", cv, selection, selectionArgs);
    }

    /**
     * Changes every row with pdf status 1 or 4 to 2, across all books and members, and leaves
     * other statuses alone.
     */
    public void changeAllDownloadingBookToStop() throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("download_pdf_status", 2);
        String selection = "download_pdf_status=? OR download_pdf_status=?";
        String[] selectionArgs = new String[]{String.valueOf(1), String.valueOf(4)};
        ViewerDatabase.getInstance().update("download_info", cv, selection, selectionArgs);
    }

    /**
     * Returns null when the row is missing. The book identifier fields are filled with empty
     * strings and 0, so use getDownloadInfoWithNullCheck when those are needed.
     */
    public DownloadInfo getDownloadInfo(int bookId, int userId) throws SQLException {
        DownloadInfo mDownloadInfo = null;
        String[] columns = getDownloadInfoColumns();
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(userId)};
        String selection = "download_book_id=? AND download_member_id=?";

        Cursor c = ViewerDatabase.getInstance().query("download_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                if (c.moveToNext()) {
                    mDownloadInfo = createBookDownloadInfoFromCursor(c, "", "", 0);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get download info", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return mDownloadInfo;
    }

    /**
     * One shared column list, so both getters read the same fields that
     * createBookDownloadInfoFromCursor expects.
     */
    private String[] getDownloadInfoColumns() {
        return new String[]{
                "download_book_id",
                "download_member_id",
                "download_media_progress",
                "download_pdf_progress",
                "download_media_status",
                "download_pdf_status",
                "download_update_status",
                "download_book_info_status",
                "download_time",
                "download_is_offline"
        };
    }

    /**
     * The cursor must be on a row that includes every column from getDownloadInfoColumns.
     * isOffline is true only when the stored value is 1, and openFlag is always false here, so
     * callers set it themselves.
     */
    private DownloadInfo createBookDownloadInfoFromCursor(Cursor mCursor, String bookIdentifier, String bookCompanyIdentifier, int bookCompanyId) {
        DownloadInfo mDownloadInfo;
        mDownloadInfo =
                new DownloadInfo(
                        mCursor.getInt(mCursor.getColumnIndex("download_book_id")),
                        mCursor.getInt(mCursor.getColumnIndex("download_member_id")),
                        mCursor.getInt(mCursor.getColumnIndex("download_media_progress")),
                        mCursor.getInt(mCursor.getColumnIndex("download_pdf_progress")),
                        mCursor.getInt(mCursor.getColumnIndex("download_media_status")),
                        mCursor.getInt(mCursor.getColumnIndex("download_pdf_status")),
                        mCursor.getInt(mCursor.getColumnIndex("download_update_status")),
                        mCursor.getInt(mCursor.getColumnIndex("download_book_info_status")),
                        mCursor.getLong(mCursor.getColumnIndex("download_time")),
                        mCursor.getInt(mCursor.getColumnIndex("download_is_offline")) == 1, false,
                        bookIdentifier, bookCompanyIdentifier, bookCompanyId);
        return mDownloadInfo;
    }

    /**
     * Reads the download row and inserts a default row when none exists. The Book record is
     * fetched first so the identifier fields can be filled on either path.
     */
    public DownloadInfo getDownloadInfoWithNullCheck(int bookId, int userId, boolean isOffLine, boolean openFlag) throws SQLException {
        DownloadInfo mDownloadInfo = null;
        String selection = "download_book_id=? AND download_member_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(userId)};
        String[] columns = getDownloadInfoColumns();
        Book book = BookStoreAndSetDAO.getInstance().getMyBookForDownload(bookId);

        Cursor c = ViewerDatabase.getInstance().query("download_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                // If several rows match, the last one read is kept.
                while (c.moveToNext()) {

                    mDownloadInfo =
                            createBookDownloadInfoFromCursor(c, book.identifier, book.companyIdentifier, book.companyId);
                }

                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get download info with default check", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }


        // The new row starts with zero progress, statuses and time. Its offline flag is stored as
        // 1 or 2 from isOffLine, and the returned object carries openFlag.
        if (mDownloadInfo == null) {//insert default download info

            mDownloadInfo =
                    insertNewDownloadInfo(bookId, userId, isOffLine, openFlag, book.identifier, book.companyIdentifier, book.companyId);
        } else {
            // An offline flag that is already true stays true. A false one takes the caller's
            // value, so this call can turn offline on but never off.
            if (!mDownloadInfo.isOffline) {
                mDownloadInfo.isOffline = isOffLine;
            }
            // openFlag is set only on the returned object. It is not written to the database.
            mDownloadInfo.openFlag = openFlag;
        }

        return mDownloadInfo;
    }

    /**
     * Returns the stored big PDF URL, or an empty string when the book row is missing. If several
     * rows exist, the last one read wins.
     */
    public String getBookBigPdfFileUrl(int bookId) throws SQLException {
        String bookBigPdfFileUrl = "";
        String[] columns = new String[]{"book_big_pdf_url"};
        String selection = "book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor c = ViewerDatabase.getInstance().query("book_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    bookBigPdfFileUrl = c.getString(c.getColumnIndex("book_big_pdf_url"));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to set book download time", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return bookBigPdfFileUrl;
    }

    /**
     * Copies the book's update time into download_time, sets update status 0 and info status 1 for
     * all members of the book, and returns the BookInfo. When the book row is missing, nothing is
     * written and null is returned.
     */
    public BookInfo setBookDownloadTime(int bookId) throws SQLException {
        BookInfo bookInfo = getBookInfoById(bookId);
        if (bookInfo != null) {
            ContentValues cv = new ContentValues();
            cv.put("download_time", bookInfo.bookUpdateTime);
            cv.put("download_update_status", 0);
            cv.put("download_book_info_status", 1);
            String selection = "download_book_id=?";
            String[] selectionArgs = new String[]{String.valueOf(bookId)};
            ViewerDatabase.getInstance().update("download_info", cv, selection, selectionArgs);
        }
        return bookInfo;
    }

    /**
     * Builds the default DownloadInfo and writes its fields as a new row.
     */
    private DownloadInfo insertNewDownloadInfo(int bookId, int userId, boolean isOffLine, boolean openFlag, String bookIdentifier, String bookCompanyIdentifier, int bookCompanyId) throws SQLException {


        DownloadInfo downloadInfo = new DownloadInfo(bookId, userId, 0, 0, 0, 0, 0, 0, 0, isOffLine, openFlag, bookIdentifier, bookCompanyIdentifier, bookCompanyId);
        ContentValues cv = new ContentValues();

        cv.put("download_book_id", downloadInfo.bookId);
        cv.put("download_member_id", downloadInfo.memberId);
        cv.put("download_media_progress", downloadInfo.mediaProgress);
        cv.put("download_pdf_progress", downloadInfo.pdfProgress);
        cv.put("download_media_status", downloadInfo.mediaStatus);
        cv.put("download_pdf_status", downloadInfo.pdfStatus);
        cv.put("download_update_status", downloadInfo.pdfStatus);
        cv.put("download_time", downloadInfo.downloadTime);
        // The flag is stored as 1 or 2, never 0, matching the == 1 test used when reading.
        cv.put("download_is_offline", downloadInfo.isOffline ? 1 : 2);

        ViewerDatabase.getInstance().insert("download_info", "download_book_id", cv);
        return downloadInfo;
    }

    /**
     * Deletes all of one book's rows across its tables, plus the current member's bookmarks for
     * it, in one transaction, so a failure leaves everything in place.
     */
    public void removeBookDataById(int bookId) throws SQLException {
        // tableNames and colNames are parallel arrays. Entry i of one is deleted by entry i of the
        // other, so adding a table means adding its column at the same position.
        String[] tableNames = new String[]{"download_info", "file_info", "book_link",
                "book_link_setting", "book_menu", "book_page_bgm", "book_info", "media_list"};
        String[] colNames = new String[]{"download_book_id", "file_book_id", "link_book_id",
                "link_book_id", "menu_book_id", "bgm_book_id", "book_id", "media_book_id"};

        SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            deleteTableFromArrayById(db, tableNames, colNames, bookId);

            String selection = "bookmark_book_id=? AND bookmark_member_id=?";
            // Only the logged-in member's bookmarks are removed. Other members' bookmarks for this
            // book remain.
            String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(MyApplication.instance.member.id)};
            db.delete("bookmark", selection, selectionArgs);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("remove book data by id error", e);
        } finally {
            db.endTransaction();
            ViewerDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * Runs one delete per table on the caller's handle, so the deletes share the caller's
     * transaction.
     */
    private void deleteTableFromArrayById(SQLiteDatabase db, String[] tableNames, String[] colNames, int bookId) throws SQLException {

        for (int i = 0; i < tableNames.length; i++) {
            String tableName = tableNames[i];
            String colName = colNames[i];
            String selection = colName + "=?";
            String[] selectionArgs = new String[]{String.valueOf(bookId)};
            db.delete(tableName, selection, selectionArgs);
        }
    }

    /**
     * Empties every listed table for all books and members, bookmarks included, in one transaction
     * through deleteTableFromArray.
     */
    public void clearAllBook() throws SQLException {
        String[] tableNames = new String[]{"download_info", "file_info", "book_link",
                "book_link_setting", "book_menu", "book_page_bgm", "book_info", "media_list", "bookmark"};
        deleteTableFromArray(tableNames);
    }

    private void deleteTableFromArray(String[] tableNames) throws SQLException {
        // The always-true condition deletes every row in each table.
        String selection = "1=1";

        SQLiteDatabase db = ViewerDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            for (String tableName : tableNames) {
                db.delete(tableName, selection, null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("delete table from array error", e);
        } finally {
            db.endTransaction();
            ViewerDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * Sums file_size of the book's tasks, leaving out types 11, 10, 12, 9, 1, 13 and 5, to give
     * the total size counted for media download. With no matching rows, SUM yields NULL, which the
     * cursor reads as 0.
     */
    public long getMediaSize(int bookId) throws SQLException {
        long mediaSize = 0;
        // The excluded type numbers are constants joined into the SQL, and only the book id is
        // bound. getMediaFinishSize repeats the same list, so the two must stay identical for
        // progress to compare correctly.
        String sql = "SELECT " +
                " SUM (file_size) AS file_size FROM file_info" +
                " WHERE file_book_id=?" +
                " AND file_type<>" + String.valueOf(11) +
                " AND file_type<>" + String.valueOf(10) +
                " AND file_type<>" + String.valueOf(12) +
                " AND file_type<>" + String.valueOf(9) +
                " AND file_type<>" + String.valueOf(1) +
                " AND file_type<>" + String.valueOf(13) +
                " AND file_type<>" + String.valueOf(5);

        Cursor c = ViewerDatabase.getInstance().rawQuery(sql, new String[]{String.valueOf(bookId)});
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    // An aggregate query returns exactly one row, so the loop runs once.
                    mediaSize = c.getLong(c.getColumnIndex("file_size"));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media size", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return mediaSize;
    }

    /**
     * Same sum as getMediaSize, limited to status 1, the value changeFileDownloadStatusOk writes.
     * Dividing this by getMediaSize gives progress, for example 30 of 120 bytes is 25 percent.
     */
    public long getMediaFinishSize(int bookId) throws SQLException {
        long mediaSize = 0;

        String sql = "SELECT " +
                " SUM (file_size) AS file_size FROM file_info" +
                " WHERE file_book_id=?" +
                " AND file_download_status=?" +
                " AND file_type<>" + String.valueOf(11) +
                " AND file_type<>" + String.valueOf(10) +
                " AND file_type<>" + String.valueOf(12) +
                " AND file_type<>" + String.valueOf(9) +
                " AND file_type<>" + String.valueOf(1) +
                " AND file_type<>" + String.valueOf(13) +
                " AND file_type<>" + String.valueOf(5);

        Cursor c = ViewerDatabase.getInstance().rawQuery(sql, new String[]{String.valueOf(bookId), String.valueOf(1)});
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    mediaSize = c.getLong(c.getColumnIndex("file_size"));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media size", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return mediaSize;
    }

    /**
     * Returns the new row id from the insert. Nothing here stops the same page from being
     * bookmarked twice.
     */
    public long insertMemberBookmark(int bookId, int page, int memberId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("bookmark_book_id", bookId);
        cv.put("bookmark_member_id", memberId);
        cv.put("bookmark_book_page", page);
        return ViewerDatabase.getInstance().insert("bookmark", "bookmark_book_id", cv);
    }

    /**
     * Returns the number of deleted rows, which is 0 when the page had no bookmark for that
     * member.
     */
    public int deleteMemberBookmarkByBookId(int bookId, int page, int memberId) throws SQLException {
        String whereClause = "bookmark_book_id=? AND bookmark_book_page"
                + "=? AND bookmark_member_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(page), String.valueOf(memberId)};
        return ViewerDatabase.getInstance().delete("bookmark", whereClause, selectionArgs);
    }

    /**
     * Returns the bookmarked page numbers in whatever order SQLite returns them, since no sort is
     * given.
     */
    public ArrayList<Integer> getMemberBookmarksByBookId(int bookId, int memberId) throws SQLException {
        ArrayList<Integer> marks = new ArrayList<>();
        String[] columns = new String[]{"bookmark_book_page"};
        String selection = "bookmark_book_id=? AND bookmark_member_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(memberId)};

        Cursor c = ViewerDatabase.getInstance().query("bookmark", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    int bookPage = c.getInt(c.getColumnIndex("bookmark_book_page"));
                    marks.add(bookPage);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get bookmarks", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return marks;
    }

    /**
     * Counts all tasks of the book, of any type or status. It returns 0 when there are none or
     * when the cursor is null.
     */
    private int getDownloadFileInfoCount(int bookId) throws SQLException {
        int count = 0;
        String[] columns = new String[]{"file_book_id"};
        String selection = "file_book_id=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor c = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                count = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check book download file info", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }
        return count;
    }

    /**
     * True only when the book has at least one task and no task other than type 13 is still at
     * status 0. A book with no tasks counts as not completed, which keeps an unstarted download
     * from looking finished.
     */
    public boolean checkBookDownloadCompleted(int bookId) throws SQLException {
        int count, downloadFileInfoCount;
        downloadFileInfoCount = getDownloadFileInfoCount(bookId);

        if (downloadFileInfoCount == 0) return false;

        count = -1;
        String[] columns = new String[]{"file_page_no"};
        // Type 13 tasks are left out, so pending parse tasks do not block completion.
        // checkAnalysisFinish tracks those separately.
        String selection = "file_book_id=? AND file_type<>13" + " AND file_download_status=0";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor c = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                count = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check book download completed", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        // count starts at -1, so a null cursor reports not completed instead of done.
        return count == 0;
    }

    /**
     * Same pattern as checkBookDownloadCompleted, but only the type-15 task counts. It is true
     * once no type-15 row of the book is pending, and false when the book has no tasks at all.
     */
    public boolean checkBigZipDownloadCompleted(int bookId) throws SQLException {
        int count, downloadFileInfoCount;
        downloadFileInfoCount = getDownloadFileInfoCount(bookId);

        if (downloadFileInfoCount == 0) return false;

        count = -1;
        String[] columns = new String[]{"file_page_no"};
        String selection = "file_book_id=? AND file_type=15" + " AND file_download_status=0";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor c = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                count = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check book download completed", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return count == 0;
    }

    /**
     * True when no type-13 task of the book is still at status 0. Without the empty-table guard
     * used by the other checks, a book with no tasks also returns true, while a null cursor
     * returns false.
     */
    public boolean checkAnalysisFinish(int bookId) throws SQLException {
        int count = -1;
        String[] columns = new String[]{"file_page_no"};
        String selection = "file_book_id=? AND file_type=13 AND file_download_status=0";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor c = ViewerDatabase.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                count = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check book download completed", e);
        } finally {
            ViewerDatabase.getInstance().closeDatabase();
        }

        return count == 0;
    }
}
