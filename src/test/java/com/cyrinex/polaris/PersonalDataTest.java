/*
 * Tests the PersonalData calendar plugin against a real calendar content provider running in
 * Robolectric. Two calendars are installed before each test, and permissions are granted or
 * refused through the shadow application. Tests that need the system dialog answer it through
 * `onRequestPermissionsResult`. They check the reported permission state, event creation with
 * default and parsed times, and range reads with a query filter and a cap. They also check
 * updates, deletes, and the exact messages of refused calls.
 */
package com.cyrinex.polaris;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PersonalDataTest extends BridgeTestBase {
    @Before
    public void installCalendarProvider() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // Holidays is read-only but primary; Personal is owned but not primary. New events must
        // land in Personal, so the choice follows write access, not the primary flag.
        addCalendar("Holidays", CalendarContract.Calendars.CAL_ACCESS_READ, 1);
        addCalendar("Personal", CalendarContract.Calendars.CAL_ACCESS_OWNER, 0);
    }

    private void addCalendar(String name, int accessLevel, int primary) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        values.put(CalendarContract.Calendars.IS_PRIMARY, primary);
        activity.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
    }

    private JSObject pd(String method, String json) throws Exception {
        return ok("PersonalData", method, json);
    }

    private String permission() throws Exception {
        // Reads the calendar permission string out of `getStatus`.
        return pd("getStatus", "{}").getJSONObject("calendar").getString("permission");
    }

    /** Plays the person answering the system permission dialog. */
    private String answerPermissionRequest(boolean allow) throws Exception {
        PluginCall call = call("PersonalData", "requestCalendarAccess", "{}");
        // The plugin must ask for exactly two permissions, read and write.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        // Granted before the result is delivered, because the plugin checks the actual grants when
        // it answers.
        if (allow) grant();
        int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Delivers one result per requested permission, all allowed or all denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result, result});
        return resolved(call).getJSONObject("calendar").getString("permission");
    }

    @Test
    public void permissionRequestGranted() throws Exception {
        // "notDetermined" before anything has been asked; after a refusal the state becomes
        // "denied".
        assertEquals("notDetermined", permission());
        assertEquals("authorized", answerPermissionRequest(true));
        assertEquals("authorized", permission());
    }

    @Test
    public void permissionRequestRefused() throws Exception {
        assertEquals("denied", answerPermissionRequest(false));
        assertEquals("denied", permission());
        shadowOf(activity.getApplication()).grantPermissions(WRITE_CALENDAR);
        // With only write access granted, the state is "writeOnly".
        assertEquals("writeOnly", permission());
    }

    @Test
    public void createsAnEventInTheWritableCalendarWithAOneHourDefault() throws Exception {
        grant();
        // The title is trimmed, and with no `endDate` the end is one hour after the start: 09:00
        // gives 10:00.
        JSObject created = pd("createCalendarEvent", "{title: ' Dentist ', startDate: '2026-12-20T09:00:00Z', location: 'Clinic'}");
        JSObject event = JSObject.fromJSONObject(created.getJSONObject("event"));
        assertEquals("Dentist", event.getString("title"));
        // Dates come back in UTC ISO form with milliseconds.
        assertEquals("2026-12-20T09:00:00.000Z", event.getString("startDate"));
        assertEquals("2026-12-20T10:00:00.000Z", event.getString("endDate"));
        assertEquals("Personal", event.getString("calendarName"));
        assertEquals("Clinic", event.getString("location"));
        assertFalse(event.getBoolean("allDay"));

        // A local date-time field sends the T form without an offset; it keeps its time as the space form does.
        JSObject local = JSObject.fromJSONObject(pd("createCalendarEvent",
            "{title: 'Walk', startDate: '2026-12-20T09:30', endDate: '2026-12-20T10:15:30'}").getJSONObject("event"));
        JSObject spaced = JSObject.fromJSONObject(pd("createCalendarEvent",
            "{title: 'Walk', startDate: '2026-12-20 09:30', endDate: '2026-12-20 10:15:30'}").getJSONObject("event"));
        // Both forms are read as the same local time, so the two events must get identical
        // instants.
        assertEquals(spaced.getString("startDate"), local.getString("startDate"));
        assertEquals(spaced.getString("endDate"), local.getString("endDate"));
    }

    @Test
    public void readsEventsInARangeFilteredByQueryAndCapped() throws Exception {
        grant();
        pd("createCalendarEvent", "{title: 'Team sync', startDate: '2026-12-01T10:00:00Z'}");
        pd("createCalendarEvent", "{title: 'Lunch', startDate: '2026-12-02T12:00:00Z', notes: 'with the team'}");
        pd("createCalendarEvent", "{title: 'Gym', startDate: '2026-12-03T07:00:00Z'}");
        pd("createCalendarEvent", "{title: 'Team later', startDate: '2027-02-01T10:00:00Z'}");
        // The range runs from 30 November to 31 December, which leaves out the February event.
        String range = "startDate: '2026-11-30', endDate: '2026-12-31T00:00:00Z'";

        JSONArray all = pd("readCalendarEvents", "{" + range + "}").getJSONArray("events");
        assertEquals(3, all.length());
        // Events come back in start order.
        assertEquals("Team sync", all.getJSONObject(0).getString("title"));
        // The query is trimmed and matched without regard to case, on the title or the notes:
        // "Lunch" matches through its notes.
        JSONArray team = pd("readCalendarEvents", "{" + range + ", query: ' TEAM '}").getJSONArray("events");
        assertEquals(2, team.length());
        assertEquals("Lunch", team.getJSONObject(1).getString("title"));
        // `maxEvents` caps the result after filtering, 2 down to 1.
        assertEquals(1, pd("readCalendarEvents", "{" + range + ", query: 'team', maxEvents: 1}").getJSONArray("events").length());
    }

    @Test
    public void updatesAndDeletesAnEvent() throws Exception {
        grant();
        String id = pd("createCalendarEvent", "{title: 'Call', startDate: '2026-12-20 09:00', location: 'Office'}")
            .getJSONObject("event").getString("eventId");
        // Only the given fields change. A blank location is stored as empty, and the start time
        // set at creation is kept.
        JSObject updated = JSObject.fromJSONObject(pd("updateCalendarEvent",
            "{eventId: '" + id + "', title: 'Video call', endDate: '2026-12-21T00:00:00Z', location: ' '}").getJSONObject("event"));
        assertEquals("Video call", updated.getString("title"));
        assertEquals("2026-12-21T00:00:00.000Z", updated.getString("endDate"));
        assertEquals("", updated.getString("location"));

        assertEquals("Video call", pd("deleteCalendarEvent", "{eventId: '" + id + "'}").getJSONObject("event").getString("title"));
        // Deleting the same id again fails, because the event no longer exists.
        error("PersonalData", "deleteCalendarEvent", "{eventId: '" + id + "'}");
    }

    @Test
    public void refusesWithoutPermissionTitleOrAValidKnownEventId() throws Exception {
        // Both calls fail before any grant: neither write nor read is allowed.
        error("PersonalData", "createCalendarEvent", "{title: 'x', startDate: '2026-12-20'}");
        error("PersonalData", "readCalendarEvents", "{}");
        grant();
        // The exact texts are checked, one each for a blank title, a non-numeric id, and a numeric
        // id with no matching event.
        assertEquals("创建日程缺少标题。", error("PersonalData", "createCalendarEvent", "{title: '  ', startDate: '2026-12-20'}"));
        assertEquals("修改日程的 eventId 无效。", error("PersonalData", "updateCalendarEvent", "{eventId: 'abc', title: 'x'}"));
        assertEquals("没有找到要修改的日历事件。", error("PersonalData", "updateCalendarEvent", "{eventId: '999', title: 'x'}"));
    }
}
