/*
 * Defines the user table, which stores name parts, email, phone, a confirmation code, a picture
 * and a token, together with its creation SQL, upgrade steps and base URI. The provider calls
 * onCreate on a new database and onUpgrade once per version step. getProjection lists the columns
 * callers usually read back.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class UserTable extends SQLiteTableProvider {

    public static final String AUTHORITY = "taxi.eko.provider";
    protected static final String TABLE_NAME = "user";
    private static final String TRIGGER = "prevent_duplicate_keys";
    private static final String TAG = "UserTable";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    UserTable() {
        super(TABLE_NAME, true);
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns a new array on each call. It leaves out srv_id and the ava picture column, so
     * reading the picture needs an explicit projection.
     */
    public static String[] getProjection() {
        return new String[]{
                Columns.PHONE,
                Columns.CODE,
                Columns.TOKEN,
                Columns.FNAME,
                Columns.LNAME,
                Columns.MNAME,
                Columns.EMAIL
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // srv_id is an INTEGER PRIMARY KEY and so an alias of rowid, which the provider's user/N
        // selection matches. phone is NOT NULL, so an insert without it fails.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "]" + " INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                        "[" + Columns.FNAME + "]" + " TEXT," +      // Имя юзера
                        "[" + Columns.LNAME + "]" + " TEXT," +       // Фамилия юзера
                        "[" + Columns.MNAME + "]" + " TEXT," +      // Отчество юзера
                        "[" + Columns.EMAIL + "]" + " TEXT," +      // Почта юзера
                        "[" + Columns.PHONE + "]" + " TEXT NOT NULL," +      // Телефон юзера
                        "[" + Columns.CODE + "]" + " CHAR(8)," +    // Код подтверждения
                        "[" + Columns.PICTURE + "]" + " BLOB," +    // Аватар
                        "[" + Columns.TOKEN + "]" + " TEXT" +       // Токен
                        ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps 0 to 2 only log, and steps 3 to 19 and from 22 on have no case, so they leave the
        // table as it is.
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
            // Steps 20 and 21 drop the table and recreate it with the same columns as onCreate,
            // discarding every stored row. Upgrading from 19 to 23 rebuilds at 20 and again at 21,
            // while upgrading from 21 to 23 rebuilds nothing.
            case 20:
            case 21: {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                // Plain CREATE TABLE is enough here because the DROP just before ensures the table
                // is absent.
                db.execSQL(
                        "CREATE TABLE [" + TABLE_NAME + "] (" +
                                "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                                "[" + Columns.FNAME + "] TEXT," +      // Имя юзера
                                "[" + Columns.LNAME + "] TEXT," +       // Фамилия юзера
                                "[" + Columns.MNAME + "] TEXT," +      // Отчество юзера
                                "[" + Columns.EMAIL + "] TEXT," +      // Почта юзера
                                "[" + Columns.PHONE + "] TEXT NOT NULL," +      // Телефон юзера
                                "[" + Columns.CODE + "] CHAR(8)," +    // Код подтверждения
                                "[" + Columns.PICTURE + "] BLOB," +    // Аватар
                                "[" + Columns.TOKEN + "] TEXT" +       // Токен
                        ");"
                );
            }
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    public interface Columns {
        String ID = "srv_id";
        String PHONE = "phone";
        String CODE = "code";
        String EMAIL = "email";
        String FNAME = "fname";
        String LNAME = "lname";
        String MNAME = "mname";
        String TOKEN = "token";
        String PICTURE = "ava";
        /**
         * rowid is SQLite's implicit row key, holding the same value as srv_id in this table.
         */
        String ROWID = "rowid";
    }

}
