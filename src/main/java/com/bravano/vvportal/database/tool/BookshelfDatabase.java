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
 * Store and bookshelf database: books, series, the member's shelf and read records, channels,
 * categories, search words, messages, services, Alipay orders and purchases, plus the member,
 * token, client setting and api time tables of UserTokenDAO. Type 1 means book and 2 series in
 * every table.
 * <p>
 * The connection is reference counted. openDatabase adds a holder and closeDatabase drops one; the
 * file is closed when the last holder leaves. query and rawQuery leave the caller holding a
 * reference, so the caller calls closeDatabase once it has read the cursor, even when the cursor
 * is null. insert, update and delete open and close on their own and report -1 on failure.
 */
public final class BookshelfDatabase extends SQLiteOpenHelper {

    /** Differs from the 2.2 file (Const.dbName2_2.BOOKSHELF) that is deleted at start. */
    private static final String DB_NAME = "vvportal_bookshelf.db";
    private static final int DB_VERSION = 1;

    private static final String[] CREATE_TABLES = new String[]{
            "CREATE TABLE IF NOT EXISTS book ("
                    + "book_id INTEGER PRIMARY KEY, "
                    + "book_identifier TEXT, "
                    + "book_company_id INTEGER, "
                    + "book_company_identifier TEXT, "
                    + "book_page INTEGER, "
                    + "book_name TEXT, "
                    + "book_author TEXT, "
                    + "book_copyright TEXT, "
                    + "book_charge INTEGER, "
                    + "book_current_price REAL, "
                    + "book_original_price REAL, "
                    + "book_cover TEXT, "
                    + "update_time INTEGER DEFAULT 0, "
                    + "book_intro TEXT DEFAULT '', "
                    + "discount_start INTEGER DEFAULT 0, "
                    + "discount_end INTEGER DEFAULT 0, "
                    + "discount_price REAL DEFAULT 0, "
                    + "book_trial_page INTEGER DEFAULT 0, "
                    + "book_type INTEGER DEFAULT 0)",

            "CREATE TABLE IF NOT EXISTS series ("
                    + "series_id INTEGER PRIMARY KEY, "
                    + "series_identifier TEXT, "
                    + "series_company_id INTEGER, "
                    + "series_company_identifier TEXT, "
                    + "series_name TEXT, "
                    + "series_type INTEGER, "
                    + "series_sell_status INTEGER, "
                    + "series_current_price REAL, "
                    + "series_original_price REAL, "
                    + "series_url TEXT, "
                    // comma separated book ids, e.g. "12,34"
                    + "series_book_id TEXT, "
                    + "series_thumb TEXT DEFAULT '', "
                    + "series_cover TEXT DEFAULT '', "
                    + "series_channel_cover TEXT DEFAULT '', "
                    + "update_time INTEGER DEFAULT 0)",

            // id is a book_id (type 1) or a series_id (type 2)
            "CREATE TABLE IF NOT EXISTS book_shelf ("
                    + "member_id INTEGER, "
                    + "id INTEGER, "
                    + "type INTEGER, "
                    + "add_time INTEGER, "
                    + "order_no INTEGER DEFAULT 0, "
                    + "item_add_book_count INTEGER DEFAULT 0)",

            "CREATE TABLE IF NOT EXISTS read_record ("
                    + "member_id INTEGER, "
                    + "book_id INTEGER, "
                    + "last_page_no INTEGER, "
                    + "last_read_time INTEGER)",

            "CREATE TABLE IF NOT EXISTS channel ("
                    + "channel_id INTEGER, "
                    + "channel_name TEXT, "
                    + "channel_show_type INTEGER, "
                    + "channel_show_in_client INTEGER, "
                    + "channel_type INTEGER, "
                    + "channel_order INTEGER, "
                    + "channel_series_id TEXT, "
                    + "channel_location INTEGER, "
                    + "channel_identifier TEXT, "
                    + "channel_page_line_count INTEGER)",

            "CREATE TABLE IF NOT EXISTS channel_cover ("
                    + "channel_id INTEGER, "
                    + "series_channel_cover TEXT, "
                    + "cover_order INTEGER)",

            "CREATE TABLE IF NOT EXISTS category ("
                    + "category_id INTEGER PRIMARY KEY, "
                    + "category_name TEXT, "
                    + "category_book_count INTEGER, "
                    + "category_order INTEGER, "
                    + "category_open_book_count INTEGER)",

            "CREATE TABLE IF NOT EXISTS category_child ("
                    + "category_child_id INTEGER PRIMARY KEY, "
                    + "category_parent_id INTEGER, "
                    + "category_name TEXT, "
                    + "category_book_count INTEGER, "
                    + "category_order INTEGER, "
                    + "category_open_book_count INTEGER)",

            // hot keywords from the server
            "CREATE TABLE IF NOT EXISTS search ("
                    + "search_keyword TEXT)",

            // the member's own search history
            "CREATE TABLE IF NOT EXISTS search_record ("
                    + "member_id INTEGER, "
                    + "search_word TEXT, "
                    + "search_time INTEGER)",

            "CREATE TABLE IF NOT EXISTS message ("
                    + "member_id INTEGER, "
                    + "member_type INTEGER, "
                    + "message_id INTEGER, "
                    // 1 not read, 2 read
                    + "message_read_status INTEGER, "
                    + "message_content TEXT, "
                    + "message_title TEXT, "
                    + "message_time INTEGER, "
                    + "accessory_type INTEGER, "
                    + "accessory_content TEXT, "
                    + "accessory_accessory TEXT)",

            "CREATE TABLE IF NOT EXISTS service ("
                    + "service_id INTEGER, "
                    + "service_member_id INTEGER, "
                    + "service_title TEXT, "
                    + "service_date INTEGER, "
                    + "service_content TEXT, "
                    + "service_url TEXT, "
                    // -1 read, 1 joined
                    + "service_read_type INTEGER)",

            "CREATE TABLE IF NOT EXISTS alipay ("
                    + "id INTEGER, "
                    + "type INTEGER, "
                    + "company_id INTEGER, "
                    + "company_identifier TEXT, "
                    + "identifier TEXT, "
                    + "member_id INTEGER, "
                    + "pay_status INTEGER DEFAULT 0, "
                    + "price REAL, "
                    + "order_no TEXT, "
                    + "time INTEGER, "
                    + "name TEXT)",

            "CREATE TABLE IF NOT EXISTS buy_record ("
                    + "id INTEGER, "
                    + "type INTEGER, "
                    + "member_id INTEGER, "
                    + "buy_company_id INTEGER, "
                    + "company_id INTEGER, "
                    + "company_identifier TEXT, "
                    + "identifier TEXT, "
                    + "time INTEGER DEFAULT 0, "
                    + "price REAL DEFAULT 0, "
                    + "name TEXT, "
                    + "author TEXT DEFAULT '', "
                    + "cover TEXT DEFAULT '', "
                    + "category_name TEXT DEFAULT '')",

            // members known on this device; member_type 2 is the guest
            "CREATE TABLE IF NOT EXISTS member ("
                    + "member_id INTEGER PRIMARY KEY, "
                    + "member_type INTEGER, "
                    + "member_gender INTEGER, "
                    + "member_birthday INTEGER, "
                    + "member_yue REAL, "
                    + "member_identifier TEXT, "
                    + "member_login_token TEXT, "
                    + "member_nickname TEXT, "
                    + "member_account TEXT, "
                    + "member_mobile TEXT, "
                    + "member_mail TEXT, "
                    + "member_logo_url TEXT, "
                    + "member_province INTEGER, "
                    // 1 logged in, 2 logged out
                    + "member_login_status INTEGER, "
                    + "member_login_time INTEGER)",

            // token_type 1 device token, 2 app token
            "CREATE TABLE IF NOT EXISTS token ("
                    + "token_type INTEGER PRIMARY KEY, "
                    + "token_value TEXT, "
                    + "token_create_time INTEGER)",

            // the setting returned with the token registration; one row
            "CREATE TABLE IF NOT EXISTS client_setting ("
                    + "app_type INTEGER, "
                    + "app_identifier TEXT, "
                    + "company_id INTEGER, "
                    + "company_identifier TEXT, "
                    + "coin_name TEXT, "
                    + "speed_url TEXT, "
                    + "share_url TEXT)",

            // last successful request time (ms) per Const.API_ID_*
            "CREATE TABLE IF NOT EXISTS api_time ("
                    + "api_id INTEGER PRIMARY KEY, "
                    + "api_time INTEGER)"
    };

    private static volatile BookshelfDatabase instance;

    /** Holders of the connection; guarded by this. */
    private int mOpenCounter = 0;
    private SQLiteDatabase mDatabase;

    /**
     * Double-checked locking, like the DAOs.
     */
    public static BookshelfDatabase getInstance() {
        if (instance == null) {
            synchronized (BookshelfDatabase.class) {
                if (instance == null) {
                    instance = new BookshelfDatabase(MyApplication.instance);
                }
            }
        }
        return instance;
    }

    private BookshelfDatabase(Context context) {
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
     * SQLiteDatabase.rawQuery; null on failure. The caller calls closeDatabase afterwards.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return openDatabase().rawQuery(sql, selectionArgs);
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

    /**
     * @return the number of rows changed, or -1 on failure
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return openDatabase().update(table, values, whereClause, whereArgs);
        } catch (SQLException e) {
            LogTool.error(e);
            return -1;
        } finally {
            closeDatabase();
        }
    }

    /**
     * @return the number of rows deleted, or -1 on failure
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return openDatabase().delete(table, whereClause, whereArgs);
        } catch (SQLException e) {
            LogTool.error(e);
            return -1;
        } finally {
            closeDatabase();
        }
    }
}
