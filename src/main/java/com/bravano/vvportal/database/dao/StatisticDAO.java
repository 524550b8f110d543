/*
 * Stores app usage events in per-event tables of a local statistics SQLite database and reads them
 * back as entity lists. The events are bookmarks, shares, video, audio and link clicks, page
 * views, book open/close, detail browsing, shelf adds and app wake/sleep. Each insert method
 * stamps its row with the open app id and member id from MyApplication, builds ContentValues, and
 * passes them to StatisticDatabase.insert. Each get method selects every row of one table through
 * StatisticDatabase.query, maps each cursor row to an entity, and calls
 * StatisticDatabase.closeDatabase on every path. deleteStatisticTable removes rows listed in a
 * JSON array with UI/AT keys inside a single transaction. All methods share the lazily created
 * StatisticDAO singleton and the StatisticDatabase singleton.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.tool.StatisticDatabase;
import com.bravano.vvportal.statistic.entity.StatisticAddToShelf;
import com.bravano.vvportal.statistic.entity.StatisticBookmark;
import com.bravano.vvportal.statistic.entity.StatisticClickAudio;
import com.bravano.vvportal.statistic.entity.StatisticClickLink;
import com.bravano.vvportal.statistic.entity.StatisticClickVideo;
import com.bravano.vvportal.statistic.entity.StatisticFirstWakeSleepApp;
import com.bravano.vvportal.statistic.entity.StatisticOpenCloseBook;
import com.bravano.vvportal.statistic.entity.StatisticShare;
import com.bravano.vvportal.statistic.entity.StatisticViewDetail;
import com.bravano.vvportal.statistic.entity.StatisticViewPage;
import com.bravano.vvportal.statistic.entity.StatisticWakeSleepApp;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-call state of its own; every method reads the shared MyApplication instance and the
 * StatisticDatabase singleton, so results depend on the member and app info current at call time.
 */
public class StatisticDAO {
    /**
     * Declared volatile so that a thread which sees a non-null reference in the unlocked check in
     * getInstance also sees a fully constructed object, as the Java memory model guarantees for
     * volatile writes.
     */
    private volatile static StatisticDAO instance;

    private StatisticDAO() {
    }

