/*
 * Defines the schema and the single shared handle of the statistic event database, a file kept
 * separate from the bookshelf and viewer files. There are eleven event tables, each a flat list of
 * columns with no key. Every table begins with the same three columns, open_app_id, user_id and
 * action_time. Construction follows the same lazily created, double-checked singleton as
 * BookshelfDatabase and hands the name and schema to VVPBaseDatabase.
 */
package com.bravano.vvportal.database.tool;

import android.content.Context;

import com.bravano.vvportal.MyApplication;

/**
 * Statistic event database: one table per event type, holding events until they are uploaded
 * and removed.
 */
public final class StatisticDatabase extends VVPBaseDatabase {

    /** Kept apart from the viewer file, which has its own bookmark table. */
    private static final String DB_NAME = "vvportal_statistic.db";

    /**
     * No table declares a key, so two identical events are stored as two rows. Columns are not in
     * the same order across tables: open_close_book places aciont_page_no before
     * book_view_serial_no, and view_page has page_no instead of aciont_page_no. Code should
     * therefore read columns by name, not by position. click_video and click_audio have exactly
     * the same columns. Each statement only creates a missing table, so a column added here does
     * not appear in an existing file.
     */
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

    /**
     * volatile makes the constructed object visible to threads that take the unlocked path in
     * getInstance().
     */
    private static volatile StatisticDatabase instance;

    /**
     * Double-checked locking, like the DAOs.
     */
    public static StatisticDatabase getInstance() {
        // After the first construction, callers return without locking.
        if (instance == null) {
            // Only one thread at a time can pass this point, so racing first callers cannot both
            // construct.
            synchronized (StatisticDatabase.class) {
                // Rechecked because a thread that waited for the lock may find the instance
                // already created.
                if (instance == null) {
                    // Binds the context held by MyApplication.instance at the first call; later
                    // calls reuse this object.
                    instance = new StatisticDatabase(MyApplication.instance);
                }
            }
        }
        // Every caller shares this one object for the statistic file.
        return instance;
    }

    /**
     * Private, so getInstance() is the only route to the database.
     */
    private StatisticDatabase(Context context) {
        // Hands the file name and the event tables to VVPBaseDatabase; a new event type needs a
        // statement in CREATE_TABLES.
        super(context, DB_NAME, CREATE_TABLES);
    }
}
