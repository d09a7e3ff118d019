/*
 * Exercises the provider through the application's ContentResolver under Robolectric, covering
 * query, insert, bulk insert, update, delete and getType on the services, user, settings, messages
 * and companies tables. Each test checks the returned counts, the cursor contents and the URIs the
 * shadow resolver records as notified. The helpers build ContentValues from key/value pairs, build
 * table URIs under the provider's authority and read a cursor's first column into a list. The two
 * upgrade tests first write the database file at an older schema version, then read it back
 * through the resolver to check the layout the provider's upgrade leaves behind.
 */
package org.ta.easy.utils.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The provider as Android reaches it: started from the manifest, called through the application's
 * ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteContentProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContentValues values(String... pairs) {
        ContentValues v = new ContentValues();
        // Arguments must come in key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. Every value is stored as a String, and
        // the column's SQLite affinity decides how it is kept, e.g. "7" in srv_id.
        for (int i = 0; i < pairs.length; i += 2) v.put(pairs[i], pairs[i + 1]);
        return v;
    }

    private static Uri uri(String table) {
        return Uri.parse("content://" + SQLiteContentProvider.AUTHORITY + "/" + table);
    }

    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        // The shadow keeps every notifyChange made through this resolver in call order; keeping
        // only the URIs lets the tests compare lists with equals.
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) uris.add(n.uri);
        return uris;
    }

    private List<String> column(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> out = new ArrayList<>();
        // Try-with-resources closes the cursor; only column 0 is read, so the first entry of the
        // projection decides what comes back.
        try (Cursor c = resolver.query(uri, projection, selection, args, order)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    @Test
    public void insertThenQueryOnEveryTable() {
        resolver.insert(ServicesTable.CONTENT_URI, values("web", "http", "srv_ip", "10.0.0.2", "srv_f", "json", "srv_info", "b"));
        resolver.insert(ServicesTable.CONTENT_URI, values("web", "http", "srv_ip", "10.0.0.1", "srv_f", "json", "srv_info", "a"));
        resolver.insert(ServicesTable.CONTENT_URI, values("web", "ftp", "srv_ip", "10.0.0.3", "srv_f", "xml", "srv_info", "c"));
        assertEquals(List.of("10.0.0.1", "10.0.0.2"), column(ServicesTable.CONTENT_URI,
                new String[]{ServicesTable.Columns.IP}, "web=?", new String[]{"http"}, "srv_ip ASC"));

        resolver.insert(UserTable.CONTENT_URI, values("phone", "+100", "fname", "Ann", "email", "a@x"));
        resolver.insert(UserTable.CONTENT_URI, values("phone", "+200", "fname", "Bob"));
        // The second user row has no email; fname=Ann selects only the first.
        try (Cursor c = resolver.query(UserTable.CONTENT_URI, UserTable.getProjection(), "fname=?", new String[]{"Ann"}, "phone")) {
            assertEquals(1, c.getCount());
            // UserTable.getProjection() is expected to name exactly seven columns.
            assertEquals(7, c.getColumnCount());
            c.moveToFirst();
            assertEquals("+100", c.getString(c.getColumnIndexOrThrow(UserTable.Columns.PHONE)));
            assertEquals("a@x", c.getString(c.getColumnIndexOrThrow(UserTable.Columns.EMAIL)));
        }

        resolver.insert(SettingsTable.CONTENT_URI, values("val", "theme", "title", "{\"dark\":true}"));
        resolver.insert(SettingsTable.CONTENT_URI, values("val", "lang", "title", "{\"ru\":1}"));
        assertEquals(List.of("{\"ru\":1}"), column(SettingsTable.CONTENT_URI,
                SettingsTable.getProjection(), "val=?", new String[]{"lang"}, "val"));

        resolver.insert(uri("messages"), values("msg", "b"));
        resolver.insert(uri("messages"), values("msg", "a"));
        // msg<>z keeps both rows, and ordering by msg returns them opposite to insertion order.
        assertEquals(List.of("a", "b"), column(uri("messages"), new String[]{"msg"}, "msg<>?", new String[]{"z"}, "msg"));

        resolver.insert(uri("companies"), values("name", "Eko"));
        resolver.insert(uri("companies"), values("name", "Avto"));
        // Both names end in o, so LIKE '%o' keeps both; ordering by _id gives insertion order,
        // since each new integer key is one above the largest so far.
        assertEquals(List.of("Eko", "Avto"), column(uri("companies"), new String[]{"name"}, "name LIKE ?", new String[]{"%o"}, "_id"));
    }

    @Test
    public void insertNotifiesBaseUriAndLogsRefusedRow() {
        resolver.insert(SettingsTable.CONTENT_URI, values("val", "theme", "title", "1"));
        // One insert sends one notification, on the table's base URI.
        assertEquals(List.of(SettingsTable.CONTENT_URI), notified());

        // This row repeats val theme and the user row below has no phone; the test expects both to
        // be refused, only logged under the provider's tag and not thrown, leaving one settings
        // row and no user rows.
        resolver.insert(SettingsTable.CONTENT_URI, values("val", "theme", "title", "2"));
        resolver.insert(UserTable.CONTENT_URI, values("fname", "NoPhone"));
        assertEquals(List.of("1"), column(SettingsTable.CONTENT_URI, SettingsTable.getProjection(), null, null, null));
        assertEquals(0, column(UserTable.CONTENT_URI, UserTable.getProjection(), null, null, null).size());
        assertEquals(2, ShadowLog.getLogsForTag("SQLiteContentProvider").size());
    }

    @Test
    public void bulkInsertIsAllOrNothing() {
        Uri msgs = uri("messages");
        // Both rows go in, the call returns 2, and the whole batch sends a single notification on
        // MessagesTable's URI.
        assertEquals(2, resolver.bulkInsert(msgs, new ContentValues[]{values("msg", "a"), values("msg", "b")}));
        assertEquals(List.of(MessagesTable.CONTENT_URI), notified());

        ContentValues[] refused = {values("val", "x", "title", "1"), values("val", "x", "title", "2")};
        // The second row repeats val x, so insert throws inside SQLiteTableProvider.bulkInsert
        // before setTransactionSuccessful; the rollback drops the first row too, the provider
        // returns 0 and sends no second notification.
        assertEquals(0, resolver.bulkInsert(SettingsTable.CONTENT_URI, refused));
        assertEquals(0, column(SettingsTable.CONTENT_URI, SettingsTable.getProjection(), null, null, null).size());
        assertEquals(1, notified().size());
    }

    @Test
    public void updateAndDeleteNotifyOnlyWhenRowsChange() {
        Uri companies = uri("companies");
        resolver.bulkInsert(companies, new ContentValues[]{values("name", "A"), values("name", "B"), values("name", "C")});
        // Clearing drops the bulk insert's notification so the checks below start from none.
        shadowOf(resolver).getNotifiedUris().clear();

        assertEquals(0, resolver.update(companies, values("name", "Z"), "name=?", new String[]{"none"}));
        assertEquals(0, resolver.delete(companies, "name=?", new String[]{"none"}));
        // An update or delete that changes no row sends no notification.
        assertTrue(notified().isEmpty());

        // name<>A matches B and C, both renamed Z, so deleting Z removes exactly those two and
        // leaves A; each call notifies once on the table URI.
        assertEquals(2, resolver.update(companies, values("name", "Z"), "name<>?", new String[]{"A"}));
        assertEquals(2, resolver.delete(companies, "name=?", new String[]{"Z"}));
        assertEquals(List.of(companies, companies), notified());
        assertEquals(List.of("A"), column(companies, new String[]{"name"}, null, null, null));
    }

    @Test
    public void getTypeKnowsEveryTableAndUnknownUrisAreRefused() {
        assertEquals(SQLiteContentProvider.SERVICES_MIME_TYPE, resolver.getType(ServicesTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.USERS_MIME_TYPE, resolver.getType(UserTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.MESSAGES_MIME_TYPE, resolver.getType(uri("messages")));
        assertEquals(SQLiteContentProvider.SETTINGS_MIME_TYPE, resolver.getType(SettingsTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.COMPANY_MIME_TYPE, resolver.getType(uri("companies")));

        Uri unknown = uri("drivers");
        // getType on an unmatched URI throws IllegalStateException, while every data call throws
        // SQLiteException.
        assertThrows(IllegalStateException.class, () -> resolver.getType(unknown));
        assertThrows(SQLiteException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(SQLiteException.class, () -> resolver.insert(unknown, values("msg", "a")));
        // Even an empty batch is refused, so the URI is checked before any row is looked at.
        assertThrows(SQLiteException.class, () -> resolver.bulkInsert(unknown, new ContentValues[0]));
        assertThrows(SQLiteException.class, () -> resolver.update(unknown, values("msg", "a"), null, null));
        assertThrows(SQLiteException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void rowsAddressedByIdIgnoreTheSelection() {
        // srv_id is given explicitly so the rows can be addressed by ids 7 and 8.
        resolver.insert(ServicesTable.CONTENT_URI, values("srv_id", "7", "web", "http", "srv_ip", "a", "srv_f", "json", "srv_info", "i"));
        resolver.insert(ServicesTable.CONTENT_URI, values("srv_id", "8", "web", "http", "srv_ip", "b", "srv_f", "json", "srv_info", "i"));
        resolver.insert(SettingsTable.CONTENT_URI, values("val", "theme", "title", "1"));
        resolver.insert(SettingsTable.CONTENT_URI, values("val", "lang", "title", "2"));
        shadowOf(resolver).getNotifiedUris().clear();

        Uri service = Uri.withAppendedPath(ServicesTable.CONTENT_URI, "7");
        assertEquals(SQLiteContentProvider.SERVICES_MIME_TYPE, resolver.getType(service));
        // A URI ending in an id selects that row alone: srv_ip=b would pick row 8, but the query
        // returns row 7's value a, and the update below changes row 7 to c while row 8 keeps b.
        assertEquals(List.of("a"), column(service, new String[]{"srv_ip"}, "srv_ip=?", new String[]{"b"}, null));
        assertEquals(1, resolver.update(service, values("srv_ip", "c"), "srv_ip=?", new String[]{"b"}));
        assertEquals(List.of("b", "c"), column(ServicesTable.CONTENT_URI, new String[]{"srv_ip"}, null, null, "srv_ip"));

        Uri second = Uri.withAppendedPath(SettingsTable.CONTENT_URI, "2");
        // No settings row has id 9, so nothing is deleted and, as the final notified list shows,
        // nothing is notified.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(SettingsTable.CONTENT_URI, "9"), null, null));
        // Id 2 is the lang row, inserted second; it is removed even though the selection names
        // theme.
        assertEquals(1, resolver.delete(second, "val=?", new String[]{"theme"}));
        assertEquals(List.of("1"), column(SettingsTable.CONTENT_URI, SettingsTable.getProjection(), null, null, null));
        // Only the two calls that changed rows notify, each on the id URI it was given rather than
        // the base URI.
        assertEquals(List.of(service, second), notified());
    }

    /** Leaves taxiadmin.db at an older version, as SQLiteOpenHelper finds it on the next open. */
    private static void oldDatabase(int version, String settingsLayout, String... inserts) {
        // getDatabasePath resolves the name under the application's databases directory, which may
        // not exist yet, hence mkdirs.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("taxiadmin.db");
        path.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            // services and user get an older layout; settings takes the caller's layout, since its
            // columns differ between the versions under test.
            db.execSQL("CREATE TABLE services (srv_id INTEGER NOT NULL PRIMARY KEY UNIQUE, web CHAR (8) NOT NULL,"
                    + " srv_ip TEXT NOT NULL, srv_f CHAR(5) NOT NULL, srv_info CHAR(6) NOT NULL)");
            db.execSQL("CREATE TABLE user (srv_id INTEGER NOT NULL PRIMARY KEY UNIQUE, phone TEXT NOT NULL, token TEXT)");
            db.execSQL("CREATE TABLE settings (" + settingsLayout + ")");
            for (String insert : inserts) db.execSQL(insert);
            // SQLiteOpenHelper compares this stored version with its own to decide whether to run
            // onUpgrade; leaving the try block closes the file before the provider opens it.
            db.setVersion(version);
        }
    }

    @Test
    public void upgradeFrom11KeepsSettingsAndAddsNewTables() {
        // At version 11 settings already has val and title, and its row must survive; the test
        // expects the user row written in the old layout to be absent afterward, and the messages
        // and companies tables to exist empty.
        oldDatabase(11, "val CHAR (10) NOT NULL UNIQUE, title TEXT",
                "INSERT INTO settings (val, title) VALUES ('theme', '1')",
                "INSERT INTO user (phone, token) VALUES ('+100', 't')");

        assertEquals(List.of("1"), column(SettingsTable.CONTENT_URI, SettingsTable.getProjection(), null, null, null));
        assertEquals(0, column(UserTable.CONTENT_URI, UserTable.getProjection(), null, null, null).size());
        assertEquals(0, column(uri("messages"), null, null, null, null).size());
        assertEquals(0, column(uri("companies"), null, null, null, null).size());
    }

    @Test
    public void upgradeFromBelow9GivesSettingsItsFinalLayout() {
        // Below version 9 settings is keyed by srv_id and has no val column; an insert with val
        // that can be selected by val afterward shows the table now has its final layout.
        oldDatabase(8, "srv_id INTEGER PRIMARY KEY NOT NULL UNIQUE, title TEXT",
                "INSERT INTO settings (srv_id, title) VALUES (1, 'old')");

        resolver.insert(SettingsTable.CONTENT_URI, values("val", "theme", "title", "new"));
        assertEquals(List.of("new"), column(SettingsTable.CONTENT_URI, SettingsTable.getProjection(), "val=?", new String[]{"theme"}, null));
    }
}