    /**
     * Uses double-checked locking: the outer null check skips the lock once the instance exists,
     * and the inner check inside the class lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static StatisticDAO getInstance() {
        if (instance == null) {
            synchronized (StatisticDAO.class) {
                // Repeated under the lock because another thread may have created the instance
                // between the outer check and acquiring the monitor.
                if (instance == null) {
                    instance = new StatisticDAO();
                }
            }
        }

        return instance;
    }

    /**
     * Deletes rows from the named table, one delete per JSON object in the array, all inside one
     * transaction so either every delete commits or none does. The table name is concatenated into
     * the SQL by SQLiteDatabase.delete, so it must be one of the statistic table names used by the
     * insert methods. Any failure inside the loop is rethrown as java.sql.SQLException with the
     * original as cause.
     */
    public void deleteStatisticTable(String table, JSONArray array) throws SQLException {
        // A null array returns before the database is opened, so no matching closeDatabase call is
        // needed on this path.
        if (array == null) {
            return;
        }
        int len = array.length();

        // Opened here and closed in the finally block below; the two calls must stay paired so
        // every return or throw after this point balances the open.
        SQLiteDatabase db = StatisticDatabase.getInstance().openDatabase();
        // An empty array still begins and commits a transaction that deletes nothing, then closes
        // the database.
        db.beginTransaction();
        try {

            for (int i = 0; i < len; i++) {
                // optJSONObject returns null for an entry that is not a JSON object, so such
                // entries are skipped rather than aborting the whole batch.
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;

                // optInt and optLong return 0 when the key is absent or not numeric, which is how
                // a missing or malformed UI or AT reaches the delete-all branch below.
                int user_id = object.optInt("UI");
                long action_time = object.optLong("AT");

                // entries without user id or action time clear the whole table
                String whereClause;
                String[] whereArgs = null;
                // For example {"UI":5,"AT":120} deletes only rows where user_id is 5 and
                // action_time is 120, while {"UI":5} gives AT 0 and empties the table. One such
                // entry anywhere in the array clears the table for the whole batch.
                if (user_id == 0 || action_time == 0) {
                    whereClause = "1=1";
                } else {
                    whereClause = "user_id=? AND action_time=?";
                    // Values are bound as string arguments rather than concatenated into the
                    // clause.
                    whereArgs = new String[]{String.valueOf(user_id), String.valueOf(action_time)};
                }

                // Deleting a row that does not exist is not an error; delete simply affects zero
                // rows.
                db.delete(table, whereClause, whereArgs);
            }

            // Reached only when every delete succeeded; without this call endTransaction in the
            // finally block rolls back all deletes of this batch.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            // Catches Exception so runtime errors from the loop are also converted to the checked
            // SQLException declared by the method.
            throw new SQLException("delete statistic table error", e);
        } finally {
            // Runs on success and failure alike: it commits if marked successful, otherwise rolls
            // back, and only then releases the database opened above.
            db.endTransaction();
            StatisticDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * Records one bookmark action for the current member. action_status is stored as given, so its
     * meaning is set by callers. Columns must match those read back in getBookmark.
     */
    public void insertBookmark(int target_company_id, int book_id, long book_view_serial_no, int action_page_no, int action_status) throws SQLException {
        ContentValues cv = new ContentValues();
        // open_app_id and user_id come from the shared MyApplication state, so they must be set
        // before any insert method is called.
        cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
        cv.put("user_id", MyApplication.instance.member.id);
        // Integer division turns milliseconds into whole seconds; for example 1234567 ms is stored
        // as 1234.
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", target_company_id);
        cv.put("book_id", book_id);
        cv.put("book_view_serial_no", book_view_serial_no);
        // The column name is spelled aciont_page_no here and in every other method that touches
        // it; the spelling must stay identical in inserts, column lists and cursor lookups.
        cv.put("aciont_page_no", action_page_no);
        cv.put("action_status", action_status);

        // The second argument is passed through to StatisticDatabase.insert together with the
        // table name and values.
        StatisticDatabase.getInstance().insert(
                "bookmark",
                "aciont_page_no",
                cv);
    }

    /**
     * Returns every row of the bookmark table as StatisticBookmark objects in cursor order; an
     * empty table or a null cursor both yield an empty list.
     */
    public ArrayList<StatisticBookmark> getBookmark() throws SQLException {
        ArrayList<StatisticBookmark> allBookmarks = new ArrayList<>();

        // Lists exactly the columns read below; each getColumnIndex call looks up a name from this
        // list.
        String[] columns = new String[]{
                "open_app_id",

                "user_id",

                "action_time",

                "target_company_id",

                "book_id",

                "book_view_serial_no",

                "aciont_page_no",

                "action_status"
        };

        // Null selection, grouping, having and ordering arguments select all rows with no defined
        // order.
        Cursor c = StatisticDatabase.getInstance().query(
                "bookmark",
                columns,
                null, null, null, null, null);

        // The database is closed on both branches, so each query here is followed by exactly one
        // closeDatabase call whether or not a cursor came back.
        if (c != null) {

            try {
                // moveToNext returns false at once for an empty cursor, leaving the list empty.
                while (c.moveToNext()) {
                    // Column indexes are looked up by name on each row, so a change in column
                    // order does not affect the mapping.
                    String open_app_id = c.getString(c.getColumnIndex("open_app_id"));

                    int user_id = c.getInt(c.getColumnIndex("user_id"));

                    int action_time = c.getInt(c.getColumnIndex("action_time"));

                    int target_company_id = c.getInt(c.getColumnIndex("target_company_id"));

                    int book_id = c.getInt(c.getColumnIndex("book_id"));

                    long book_view_serial_no = c.getLong(c.getColumnIndex("book_view_serial_no"));

                    int action_page_no = c.getInt(c.getColumnIndex("aciont_page_no"));

                    int action_status = c.getInt(c.getColumnIndex("action_status"));

                    // Constructor arguments follow the column list order, so the entity's field
                    // order must be kept in step with it.
                    StatisticBookmark statisticBookmark = new StatisticBookmark(
                            open_app_id,
                            user_id,
                            action_time,
                            target_company_id,
                            book_id,
                            book_view_serial_no,
                            action_page_no,
                            action_status);

                    allBookmarks.add(statisticBookmark);
                }
                // Closed inside the try after the loop finishes.
                c.close();
            } catch (Exception e) {
                // Wraps any failure from reading or mapping rows as java.sql.SQLException with a
                // table-specific message and the original cause.
                throw new SQLException("fail to get book mark", e);
            } finally {
                // Closes the database on both success and failure of the loop.
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            // Needed because the finally block above only runs when a cursor was returned.
            StatisticDatabase.getInstance().closeDatabase();
        }
        return allBookmarks;
    }

    /**
     * Records one share action; same shape as insertBookmark except that share_id replaces
     * action_status.
     */
    public void insertShare(int target_company_id, int book_id, long book_view_serial_no, int action_page_no, int share_id) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
        cv.put("user_id", MyApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", target_company_id);
        cv.put("book_id", book_id);
        cv.put("book_view_serial_no", book_view_serial_no);
        cv.put("aciont_page_no", action_page_no);
        cv.put("share_id", share_id);

        // Uses the share table with the same pass-through second argument as the bookmark insert.
        StatisticDatabase.getInstance().insert(
                "share",
                "aciont_page_no",
                cv);
    }

    /**
     * Reads all share rows into StatisticShare objects; null cursor and empty table both return an
     * empty list.
     */
    public ArrayList<StatisticShare> getShare() throws SQLException {
        ArrayList<StatisticShare> allShare = new ArrayList<>();

        String[] columns = new String[]{
                "open_app_id",

                "user_id",

                "action_time",

                "target_company_id",

                "book_id",

                "book_view_serial_no",

                "aciont_page_no",

                "share_id"
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "share",
                columns,
                null, null, null, null, null);

        // Same open/close pairing as getBookmark: closeDatabase runs once on either branch.
        if (c != null) {

            try {
                while (c.moveToNext()) {
                    String open_app_id = c.getString(c.getColumnIndex("open_app_id"));

                    int user_id = c.getInt(c.getColumnIndex("user_id"));

                    int action_time = c.getInt(c.getColumnIndex("action_time"));

                    int target_company_id = c.getInt(c.getColumnIndex("target_company_id"));

                    int book_id = c.getInt(c.getColumnIndex("book_id"));

                    long book_view_serial_no = c.getLong(c.getColumnIndex("book_view_serial_no"));

                    int action_page_no = c.getInt(c.getColumnIndex("aciont_page_no"));

                    int share_id = c.getInt(c.getColumnIndex("share_id"));

                    StatisticShare statisticShare = new StatisticShare(
                            open_app_id,
                            user_id,
                            action_time,
                            target_company_id,
                            book_id,
                            book_view_serial_no,
                            action_page_no,
                            share_id);
                    allShare.add(statisticShare);
                }
                c.close();
            } catch (Exception e) {
                // Failures are rethrown as SQLException naming the share table, with the cause
                // kept.
                throw new SQLException("fail to get share", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return allShare;
    }

    /**
     * Records one video click; the video id is written to action_mp3_mov_id, the same column name
     * the audio table uses.
     */
    public void insertClickVideo(int target_company_id, int book_id, long book_view_serial_no, int action_page_no, int action_mov_id) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
        cv.put("user_id", MyApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", target_company_id);
        cv.put("book_id", book_id);
        cv.put("book_view_serial_no", book_view_serial_no);
        cv.put("aciont_page_no", action_page_no);
        // Parameter action_mov_id is stored under action_mp3_mov_id; getClickVideo reads it back
        // from that column.
        cv.put("action_mp3_mov_id", action_mov_id);

        // Rows go to click_video; the audio variant writes the same columns to click_audio, so the
        // table name is what separates video from audio clicks.
        StatisticDatabase.getInstance().insert(
                "click_video",
                "aciont_page_no",
                cv);
    }

    /**
     * Maps every click_video row to StatisticClickVideo; an empty list results from an empty table
     * or a null cursor.
     */
    public ArrayList<StatisticClickVideo> getClickVideo() throws SQLException {
        ArrayList<StatisticClickVideo> allClickVideo = new ArrayList<>();

        String[] columns = new String[]{
                "open_app_id",

                "user_id",

                "action_time",

                "target_company_id",

                "book_id",

                "book_view_serial_no",

                "aciont_page_no",

                "action_mp3_mov_id"
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "click_video",
                columns,
                null, null, null, null, null);

        if (c != null) {

            try {
                while (c.moveToNext()) {
                    String open_app_id = c.getString(c.getColumnIndex("open_app_id"));

                    int user_id = c.getInt(c.getColumnIndex("user_id"));

                    int action_time = c.getInt(c.getColumnIndex("action_time"));

                    int target_company_id = c.getInt(c.getColumnIndex("target_company_id"));

                    int book_id = c.getInt(c.getColumnIndex("book_id"));

                    long book_view_serial_no = c.getLong(c.getColumnIndex("book_view_serial_no"));

                    int action_page_no = c.getInt(c.getColumnIndex("aciont_page_no"));

                    // Read from action_mp3_mov_id and passed as the last constructor argument,
                    // matching the insert.
                    int action_mov_id = c.getInt(c.getColumnIndex("action_mp3_mov_id"));

                    StatisticClickVideo statisticClickVideo = new StatisticClickVideo(
                            open_app_id,
                            user_id,
                            action_time,
                            target_company_id,
                            book_id,
                            book_view_serial_no,
                            action_page_no,
                            action_mov_id);
                    allClickVideo.add(statisticClickVideo);
                }
                c.close();
            } catch (Exception e) {
                // Wraps any row-mapping failure with a click video message and the original cause.
                throw new SQLException("fail to get click video", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return allClickVideo;
    }

    /**
     * Records one audio click with the same columns as insertClickVideo, stored in click_audio
     * instead.
     */
    public void insertClickAudio(int target_company_id, int book_id, long book_view_serial_no, int action_page_no, int action_mp3_id) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
        cv.put("user_id", MyApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", target_company_id);
        cv.put("book_id", book_id);
        cv.put("book_view_serial_no", book_view_serial_no);
        cv.put("aciont_page_no", action_page_no);
        // The audio id shares the action_mp3_mov_id column name with the video table.
        cv.put("action_mp3_mov_id", action_mp3_id);

        StatisticDatabase.getInstance().insert(
                "click_audio",
                "aciont_page_no",
                cv);
    }

    /**
     * Maps every click_audio row to StatisticClickAudio, reading the media id from
     * action_mp3_mov_id.
     */
    public ArrayList<StatisticClickAudio> getClickAudio() throws SQLException {
        ArrayList<StatisticClickAudio> allClickAudio = new ArrayList<>();

        String[] columns = new String[]{
                "open_app_id",

                "user_id",

                "action_time",

                "target_company_id",

                "book_id",

                "book_view_serial_no",

                "aciont_page_no",

                "action_mp3_mov_id"
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "click_audio",
                columns,
                null, null, null, null, null);

        if (c != null) {

            try {
                while (c.moveToNext()) {
                    String open_app_id = c.getString(c.getColumnIndex("open_app_id"));

                    int user_id = c.getInt(c.getColumnIndex("user_id"));

                    int action_time = c.getInt(c.getColumnIndex("action_time"));

                    int target_company_id = c.getInt(c.getColumnIndex("target_company_id"));

                    int book_id = c.getInt(c.getColumnIndex("book_id"));

                    long book_view_serial_no = c.getLong(c.getColumnIndex("book_view_serial_no"));

                    int action_page_no = c.getInt(c.getColumnIndex("aciont_page_no"));

                    int action_mp3_id = c.getInt(c.getColumnIndex("action_mp3_mov_id"));

                    StatisticClickAudio statisticClickAudio = new StatisticClickAudio(
                            open_app_id,
                            user_id,
                            action_time,
                            target_company_id,
                            book_id,
                            book_view_serial_no,
                            action_page_no,
                            action_mp3_id);
                    allClickAudio.add(statisticClickAudio);
                }
                c.close();
            } catch (Exception e) {
                // Failures surface as SQLException with a click audio message.
                throw new SQLException("fail to get click audio", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return allClickAudio;
    }

    /**
     * Records one link click; action_link_id takes the place of the media id used by the click
     * methods above.
     */
    public void insertClickLink(int target_company_id, int book_id, long book_view_serial_no, int action_page_no, int action_link_id) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
        cv.put("user_id", MyApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", target_company_id);
        cv.put("book_id", book_id);
        cv.put("book_view_serial_no", book_view_serial_no);
        cv.put("aciont_page_no", action_page_no);
        cv.put("action_link_id", action_link_id);

        StatisticDatabase.getInstance().insert(
                "click_link",
                "aciont_page_no",
                cv);
    }

    /**
     * Maps every click_link row to StatisticClickLink; null cursor and empty table both give an
     * empty list.
     */
    public ArrayList<StatisticClickLink> getClickLink() throws SQLException {
        ArrayList<StatisticClickLink> allStatisticClickLink = new ArrayList<>();

        String[] columns = new String[]{
                "open_app_id",

                "user_id",

                "action_time",

                "target_company_id",

                "book_id",

                "book_view_serial_no",

                "aciont_page_no",

                "action_link_id"
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "click_link",
                columns,
                null, null, null, null, null);

        if (c != null) {

            try {
                while (c.moveToNext()) {
                    String open_app_id = c.getString(c.getColumnIndex("open_app_id"));

                    int user_id = c.getInt(c.getColumnIndex("user_id"));

                    int action_time = c.getInt(c.getColumnIndex("action_time"));

                    int target_company_id = c.getInt(c.getColumnIndex("target_company_id"));

                    int book_id = c.getInt(c.getColumnIndex("book_id"));

                    long book_view_serial_no = c.getLong(c.getColumnIndex("book_view_serial_no"));

                    int action_page_no = c.getInt(c.getColumnIndex("aciont_page_no"));

                    int action_link_id = c.getInt(c.getColumnIndex("action_link_id"));

                    StatisticClickLink statisticClickLink = new StatisticClickLink(
                            open_app_id,
                            user_id,
                            action_time,
                            target_company_id,
                            book_id,
                            book_view_serial_no,
                            action_page_no,
                            action_link_id);
                    allStatisticClickLink.add(statisticClickLink);
                }
                c.close();
            } catch (Exception e) {
                // Failures surface as SQLException with a click link message.
                throw new SQLException("fail to get click link", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return allStatisticClickLink;
    }

    /**
     * Records one page view with purchase flag and page number; unlike the bookmark and click
     * tables it uses page_no, not aciont_page_no.
     */
    public void insertViewPage(int target_company_id, int book_id, long book_view_serial_no, int is_purchase, int page_no) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
        cv.put("user_id", MyApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", target_company_id);
        cv.put("book_id", book_id);
        cv.put("book_view_serial_no", book_view_serial_no);
        cv.put("is_purchase", is_purchase);
        cv.put("page_no", page_no);

        // Passes open_app_id as the second argument, unlike the bookmark, share and click inserts,
        // which pass aciont_page_no.
        StatisticDatabase.getInstance().insert(
                "view_page",
                "open_app_id",
                cv);
    }

    /**
     * Maps every view_page row to StatisticViewPage, reading is_purchase and page_no as ints.
     */
    public ArrayList<StatisticViewPage> getViewPage() throws SQLException {
        ArrayList<StatisticViewPage> allViewPage = new ArrayList<>();

        String[] columns = new String[]{
                "open_app_id",

                "user_id",

                "action_time",

                "target_company_id",

                "book_id",

                "book_view_serial_no",

                "is_purchase",

                "page_no"
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "view_page",
                columns,
                null, null, null, null, null);

        if (c != null) {

            try {
                while (c.moveToNext()) {
                    String open_app_id = c.getString(c.getColumnIndex("open_app_id"));

                    int user_id = c.getInt(c.getColumnIndex("user_id"));

                    int action_time = c.getInt(c.getColumnIndex("action_time"));

                    int target_company_id = c.getInt(c.getColumnIndex("target_company_id"));

                    int book_id = c.getInt(c.getColumnIndex("book_id"));

                    long book_view_serial_no = c.getLong(c.getColumnIndex("book_view_serial_no"));

                    int is_purchase = c.getInt(c.getColumnIndex("is_purchase"));

                    int page_no = c.getInt(c.getColumnIndex("page_no"));

                    StatisticViewPage statisticViewPage = new StatisticViewPage(
                            open_app_id,
                            user_id,
                            action_time,
                            target_company_id,
                            book_id,
                            book_view_serial_no,
                            is_purchase,
                            page_no);
                    allViewPage.add(statisticViewPage);
                }
                c.close();
            } catch (Exception e) {
                // Failures surface as SQLException with a view page message.
                throw new SQLException("fail to get view page", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return allViewPage;
    }

    /**
     * Records a book open or close event; note that action_page_no comes before
     * book_view_serial_no in this parameter list, unlike the other book inserts.
     */
    public void insertOpenCloseBook(int target_company_id, int book_id, int action_page_no, long book_view_serial_no, int is_purchase, int open_or_close) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
        cv.put("user_id", MyApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", target_company_id);
        cv.put("book_id", book_id);
        // Stored under the same aciont_page_no spelling as the bookmark and click tables.
        cv.put("aciont_page_no", action_page_no);
        cv.put("book_view_serial_no", book_view_serial_no);
        cv.put("is_purchase", is_purchase);
        // open_or_close holds whatever int the caller passes; its values are defined by callers.
        cv.put("open_or_close", open_or_close);

        // Uses open_app_id as the pass-through second argument, as the view page insert does.
        StatisticDatabase.getInstance().insert(
                "open_close_book",
                "open_app_id",
                cv);
    }

    /**
     * Maps every open_close_book row to StatisticOpenCloseBook; the column list ends with
     * aciont_page_no, but the constructor takes the page number before is_purchase and
     * open_or_close.
     */
    public ArrayList<StatisticOpenCloseBook> getOpenCloseBook() throws SQLException {
        ArrayList<StatisticOpenCloseBook> allOpenCloseBook = new ArrayList<>();

        String[] columns = new String[]{
                "open_app_id",

                "user_id",

                "action_time",

                "target_company_id",

                "book_id",

                "book_view_serial_no",

                "is_purchase",

                "open_or_close",

                "aciont_page_no"
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "open_close_book",
                columns,
                null, null, null, null, null);

        if (c != null) {

            try {
                while (c.moveToNext()) {
                    String open_app_id = c.getString(c.getColumnIndex("open_app_id"));

                    int user_id = c.getInt(c.getColumnIndex("user_id"));

                    int action_time = c.getInt(c.getColumnIndex("action_time"));

                    int target_company_id = c.getInt(c.getColumnIndex("target_company_id"));

                    int book_id = c.getInt(c.getColumnIndex("book_id"));

                    long book_view_serial_no = c.getLong(c.getColumnIndex("book_view_serial_no"));

                    int is_purchase = c.getInt(c.getColumnIndex("is_purchase"));

                    int open_or_close = c.getInt(c.getColumnIndex("open_or_close"));

                    int action_page_no = c.getInt(c.getColumnIndex("aciont_page_no"));

                    // Argument order here differs from the column list: action_page_no is passed
                    // seventh, then is_purchase and open_or_close, so reordering either side needs
                    // the other checked.
                    StatisticOpenCloseBook statisticOpenCloseBook = new StatisticOpenCloseBook(
                            open_app_id,
                            user_id,
                            action_time,
                            target_company_id,
                            book_id,
                            book_view_serial_no,
                            action_page_no,
                            is_purchase,
                            open_or_close);
                    allOpenCloseBook.add(statisticOpenCloseBook);
                }
                c.close();
            } catch (Exception e) {
                // Failures surface as SQLException with an open close book message.
                throw new SQLException("fail to get open close book", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return allOpenCloseBook;
    }

    /**
     * Records one detail-browse event identified only by company, target id and target type, with
     * no book or page fields.
     */
    public void insertBrowseDetail(int target_company_id, int target_id, int target_type_id) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
        cv.put("user_id", MyApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", target_company_id);
        // target_id and target_type_id are stored as given; their pairing is interpreted by
        // whoever reads the table.
        cv.put("target_id", target_id);
        cv.put("target_type_id", target_type_id);

        StatisticDatabase.getInstance().insert(
                "browse_detail",
                "open_app_id",
                cv);
    }

    /**
     * Maps every browse_detail row to StatisticViewDetail, the entity name differing from the
     * table name.
     */
    public ArrayList<StatisticViewDetail> getBrowseDetail() throws SQLException {
        ArrayList<StatisticViewDetail> allBrowseDetail = new ArrayList<>();

        String[] columns = new String[]{
                "open_app_id",

                "user_id",

                "action_time",

                "target_company_id",

                "target_id",

                "target_type_id"
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "browse_detail",
                columns,
                null, null, null, null, null);

        if (c != null) {

            try {
                while (c.moveToNext()) {
                    String open_app_id = c.getString(c.getColumnIndex("open_app_id"));

                    int user_id = c.getInt(c.getColumnIndex("user_id"));

                    int action_time = c.getInt(c.getColumnIndex("action_time"));

                    int target_company_id = c.getInt(c.getColumnIndex("target_company_id"));

                    int target_id = c.getInt(c.getColumnIndex("target_id"));

                    int target_type_id = c.getInt(c.getColumnIndex("target_type_id"));

                    // The six arguments follow the six columns in list order.
                    StatisticViewDetail statisticViewDetail = new StatisticViewDetail(
                            open_app_id,
                            user_id,
                            action_time,
                            target_company_id,
                            target_id,
                            target_type_id);
                    allBrowseDetail.add(statisticViewDetail);
                }
                c.close();
            } catch (Exception e) {
                // Failures surface as SQLException with a browse detail message.
                throw new SQLException("fail to get browse detail", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return allBrowseDetail;
    }

    /**
     * Records one add-to-shelf event with the same three target columns as insertBrowseDetail,
     * stored in add_to_shelf.
     */
    public void insertAddToShelf(int target_company_id, int target_id, int target_type_id) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
        cv.put("user_id", MyApplication.instance.member.id);
        cv.put("action_time", System.currentTimeMillis() / 1000);
        cv.put("target_company_id", target_company_id);
        cv.put("target_id", target_id);
        cv.put("target_type_id", target_type_id);

        StatisticDatabase.getInstance().insert(
                "add_to_shelf",
                "open_app_id",
                cv);
    }

    /**
     * Maps every add_to_shelf row to StatisticAddToShelf; null cursor and empty table both give an
     * empty list.
     */
    public ArrayList<StatisticAddToShelf> getAddToShelf() throws SQLException {
        ArrayList<StatisticAddToShelf> allAddToShelf = new ArrayList<>();

        String[] columns = new String[]{
                "open_app_id",

                "user_id",

                "action_time",

                "target_company_id",

                "target_id",

                "target_type_id"
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "add_to_shelf",
                columns,
                null, null, null, null, null);

        if (c != null) {

            try {
                while (c.moveToNext()) {
                    String open_app_id = c.getString(c.getColumnIndex("open_app_id"));

                    int user_id = c.getInt(c.getColumnIndex("user_id"));

                    int action_time = c.getInt(c.getColumnIndex("action_time"));

                    int target_company_id = c.getInt(c.getColumnIndex("target_company_id"));

                    int target_id = c.getInt(c.getColumnIndex("target_id"));

                    int target_type_id = c.getInt(c.getColumnIndex("target_type_id"));

                    StatisticAddToShelf statisticAddToShelf = new StatisticAddToShelf(
                            open_app_id,
                            user_id,
                            action_time,
                            target_company_id,
                            target_id,
                            target_type_id);
                    allAddToShelf.add(statisticAddToShelf);
                }
                c.close();
            } catch (Exception e) {
                // Failures surface as SQLException with an add to shelf message.
                throw new SQLException("fail to get add to shelf", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return allAddToShelf;
    }

    /**
     * Records an app wake or sleep event. Unlike the other inserts, action_time comes from the
     * caller instead of the current clock, so its unit is whatever the caller passes.
     */
    public void insertWakeSleepApp(int is_open, long action_time) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
        cv.put("user_id", MyApplication.instance.member.id);
        // Stored exactly as given; no division by 1000 is applied here.
        cv.put("action_time", action_time);
        // The is_open parameter is written to the open_or_close column, which getWakeSleepApp
        // reads back.
        cv.put("open_or_close", is_open);

        StatisticDatabase.getInstance().insert(
                "wake_sleep_app",
                "open_app_id",
                cv);
    }

    /**
     * Maps every wake_sleep_app row to StatisticWakeSleepApp with just the four stored columns.
     */
    public ArrayList<StatisticWakeSleepApp> getWakeSleepApp() throws SQLException {
        ArrayList<StatisticWakeSleepApp> allWakeSleepApp = new ArrayList<>();

        String[] columns = new String[]{
                "open_app_id",

                "user_id",

                "action_time",

                "open_or_close"
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "wake_sleep_app",
                columns,
                null, null, null, null, null);

        if (c != null) {

            try {
                while (c.moveToNext()) {
                    String open_app_id = c.getString(c.getColumnIndex("open_app_id"));

                    int user_id = c.getInt(c.getColumnIndex("user_id"));

                    int action_time = c.getInt(c.getColumnIndex("action_time"));

                    int open_or_close = c.getInt(c.getColumnIndex("open_or_close"));

                    StatisticWakeSleepApp statisticWakeSleepApp = new StatisticWakeSleepApp(
                            open_app_id,
                            user_id,
                            action_time,
                            open_or_close);
                    allWakeSleepApp.add(statisticWakeSleepApp);
                }
                c.close();
            } catch (Exception e) {
                // Failures surface as SQLException with a wake sleep app message.
                throw new SQLException("fail to get wake sleep app", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        return allWakeSleepApp;
    }

    /**
     * Same as insertWakeSleepApp but writes to first_wake_sleep_app and also stores the old
     * version name taken from the shared app info.
     */
    public void insertFirstWakeSleepApp(int is_open, long action_time) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("open_app_id", MyApplication.instance.appInfo.openAppId);
        cv.put("user_id", MyApplication.instance.member.id);
        cv.put("action_time", action_time);
        cv.put("open_or_close", is_open);
        // oldVersionName is read at insert time, so the value recorded is whatever the app info
        // holds when this runs.
        cv.put("old_version", MyApplication.instance.appInfo.oldVersionName);

        StatisticDatabase.getInstance().insert(
                "first_wake_sleep_app",
                "open_app_id",
                cv);
    }

    /**
     * Maps every first_wake_sleep_app row to StatisticFirstWakeSleepApp, including old_version
     * read as a string.
     */
    public ArrayList<StatisticFirstWakeSleepApp> getFirstWakeSleepApp() throws SQLException {
        ArrayList<StatisticFirstWakeSleepApp> allFirstWakeSleepApp = new ArrayList<>();

        // The trailing comma after the last element is allowed in a Java array initializer and
        // adds no element, so the list has five columns.
        String[] columns = new String[]{
                "open_app_id",

                "user_id",

                "action_time",

                "open_or_close",

                "old_version",
        };

        Cursor c = StatisticDatabase.getInstance().query(
                "first_wake_sleep_app",
                columns,
                null, null, null, null, null);

        if (c != null) {

            try {
                while (c.moveToNext()) {
                    String open_app_id = c.getString(c.getColumnIndex("open_app_id"));

                    int user_id = c.getInt(c.getColumnIndex("user_id"));

                    int action_time = c.getInt(c.getColumnIndex("action_time"));

                    int open_or_close = c.getInt(c.getColumnIndex("open_or_close"));

                    String old_version = c.getString(c.getColumnIndex("old_version"));

                    StatisticFirstWakeSleepApp statisticFirstWakeSleepApp = new StatisticFirstWakeSleepApp(
                            open_app_id,
                            user_id,
                            action_time,
                            open_or_close,
                            old_version);
                    allFirstWakeSleepApp.add(statisticFirstWakeSleepApp);
                }
                c.close();
            } catch (Exception e) {
                // Failures surface as SQLException with a first wake sleep app message.
                throw new SQLException("fail to get first wake sleep app", e);
            } finally {
                StatisticDatabase.getInstance().closeDatabase();
            }
        } else {
            StatisticDatabase.getInstance().closeDatabase();
        }

        // Holds one entry per row, in cursor order, or is empty when the query returned no cursor
        // or no rows.
        return allFirstWakeSleepApp;
    }
}
