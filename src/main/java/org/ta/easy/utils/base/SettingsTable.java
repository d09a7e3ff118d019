/*
 * Defines the settings table as rows of a short unique key in column val paired with text in
 * column title, along with its creation SQL, a chain of upgrade steps and its base URI. The
 * provider calls onCreate on a new database and onUpgrade once per version step. Steps 9 and 11
 * rebuild the table and end in the same layout that onCreate builds.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class SettingsTable extends SQLiteTableProvider {

    public static final String AUTHORITY = "taxi.eko.provider";
    protected static final String TABLE_NAME = "settings";
    private static final String TRIGGER = "prevent_duplicate_keys";
    private static final String TAG = "SettingsTable";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    SettingsTable() {
        super(TABLE_NAME, true);
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns a new array holding only the title column, leaving out the val key.
     */
    public static String[] getProjection() {
        return new String[]{
                Columns.JSON};
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // val is UNIQUE, so inserting a second row with the same key fails instead of adding a
        // duplicate.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                    "[" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE," +
                    "[" + Columns.JSON + "]" +" TEXT);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through: step 0 or 1 logs and then runs step 7's create, and step 9 runs its
        // own rebuild and then step 11's. Upgrading from 8 to 23 drops and creates twice at 9,
        // does nothing at 10, rebuilds again at 11 and does nothing after that, ending with the
        // onCreate layout and no rows.
        switch (newVersion) {
            case 0:
            case 1: {
                Log.i(TAG, "Database version 1 or less is not updatable.");
                // falls through
            }
            case 7: {
                // IF NOT EXISTS makes this a no-op when the table already exists, so step 7 only
                // adds the table when it is absent.
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "]" + "  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                        "[" + Columns.JSON + "]" +" TEXT);"
                );
                break;
            }
            case 9: {
                // This DROP has no IF EXISTS, so step 9 requires the table to exist. Otherwise
                // execSQL throws and the provider's upgrade transaction rolls back.
                db.execSQL("DROP TABLE " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "]" + "  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                        "[" + Columns.TYPE + "] CHAR (10) NOT NULL ," +
                        "[" + Columns.JSON + "]" +" TEXT);"
                );
                // falls through
            }
            case 11: {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                        "[" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE," +
                        "[" + Columns.JSON + "]" +" TEXT);"
                );
            }
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    public interface Columns {
        @Deprecated
        String ID = "srv_id";
        String TYPE = "val";
        String JSON = "title";
        /**
         * Here rowid is SQLite's hidden row key, since the onCreate layout declares no INTEGER
         * PRIMARY KEY column.
         */
        String ROWID = "rowid";
    }

}
