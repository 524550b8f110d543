/*
 * Defines the schema and the single shared handle of the bookshelf database file. The schema is an
 * array of CREATE TABLE IF NOT EXISTS statements, passed with the file name to the VVPBaseDatabase
 * constructor. Opening, querying and closing come from that base class, since this class declares
 * none of them. DAOs such as UserTokenDAO reach the file only through getInstance(). Every shown
 * DAO call ends with closeDatabase() in a finally block, and DatabaseConnectionTool opens and
 * closes this database together with ViewerDatabase.
 */
package com.bravano.vvportal.database.tool;

import android.content.Context;

import com.bravano.vvportal.MyApplication;

/**
 * Store and bookshelf database: books, series, the member's shelf and read records, channels,
 * categories, search words, messages, services, Alipay orders and purchases, plus the member,
 * token, client setting and api time tables of UserTokenDAO. Type 1 means book and 2 series in
 * every table.
 */
public final class BookshelfDatabase extends VVPBaseDatabase {

    /** Differs from the 2.2 file (Const.dbName2_2.BOOKSHELF) that is deleted at start. */
    private static final String DB_NAME = "vvportal_bookshelf.db";

    /**
     * Each statement only creates a table that is missing, so an existing table keeps its rows and
     * its old columns; a column added here does not reach an existing file. None of the statements
     * declares a foreign key, so their order carries no meaning. Tables with a primary key reject
     * a second row with the same key, and SQLiteDatabase.insert then returns -1. For that reason
     * UserTokenDAO deletes the row before inserting into token, member and api_time. For example,
     * a second putDeviceToken without the delete would hit token_type 1 again, and the insert
     * would fail with an SQLException. client_setting has no key, so putClientSetting deletes
     * every row before inserting to keep one row. The message key is declared ON CONFLICT IGNORE,
     * so a repeated (member_id, member_type, message_id) is skipped without an error. book_shelf,
     * read_record, channel, search and the other unkeyed tables accept duplicate rows. Columns
     * with a DEFAULT are filled with it when an insert leaves them out.
     */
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
                    + "accessory_accessory TEXT, "
                    // a message fetched twice (two requests in flight at once) is kept once
                    + "PRIMARY KEY (member_id, member_type, message_id) ON CONFLICT IGNORE)",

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

            // last successful request time (ms) per Const.API_ID_* and member
            "CREATE TABLE IF NOT EXISTS api_time ("
                    + "api_id INTEGER, "
                    + "member_id INTEGER, "
                    + "api_time INTEGER, "
                    + "PRIMARY KEY (api_id, member_id))"
    };

    /**
     * volatile lets a thread that reads a non-null value here also see the fully constructed
     * object, which the unlocked first check in getInstance() depends on.
     */
    private static volatile BookshelfDatabase instance;

    /**
     * Double-checked locking, like the DAOs.
     */
    public static BookshelfDatabase getInstance() {
        // Once the instance exists, every later call returns here without taking the lock.
        if (instance == null) {
            // Threads that all saw null queue on the class lock, so only one of them goes on to
            // construct.
            synchronized (BookshelfDatabase.class) {
                // The check is repeated under the lock because a thread that waited may find the
                // instance already built by the one ahead of it.
                if (instance == null) {
                    // The context is whatever MyApplication.instance holds at the first call;
                    // every later call reuses this object, so that first context stays bound for
                    // the process.
                    instance = new BookshelfDatabase(MyApplication.instance);
                }
            }
        }
        // The same object is returned to every DAO, so the open and close calls they make all act
        // on one shared handle.
        return instance;
    }

    /**
     * Private, so getInstance() is the only way to obtain the database.
     */
    private BookshelfDatabase(Context context) {
        // The file name and the full table list go to VVPBaseDatabase together; adding a table
        // means adding a statement to CREATE_TABLES.
        super(context, DB_NAME, CREATE_TABLES);
    }
}
