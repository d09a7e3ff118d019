/*
 * Declares the companies table, with an integer key and a name text column, and the content URI
 * that addresses it. SQLiteTableProvider runs the queries and writes against it by name. onCreate
 * uses CREATE TABLE IF NOT EXISTS, so onUpgrade can simply call it: an existing table keeps its
 * rows, and an older database gains the table.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CompanyTable extends SQLiteTableProvider {

    /**
     * Must equal SQLiteContentProvider.AUTHORITY for CONTENT_URI to be matched.
     */
    public static final String AUTHORITY = "taxi.eko.provider";
    protected static final String TABLE_NAME = "companies";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    CompanyTable() {
        super(TABLE_NAME, true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "] INTEGER PRIMARY KEY," +
                        "[" + Columns.NAME + "] TEXT" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An older database has no such table yet.
        onCreate(db);
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    public interface Columns {
        String ID = "_id";
        String NAME = "name";
        /**
         * rowid is SQLite's implicit row key, which _id aliases because _id is declared INTEGER
         * PRIMARY KEY.
         */
        String ROWID = "rowid";
    }

}
