package com.bravano.vvportal.database.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.logs.LogTool;

/**
 * Common part of the app's three database files: the tables are made from their CREATE statements,
 * and the connection is reference counted. openDatabase adds a holder and closeDatabase drops one;
 * the file is closed when the last holder leaves. query and rawQuery leave the caller holding a
 * reference, so the caller calls closeDatabase once it has read the cursor, even when the cursor
 * is null. insert, update and delete open and close on their own and report -1 on failure.
 */
public abstract class VVPBaseDatabase extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    private final String[] mCreateTables;

    /** Holders of the connection; guarded by this. */
    private int mOpenCounter = 0;
    private SQLiteDatabase mDatabase;

    protected VVPBaseDatabase(Context context, String name, String[] createTables) {
        super(context, name, null, DB_VERSION);
        mCreateTables = createTables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : mCreateTables) {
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
