/*
 * Exposes five SQLite tables through a content provider, routing each request URI to a table
 * helper kept in a shared static map. Each operation turns the URI into a table name through the
 * matcher and looks up that name's helper in SCHEMA. It runs the helper's method on a database
 * from the shared open helper, then notifies observers or registers for notifications. Query,
 * delete and update also swap the selection for a rowid match when the URI ends in a numeric
 * segment. The static block fills the map and matcher before any lookup, and onCreate must run
 * before any request because it sets the helper and context.
 */
package org.ta.easy.utils.base;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLiteContentProvider extends ContentProvider {

    public static final String AUTHORITY = "taxi.eko.provider";
    /**
     * All five MIME types use the directory cursor base type, and getType returns the same type
     * for a single-row URI as for its table.
     */
    public static final String SERVICES_MIME_TYPE = String.format("%s/vnd.%s.services", ContentResolver.CURSOR_DIR_BASE_TYPE, AUTHORITY);
    public static final String USERS_MIME_TYPE = String.format("%s/vnd.%s.user", ContentResolver.CURSOR_DIR_BASE_TYPE, AUTHORITY);
    public static final String MESSAGES_MIME_TYPE = String.format("%s/vnd.%s.msg", ContentResolver.CURSOR_DIR_BASE_TYPE, AUTHORITY);
    public static final String SETTINGS_MIME_TYPE = String.format("%s/vnd.%s.prefs", ContentResolver.CURSOR_DIR_BASE_TYPE, AUTHORITY);
    public static final String COMPANY_MIME_TYPE = String.format("%s/vnd.%s.company", ContentResolver.CURSOR_DIR_BASE_TYPE, AUTHORITY);

    private static final String TAG = "SQLiteContentProvider";
    private static final String DATABASE_NAME = "taxiadmin.db";
    private static final int DATABASE_VERSION = 23;

    /**
     * Maps a table name to its helper. The keys must equal the names getTableName returns, or
     * every operation on that URI fails with "No such table".
     */
    private static final Map<String, SQLiteTableProvider> SCHEMA = new ConcurrentHashMap<>();
    /**
     * Match codes from uriMatcher. The plain table path and its "/#" row path map to the same
     * code, so a code alone does not tell whether an id was given.
     */
    private static final int SERVICES = 101;
    private static final int USER = 102;
    private static final int MESSAGES = 103;
    private static final int SETTINGS = 104;
    private static final int COMPANIES = 105;
    private static final UriMatcher uriMatcher;
    private static final int AUTH = 100;
    static final String GLOB_TABLES_ID = "_id";
    static final String GLOB_TABLES_ROWID = "rowid";
    /**
     * Static, so it is shared by every provider instance and replaced each time onCreate runs.
     */
    private static SQLiteOpenHelper mHelper;
    private Context mContext;

    static {
        // A new table needs an entry here, a matcher path, a case in getTableName and getType, and
        // calls in the helper's onCreate and onUpgrade.
        SCHEMA.put(ServicesTable.getTableName(), new ServicesTable());
        SCHEMA.put(UserTable.getTableName(), new UserTable());
        SCHEMA.put("messages", new MessagesTable());
        SCHEMA.put(SettingsTable.getTableName(), new SettingsTable());
        SCHEMA.put("companies", new CompanyTable());

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName(), SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName(), USER);
        uriMatcher.addURI(AUTHORITY, "messages", MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName(), SETTINGS);
        uriMatcher.addURI(AUTHORITY, "companies", COMPANIES);
        // The "#" wildcard matches one numeric segment, such as messages/42, which hasID later
        // detects to build a rowid selection.
        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName() + "/#", SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName() + "/#", USER);
        uriMatcher.addURI(AUTHORITY, "messages/#", MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName() + "/#", SETTINGS);
        uriMatcher.addURI(AUTHORITY, "companies/#", COMPANIES);
    }

    /**
     * Resolves a URI to its table name through the match code. Unmatched URIs, including ones with
     * extra segments such as user/5/x, throw SQLiteException, so callers never get null.
     */
    private static String getTableName(Uri uri) {
        String path;
        int urimatch= uriMatcher.match(uri);
        switch (urimatch) {
            case SERVICES:
                path = ServicesTable.getTableName();
                break;
            case USER:
                path = UserTable.getTableName();
                break;
            case MESSAGES:
                path = "messages";
                break;
            case SETTINGS:
                path = SettingsTable.getTableName();
                break;
            case COMPANIES:
                path = "companies";
                break;
            default:
                throw new SQLiteException("Unknown URI " + uri + " with match " + urimatch);
        }
        return path;
    }

    /**
     * True for a two-segment path whose second segment is all digits. For example, a URI with path
     * messages/42 gives segments [messages, 42], so the row id is 42.
     */
    private static boolean hasID(Uri uri) {
        return (uri.getPathSegments() != null && uri.getPathSegments().size() == 2 && TextUtils.isDigitsOnly(uri.getPathSegments().get(1)));
    }

    @Override
    public String getType(Uri uri) {
        int urimatch = uriMatcher.match(uri);
        switch (urimatch) {
            case SERVICES:
                return SERVICES_MIME_TYPE;
            case USER:
                return USERS_MIME_TYPE;
            case MESSAGES:
                return MESSAGES_MIME_TYPE;
            case SETTINGS:
                return SETTINGS_MIME_TYPE;
            case COMPANIES:
                return COMPANY_MIME_TYPE;
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + urimatch);
        }
    }

    @Override
    public boolean onCreate() {
        // Any construction failure is rethrown as SQLiteException. The database file is opened
        // lazily on the first getReadableDatabase or getWritableDatabase call, which is where the
        // helper's onCreate or onUpgrade runs.
        try {
            mContext = getContext();
            mHelper = new SQLiteOpenHelperImpl(getContext());
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Resolving the table first means an unknown URI throws before any database is opened.
        final String table = SQLiteContentProvider.getTableName(uri);

        SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null) throw new SQLiteException("No such table " + table);

        // A row URI replaces the caller's selection and arguments instead of combining with them.
        // A query on services/3 with selection "srv_ip=?" runs with "rowid=?" and [3] only.
        if (hasID(uri)) {
            selectionArgs = new String[]{uri.getLastPathSegment()};
            selection = GLOB_TABLES_ROWID + "=?";
        }

        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = provider.query(db, projection, selection, selectionArgs, sortOrder);
        // Registers the request URI so the cursor's observers hear notifyChange calls made by the
        // write methods below.
        c.setNotificationUri(mContext.getContentResolver(), uri);
        return c;

    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int res = 0;

        String table = SQLiteContentProvider.getTableName(uri);
        SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null) throw new SQLiteException("No such table " + table);

        // A helper whose isTable() is false accepts only queries, and every write method rejects
        // it before touching the database.
        if (!provider.isTable())
            throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + table);

        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            res = provider.bulkInsert(db, values);
            // Zero or fewer inserted rows returns early without a notification.
            if (res <= 0) return res;
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
            return 0;
        }
        // Notifies on the table's base URI rather than the request URI.
        mContext.getContentResolver().notifyChange(provider.getBaseUri(), null);
        return res;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = SQLiteContentProvider.getTableName(uri);
        SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null) throw new SQLiteException("No such table " + table);

        if (!provider.isTable())
            throw new SQLiteException("The action 'insert' is unacceptable on " + table);

        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            // The helper's result is discarded, and the method returns the request URI unchanged
            // rather than a URI for the new row.
            provider.insert(db, values);
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
        } finally {
            // This runs in finally, so observers are notified even when the insert threw and was
            // only logged.
            mContext.getContentResolver().notifyChange(provider.getBaseUri(), null);
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = SQLiteContentProvider.getTableName(uri);
        SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null) throw new SQLiteException("No such table " + table);

        if (!provider.isTable())
            throw new SQLiteException("The action 'delete' is unacceptable on " + table);

        // Same row-id rewrite as query: a row URI overrides any caller selection.
        if (hasID(uri)) {
            selectionArgs = new String[]{uri.getLastPathSegment()};
            selection = GLOB_TABLES_ROWID + "=?";
        }

        SQLiteDatabase db = mHelper.getWritableDatabase();
        int res = provider.delete(db, selection, selectionArgs);
        // Notifies on the request URI, and only when at least one row was deleted.
        if (res > 0) mContext.getContentResolver().notifyChange(uri, null);

        return res;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = SQLiteContentProvider.getTableName(uri);
        SQLiteTableProvider provider = SCHEMA.get(table);
        if (provider == null) throw new SQLiteException("No such table " + table);

        if (!provider.isTable())
            throw new SQLiteException("The action 'update' is unacceptable on " + table);

        if (hasID(uri)) {
            selectionArgs = new String[]{uri.getLastPathSegment()};
            selection = GLOB_TABLES_ROWID + "=?";
        }

        SQLiteDatabase db = mHelper.getWritableDatabase();
        int res = provider.update(db, values, selection, selectionArgs);
        // Like delete, this notifies on the request URI, so a row URI targets that row path rather
        // than the base URI used by inserts.
        if (res > 0) mContext.getContentResolver().notifyChange(uri, null);

        return res;
    }

    /**
     * Opens the database at DATABASE_VERSION. Raising that constant makes the framework call
     * onUpgrade on the next open of an existing file.
     */
    private static final class SQLiteOpenHelperImpl extends SQLiteOpenHelper {

        SQLiteOpenHelperImpl(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All tables are created in one transaction. If any creation throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back every table.
            db.beginTransaction();
            try {
                doTableCreate(ServicesTable.getTableName(), db);
                doTableCreate(UserTable.getTableName(), db);
                doTableCreate("messages", db);
                doTableCreate(SettingsTable.getTableName(), db);
                doTableCreate("companies", db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("TEST", "onUpgrade: ver:" + oldVersion + " to: " + newVersion);

            // Tables upgrade in the listed order inside one transaction, so a failure in any
            // table's step undoes the steps already run for the others.
            db.beginTransaction();
            try {
                doTableUpgrade(ServicesTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(UserTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade("messages", db, oldVersion, newVersion);
                doTableUpgrade(SettingsTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade("companies", db, oldVersion, newVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        private void doTableCreate(String table, SQLiteDatabase db) {
            // A name without a SCHEMA entry is skipped silently, so a mismatched name here leaves
            // that table uncreated without any error.
            if (SCHEMA.containsKey(table)) {
                SQLiteTableProvider provider = SCHEMA.get(table);
                if (provider != null) {
                    provider.onCreate(db);
                }
            }
        }

        private void doTableUpgrade(String table, SQLiteDatabase db, int oldVersion, int newVersion) {
            if (SCHEMA.containsKey(table)) {
                SQLiteTableProvider provider = SCHEMA.get(table);
                if (provider != null) {
                    // Calls the table's onUpgrade once per version after oldVersion through
                    // newVersion inclusive, passing that version as newVersion. Example: going
                    // from 19 to 23 calls it with 20, 21, 22 and 23, and the oldVersion
                    // argument stays 19 on every call.
                    for (int i = oldVersion + 1; i <= newVersion; i++) {
                        provider.onUpgrade(db, oldVersion, i);
                    }
                }
            }
        }
    }
}
