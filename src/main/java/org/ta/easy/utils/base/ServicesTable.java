/*
 * Defines the services table: its column names, the SQL that creates it, the per-version upgrade
 * step and the base URI the provider uses for change notifications. The provider creates an
 * instance in its static block and calls onCreate, onUpgrade and getBaseUri on it.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * This class is used to work with a ContentProvider for:
 * - to work with a list of obtained IP addresses taxi-servers
 */

public final class ServicesTable extends SQLiteTableProvider {

    public static final String AUTHORITY = "taxi.eko.provider";
    protected static final String TABLE_NAME = "services";
    private static final String TAG = "ServicesTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    /**
     * Base URI passed to notifyChange after inserts. Its path equals TABLE_NAME, which is also the
     * provider's matcher path for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    ServicesTable() {
        super(TABLE_NAME, true);
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // srv_id is declared INTEGER PRIMARY KEY, so SQLite makes it an alias of rowid, and the
        // provider's "rowid=?" selection for services/N selects the row whose srv_id is N.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                        "[" + Columns.PROTOCOL + "] CHAR (8) NOT NULL," +
                        "[" + Columns.IP + "] TEXT NOT NULL," +
                        "[" + Columns.FORMAT + "] CHAR(5) NOT NULL," +
                        "[" + Columns.DETAIL + "] CHAR(6) NOT NULL" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only steps 0 to 2 have a case, and they only log. Every later step from the provider's
        // loop matches no case, so the table keeps its layout and rows.
        switch (newVersion) {
            case 0:
            case 1: {
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            }
            case 2: {
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
            }
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    public interface Columns {
        String ID = "srv_id";
        String IP = "srv_ip";
        String PROTOCOL = "web";
        String FORMAT = "srv_f";
        String DETAIL = "srv_info";
        String ROWID = "rowid";
    }

}
