package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.sql.SQLException;

/**
 * One table of the provider's database. SQLiteContentProvider picks it from SCHEMA by name and
 * hands it the open database; the subclasses give the layout, the upgrade steps and the base URI.
 */
public abstract class SQLiteTableProvider {

    private final String mName;
    private final boolean mIsTable;

    protected SQLiteTableProvider(String name, boolean isTable) {
        mName = name;
        mIsTable = isTable;
    }

    public boolean isTable() {
        return mIsTable;
    }

    public abstract Uri getBaseUri();

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(mName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * A row that SQLite refuses (a constraint) is thrown as java.sql.SQLException.
     */
    public long insert(SQLiteDatabase db, ContentValues values) throws SQLException {
        try {
            return db.insertOrThrow(mName, null, values);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Writes all rows in one transaction: when one is refused, none is kept.
     */
    public int bulkInsert(SQLiteDatabase db, ContentValues[] values) throws SQLException {
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                insert(db, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return values.length;
    }

    public int update(SQLiteDatabase db, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(mName, values, selection, selectionArgs);
    }

    public int delete(SQLiteDatabase db, String selection, String[] selectionArgs) {
        return db.delete(mName, selection, selectionArgs);
    }
}
