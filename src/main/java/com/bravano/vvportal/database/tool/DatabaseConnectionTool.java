package com.bravano.vvportal.database.tool;

import com.bravano.vvportal.logs.LogTool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the bookshelf and viewer databases open across a run of DAO calls. Opening adds one
 * holder to each database and closing drops it, so the open and close inside every DAO call do
 * not reopen the file each time. Activities hold a connection from onStart to onStop (async
 * variants, off the UI thread); DownloadManager holds one around its blocks (sync variants).
 * None of the methods throws: a failed open is logged and the DAO calls open the file on their
 * own.
 */
public final class DatabaseConnectionTool {

    private static volatile DatabaseConnectionTool instance;

    /**
     * One thread taking tasks in order, so an async close never runs before the open queued ahead
     * of it. The thread ends after a minute without work.
     */
    private final ThreadPoolExecutor mExecutor;

    public static DatabaseConnectionTool getInstance() {
        if (instance == null) {
            synchronized (DatabaseConnectionTool.class) {
                if (instance == null) {
                    instance = new DatabaseConnectionTool();
                }
            }
        }
        return instance;
    }

    private DatabaseConnectionTool() {
        mExecutor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public void openDatabaseConnectionSync() {
        // Each open raises the holder count even when the file cannot be opened, so the matching
        // close always balances it.
        try {
            BookshelfDatabase.getInstance().openDatabase();
        } catch (Exception e) {
            LogTool.error(e);
        }
        try {
            ViewerDatabase.getInstance().openDatabase();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    public void closeDatabaseConnectionSync() {
        try {
            BookshelfDatabase.getInstance().closeDatabase();
        } catch (Exception e) {
            LogTool.error(e);
        }
        try {
            ViewerDatabase.getInstance().closeDatabase();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    public void openDatabaseConnectionAsync() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                openDatabaseConnectionSync();
            }
        });
    }

    public void closeDatabaseConnectionAsync() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                closeDatabaseConnectionSync();
            }
        });
    }
}
