/*
 * Holds the viewer and download SQLite file as one shared instance: getInstance builds it once
 * from the application context, and the base class creates the nine tables listed in CREATE_TABLES
 * on the first open and reference-counts later opens and closes. DAOs reach the tables only
 * through that instance, so every thread shares one connection and one holder count.
 */
package com.bravano.vvportal.database.tool;

import android.content.Context;

import com.bravano.vvportal.MyApplication;

/**
 * Viewer and download database: book info, links and link settings, menus, page background
 * music, media, the files of a download quest, download progress and the members' bookmarks. It
 * is a separate file from StatisticDatabase, which has its own bookmark table.
 */
public final class ViewerDatabase extends VVPBaseDatabase {

    /** Differs from the 2.2 file (Const.dbName2_2.DOWNLOAD) that is deleted at start. */
    private static final String DB_NAME = "vvportal_viewer.db";

    /**
     * Run in this order by onCreate, and only when the file is first created. DB_VERSION stays 1
     * and onUpgrade does nothing, so a column or table added here reaches no file that already
     * exists on a device. No column is declared a key or unique, so the schema itself does not
     * keep two rows with the same book, page or member apart. IF NOT EXISTS lets a statement run
     * again on a file that already has the table.
     */
    private static final String[] CREATE_TABLES = new String[]{
            "CREATE TABLE IF NOT EXISTS book_info ("
                    + "book_id INTEGER, "
                    + "book_page INTEGER, "
                    + "book_free_page INTEGER, "
                    + "book_size INTEGER, "
                    + "book_width INTEGER, "
                    + "book_height INTEGER, "
                    // media id of the book background music
                    + "book_bgm INTEGER, "
                    + "book_bgm_start TEXT, "
                    + "book_bgm_end TEXT, "
                    + "book_bgm_loop INTEGER, "
                    + "book_page_bgm_loop INTEGER, "
                    + "book_display INTEGER, "
                    + "book_menu_visible INTEGER, "
                    + "book_file_url TEXT, "
                    + "book_font_url TEXT, "
                    + "book_type INTEGER, "
                    + "book_update_time INTEGER, "
                    + "book_big_zip_url TEXT, "
                    + "book_big_pdf_url TEXT, "
                    + "book_first_pdf_url TEXT, "
                    + "book_big_pdf_map_url TEXT, "
                    + "book_big_auth_url TEXT, "
                    + "book_big_auth_map_url TEXT)",

            "CREATE TABLE IF NOT EXISTS book_link_setting ("
                    + "link_book_id INTEGER, "
                    + "link_type INTEGER, "
                    + "link_display INTEGER, "
                    + "link_border_color TEXT, "
                    + "link_fill_color TEXT, "
                    + "link_border_opacity INTEGER, "
                    + "link_fill_opacity INTEGER, "
                    + "link_blink INTEGER)",

            "CREATE TABLE IF NOT EXISTS book_menu ("
                    + "menu_book_id INTEGER, "
                    + "menu_level INTEGER, "
                    + "menu_page INTEGER, "
                    + "menu_order INTEGER, "
                    + "menu_value TEXT)",

            "CREATE TABLE IF NOT EXISTS book_page_bgm ("
                    + "bgm_id INTEGER, "
                    + "bgm_book_id INTEGER, "
                    + "bgm_book_page INTEGER, "
                    + "bgm_media_id INTEGER, "
                    + "bgm_start TEXT, "
                    + "bgm_end TEXT)",

            "CREATE TABLE IF NOT EXISTS book_link ("
                    + "link_id INTEGER, "
                    + "link_book_id INTEGER, "
                    + "link_page INTEGER, "
                    + "link_pos_x REAL, "
                    + "link_pos_y REAL, "
                    + "link_pos_w REAL, "
                    + "link_pos_h REAL, "
                    + "link_show_type INTEGER, "
                    + "link_show_value TEXT, "
                    + "link_event_type INTEGER, "
                    + "link_event_value TEXT, "
                    + "link_show_font_color TEXT, "
                    + "link_show_font_size INTEGER, "
                    + "link_event_font_color TEXT, "
                    + "link_event_font_size INTEGER, "
                    + "link_audio_order INTEGER)",

            // media_type 1 audio, 2 video, 3 image, 4 text
            "CREATE TABLE IF NOT EXISTS media_list ("
                    + "media_id INTEGER, "
                    + "media_book_id INTEGER, "
                    + "media_type INTEGER, "
                    + "media_file_size INTEGER, "
                    + "media_url TEXT)",

            // one row per file of a download quest; file_download_status 0 waiting, 1 done
            "CREATE TABLE IF NOT EXISTS file_info ("
                    + "file_book_id INTEGER, "
                    + "file_type INTEGER, "
                    + "file_page_no INTEGER, "
                    + "file_order_no INTEGER, "
                    + "file_media_id INTEGER, "
                    + "file_size INTEGER, "
                    + "file_url TEXT, "
                    + "file_download_status INTEGER DEFAULT 0)",

            "CREATE TABLE IF NOT EXISTS download_info ("
                    + "download_book_id INTEGER, "
                    + "download_member_id INTEGER, "
                    + "download_media_progress INTEGER DEFAULT 0, "
                    + "download_pdf_progress INTEGER DEFAULT 0, "
                    + "download_media_status INTEGER DEFAULT 0, "
                    + "download_pdf_status INTEGER DEFAULT 0, "
                    + "download_update_status INTEGER DEFAULT 0, "
                    + "download_book_info_status INTEGER DEFAULT 0, "
                    + "download_time INTEGER DEFAULT 0, "
                    // 1 offline, 2 not
                    + "download_is_offline INTEGER DEFAULT 2)",

            "CREATE TABLE IF NOT EXISTS bookmark ("
                    + "bookmark_book_id INTEGER, "
                    + "bookmark_member_id INTEGER, "
                    + "bookmark_book_page INTEGER)"
    };

    /**
     * Volatile, so a thread that reads a non-null value on the unlocked first check also sees the
     * fully built helper, not a half-constructed one.
     */
    private static volatile ViewerDatabase instance;

    /**
     * Double-checked locking, like the DAOs.
     */
    public static ViewerDatabase getInstance() {
        // Fast path: once the instance is set, callers return it without taking the class lock.
        if (instance == null) {
            // Lock on the class object, so only one thread at a time can reach the creation step
            // below.
            synchronized (ViewerDatabase.class) {
                // Checked again under the lock: when two threads both pass the first check, the
                // first one creates the helper and the second finds it set and reuses it.
                if (instance == null) {
                    // Needs MyApplication.instance to be set before the first call. Building the
                    // SQLiteOpenHelper does not open the file; that waits for openDatabase, which
                    // calls getWritableDatabase.
                    instance = new ViewerDatabase(MyApplication.instance);
                }
            }
        }
        // Every call after the first returns this same object, so the open counter in the base
        // class is shared by all callers.
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get a ViewerDatabase and a second helper for the
     * same file is never built here.
     */
    private ViewerDatabase(Context context) {
        // The base class keeps this array and runs it in onCreate; the name picks the file that
        // the helper opens.
        super(context, DB_NAME, CREATE_TABLES);
    }
}
