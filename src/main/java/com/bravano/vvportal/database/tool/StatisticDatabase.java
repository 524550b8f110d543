package com.bravano.vvportal.database.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;

/**
 * Statistic event database: one table per event type, holding events until they are uploaded
 * and removed.
 * <p>
 * The connection is reference counted. openDatabase adds a holder and closeDatabase drops one; the
 * file is closed when the last holder leaves. query leaves the caller holding a reference, so the
 * caller calls closeDatabase once it has read the cursor, even when the cursor is null. insert
 * opens and closes on its own and reports -1 on failure.
 */
public final class StatisticDatabase extends SQLiteOpenHelper {

    /** Kept apart from the viewer file, which has its own bookmark table. */
    private static final String DB_NAME = "vvportal_statistic.db";
    private static final int DB_VERSION = 1;

    private static final String[] CREATE_TABLES = new String[]{
            // Every table starts with open_app_id, user_id and action_time (seconds); the page
            // column is spelled aciont_page_no, as StatisticDAO writes it.
            "CREATE TABLE IF NOT EXISTS bookmark ("
                    + "open_app_id TEXT, "
                    + "user_id INTEGER, "
                    + "action_time INTEGER, "
                    + "target_company_id INTEGER, "
                    + "book_id INTEGER, "
                    + "book_view_serial_no INTEGER, "
                    + "aciont_page_no INTEGER, "
                    + "action_status INTEGER)",

            "CREATE TABLE IF NOT EXISTS share ("
                    + "open_app_id TEXT, "
                    + "user_id INTEGER, "
                    + "action_time INTEGER, "
                    + "target_company_id INTEGER, "
                    + "book_id INTEGER, "
                    + "book_view_serial_no INTEGER, "
                    + "aciont_page_no INTEGER, "
                    + "share_id INTEGER)",

            "CREATE TABLE IF NOT EXISTS click_video ("
                    + "open_app_id TEXT, "
                    + "user_id INTEGER, "
                    + "action_time INTEGER, "
                    + "target_company_id INTEGER, "
                    + "book_id INTEGER, "
                    + "book_view_serial_no INTEGER, "
                    + "aciont_page_no INTEGER, "
                    + "action_mp3_mov_id INTEGER)",

            "CREATE TABLE IF NOT EXISTS click_audio ("
                    + "open_app_id TEXT, "
                    + "user_id INTEGER, "
                    + "action_time INTEGER, "
                    + "target_company_id INTEGER, "
                    + "book_id INTEGER, "
                    + "book_view_serial_no INTEGER, "
                    + "aciont_page_no INTEGER, "
                    + "action_mp3_mov_id INTEGER)",

            "CREATE TABLE IF NOT EXISTS click_link ("
                    + "open_app_id TEXT, "
                    + "user_id INTEGER, "
                    + "action_time INTEGER, "
                    + "target_company_id INTEGER, "
                    + "book_id INTEGER, "
                    + "book_view_serial_no INTEGER, "
                    + "aciont_page_no INTEGER, "
                    + "action_link_id INTEGER)",

            "CREATE TABLE IF NOT EXISTS view_page ("
                    + "open_app_id TEXT, "
                    + "user_id INTEGER, "
                    + "action_time INTEGER, "
                    + "target_company_id INTEGER, "
                    + "book_id INTEGER, "
                    + "book_view_serial_no INTEGER, "
                    + "is_purchase INTEGER, "
                    + "page_no INTEGER)",

            "CREATE TABLE IF NOT EXISTS open_close_book ("
                    + "open_app_id TEXT, "
                    + "user_id INTEGER, "
                    + "action_time INTEGER, "
                    + "target_company_id INTEGER, "
                    + "book_id INTEGER, "
                    + "aciont_page_no INTEGER, "
                    + "book_view_serial_no INTEGER, "
                    + "is_purchase INTEGER, "
                    + "open_or_close INTEGER)",

            "CREATE TABLE IF NOT EXISTS browse_detail ("
                    + "open_app_id TEXT, "
                    + "user_id INTEGER, "
                    + "action_time INTEGER, "
                    + "target_company_id INTEGER, "
                    + "target_id INTEGER, "
                    + "target_type_id INTEGER)",

            "CREATE TABLE IF NOT EXISTS add_to_shelf ("
                    + "open_app_id TEXT, "
                    + "user_id INTEGER, "
                    + "action_time INTEGER, "
                    + "target_company_id INTEGER, "
                    + "target_id INTEGER, "
                    + "target_type_id INTEGER)",

            "CREATE TABLE IF NOT EXISTS wake_sleep_app ("
                    + "open_app_id TEXT, "
                    + "user_id INTEGER, "
                    + "action_time INTEGER, "
                    + "open_or_close INTEGER)",

            "CREATE TABLE IF NOT EXISTS first_wake_sleep_app ("
                    + "open_app_id TEXT, "
                    + "user_id INTEGER, "
                    + "action_time INTEGER, "
                    + "open_or_close INTEGER, "
                    + "old_version TEXT)"
    };

    private static volatile StatisticDatabase instance;

    /** Holders of the connection; guarded by this. */
    private int mOpenCounter = 0;
    private SQLiteDatabase mDatabase;

    /**
     * Double-checked locking, like the DAOs.
     */
    public static StatisticDatabase getInstance() {
        if (instance == null) {
            synchronized (StatisticDatabase.class) {
                if (instance == null) {
                    instance = new StatisticDatabase(MyApplication.instance);
                }
            }
        }
        return instance;
    }

    private StatisticDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * Adds a holder and returns the open database. The counter is raised before the file is
     * opened, so a caller whose open fails still balances it with closeDatabase.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Drops a holder; the last one closes the file.
     */
    public synchronized void closeDatabase() {
        if (mOpenCounter > 0) {
            mOpenCounter--;
        }
        if (mOpenCounter == 0 && mDatabase != null) {
            close();
            mDatabase = null;
        }
    }

    /**
     * SQLiteDatabase.query; null on failure. The caller calls closeDatabase afterwards.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        try {
            return openDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (SQLException e) {
            LogTool.error(e);
            return null;
        }
    }

    /**
     * @return the new row id, or -1 on failure
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return openDatabase().insert(table, nullColumnHack, values);
        } catch (SQLException e) {
            LogTool.error(e);
            return -1;
        } finally {
            closeDatabase();
        }
    }
}
