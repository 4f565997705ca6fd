// Stand-in for the device's calendar provider (a host part that cannot run here). The host (a
// test or the example) registers it for the com.android.calendar authority; the app does not
// declare it. It does only what PersonalDataPlugin asks of it, on an in-memory SQLite database.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Calendars and Events are tables; Instances is one row per event, without recurrence expansion,
 * and a query on instances/when/begin/end gives the events that overlap that range.
 */
public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int EVENT_ID = 3;
    private static final int INSTANCES = 4;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        matcher.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        matcher.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        matcher.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        matcher.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
        database = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT,"
                    + " calendar_access_level INTEGER, isPrimary INTEGER)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                    + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER, eventLocation TEXT,"
                    + " description TEXT)");
                db.execSQL("CREATE VIEW EventsView AS SELECT Events.*, calendar_displayName FROM Events"
                    + " JOIN Calendars ON Calendars._id = calendar_id");
                db.execSQL("CREATE VIEW Instances AS SELECT _id AS event_id, title, dtstart AS begin,"
                    + " dtend AS end, allDay, eventLocation, description, calendar_displayName FROM EventsView");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = database.getReadableDatabase();
        switch (matcher.match(uri)) {
            case CALENDARS:
                return db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder);
            case EVENT_ID:
                return db.query("EventsView", projection, "_id = ?", idOf(uri), null, null, sortOrder);
            case INSTANCES:
                String[] range = {uri.getPathSegments().get(3), uri.getPathSegments().get(2)};
                return db.query("Instances", projection, "begin <= CAST(? AS INTEGER) AND end >= CAST(? AS INTEGER)",
                    range, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unsupported calendar URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = matcher.match(uri);
        if (match != CALENDARS && match != EVENTS) throw new IllegalArgumentException("Unsupported calendar URI " + uri);
        long id = database.getWritableDatabase().insert(match == CALENDARS ? "Calendars" : "Events", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The selection and its arguments are ignored, and only an events/# URI is accepted. The
        // Android calendar provider also applies selection and serves other URIs.
        return database.getWritableDatabase().update("Events", values, "_id = ?", eventIdOf(uri));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().delete("Events", "_id = ?", eventIdOf(uri));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here. The Android calendar provider returns MIME types for its URIs.
        return null;
    }

    private String[] eventIdOf(Uri uri) {
        if (matcher.match(uri) != EVENT_ID) throw new IllegalArgumentException("Unsupported calendar URI " + uri);
        return idOf(uri);
    }

    private static String[] idOf(Uri uri) {
        return new String[] {String.valueOf(ContentUris.parseId(uri))};
    }
}
