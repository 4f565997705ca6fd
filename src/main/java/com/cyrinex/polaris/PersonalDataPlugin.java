/*
 * Exposes the device calendar to a Capacitor web layer: it reports and requests permission, reads
 * event occurrences in a time window, and creates, updates and deletes single events through
 * CalendarContract. Each plugin method first checks the READ_CALENDAR or WRITE_CALENDAR grant it
 * needs, then validates and parses its string arguments, then calls the calendar provider through
 * the context's ContentResolver. Rows from both the Instances and Events tables pass through one
 * serializer, so every result has the same JSON shape with UTC ISO dates. The text summary is
 * built from that same JSON, and failures reject the call with a message.
 */
package com.cyrinex.polaris;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * Registers the plugin under the JS name PersonalData and groups both calendar permissions under
 * one alias, so a single request asks for read and write together.
 */
@CapacitorPlugin(
        name = "PersonalData",
        permissions = {
                @Permission(
                        alias = PersonalDataPlugin.CALENDAR_PERMISSION,
                        strings = {
                                READ_CALENDAR,
                                WRITE_CALENDAR
                        }
                )
        }
)
public class PersonalDataPlugin extends Plugin {
    // Must match the alias in the annotation above, because both requestPermissionForAlias and
    // getPermissionState look permissions up by this string.
    static final String CALENDAR_PERMISSION = "calendar";

    // The trailing Z is a literal, so it is only correct because formatIso pins the formatter to
    // UTC.
    private static final String ISO_OUTPUT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    // Formats are tried in order and the first success wins. SimpleDateFormat.parse accepts a
    // matching prefix, so longer patterns must come first: "2024-05-01T09:30" would otherwise
    // match the bare "yyyy-MM-dd" and lose its time.
    private static final String[] INPUT_DATE_FORMATS = new String[]{
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mmX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd"
    };

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void requestCalendarAccess(PluginCall call) {
        // Skips the system dialog when both grants are already held and answers with the current
        // status.
        if (hasReadCalendarPermission() && hasWriteCalendarPermission()) {
            call.resolve(buildStatus());
            return;
        }
        // The callback name must equal the @PermissionCallback method's name, because Capacitor
        // finds it by this string.
        requestPermissionForAlias(CALENDAR_PERMISSION, call, "calendarPermissionCallback");
    }

    @PluginMethod
    public void readCalendarEvents(PluginCall call) {
        if (!hasReadCalendarPermission()) {
            call.reject("当前没有系统日历读取权限。请在 Polaris 设置里开启系统资料，并在 Android 权限弹窗里允许日历访问。");
            return;
        }

        // Neither date is required: end defaults to now and start defaults to 14 days before the
        // resolved end, giving a window of [now - 14 days, now].
        long now = System.currentTimeMillis();
        long end = parseDate(call.getString("endDate"), now);
        // The default window is the 14 days before end.
        long fallbackStart = end - 14 * DateUtils.DAY_IN_MILLIS;
        long start = parseDate(call.getString("startDate"), fallbackStart);
        // Reversed bounds are swapped rather than rejected. A start of Mar 10 with an end of Mar 1
        // queries Mar 1 to Mar 10.
        if (start > end) {
            long temp = start;
            start = end;
            end = temp;
        }

        // Negative limits clamp to 0, which makes the loop below take nothing while still
        // returning a valid empty result.
        int maxEvents = Math.max(0, call.getInt("maxEvents", 50));
        String query = normalizeQuery(call.getString("query"));

        JSArray events = new JSArray();
        // The Instances URI takes the window's begin and end millis as two appended path segments.
        // It returns one row per occurrence, so a recurring event can appear several times with
        // the same EVENT_ID.
        Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(uriBuilder, start);
        ContentUris.appendId(uriBuilder, end);
        Uri uri = uriBuilder.build();

        // Column order is fixed: serializeInstance reads these columns by index 0 to 7, so any
        // reorder here must be mirrored there.
        String[] projection = new String[]{
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.CALENDAR_DISPLAY_NAME
        };

        try (Cursor cursor = getContext()
                .getContentResolver()
                .query(uri, projection, null, null, CalendarContract.Instances.BEGIN + " ASC")) {
            // A null cursor is treated as an empty calendar, so the call still resolves with zero
            // events.
            if (cursor != null) {
                // The limit counts matched events, not scanned rows, because filtering happens
                // after serialization. For example, with maxEvents 2 the loop keeps scanning past
                // non-matching rows until two matches are kept.
                while (cursor.moveToNext() && events.length() < maxEvents) {
                    JSObject event = serializeInstance(cursor);
                    if (query == null || calendarEventMatches(event, query)) {
                        events.put(event);
                    }
                }
            }

            JSObject result = new JSObject();
            result.put("summary", "已读取系统日历 · " + events.length() + " 条");
            result.put("detailText", formatCalendarEvents(events));
            result.put("events", events);
            call.resolve(result);
        } catch (SecurityException error) {
            call.reject("读取系统日历失败：权限不足。", error);
        } catch (RuntimeException error) {
            call.reject("读取系统日历失败。", error);
        }
    }

    @PluginMethod
    public void createCalendarEvent(PluginCall call) {
        // Creating needs only write permission, so it works in the writeOnly state that update and
        // delete refuse.
        if (!hasWriteCalendarPermission()) {
            call.reject("当前没有系统日历写入权限。请在 Polaris 设置里开启系统资料，并在 Android 权限弹窗里允许日历访问。");
            return;
        }

        String title = trimmed(call.getString("title"));
        if (title == null) {
            call.reject("创建日程缺少标题。");
            return;
        }

        // A start is mandatory and an unparseable value counts as missing. The end, by contrast,
        // falls back below.
        Long startMillis = parseRequiredDate(call.getString("startDate"));
        if (startMillis == null) {
            call.reject("创建日程缺少有效开始时间。");
            return;
        }

        // A missing or unparseable end defaults to one hour after start.
        long endMillis = parseDate(call.getString("endDate"), startMillis + DateUtils.HOUR_IN_MILLIS);
        // A negative id is the sentinel readWritableCalendarId returns when no calendar qualifies.
        long calendarId = readWritableCalendarId();
        if (calendarId < 0L) {
            call.reject("当前设备没有可写入的默认日历。");
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        // Min and max keep DTSTART not after DTEND even when the caller swaps them. A start of
        // 10:00 and an end of 09:00 is stored as 09:00 to 10:00.
        values.put(CalendarContract.Events.DTSTART, Math.min(startMillis, endMillis));
        values.put(CalendarContract.Events.DTEND, Math.max(startMillis, endMillis));
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.ALL_DAY, call.getBoolean("allDay", false) ? 1 : 0);
        // Blank location or notes leave the column unset instead of writing an empty string.
        putOptional(values, CalendarContract.Events.EVENT_LOCATION, call.getString("location"));
        putOptional(values, CalendarContract.Events.DESCRIPTION, call.getString("notes"));

        try {
            Uri inserted = getContext().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            if (inserted == null) {
                call.reject("创建日历事件失败。");
                return;
            }

            // The provider returns the new row's URI, whose last segment is the numeric event id.
            // The row is read back so the response carries what was actually stored.
            String eventId = inserted.getLastPathSegment();
            JSObject event = readEventById(eventId);
            resolveMutation(call, "已创建系统日历事件 · " + title, event);
        } catch (SecurityException error) {
            call.reject("创建日历事件失败：权限不足。", error);
        } catch (RuntimeException error) {
            call.reject("创建日历事件失败。", error);
        }
    }

    @PluginMethod
    public void updateCalendarEvent(PluginCall call) {
        if (!hasReadCalendarPermission() || !hasWriteCalendarPermission()) {
            call.reject("当前没有系统日历完整访问权限，不能修改已有日程。");
            return;
        }

        // A missing id and a non-numeric id get separate messages. The numeric check must run
        // first, because eventUri calls Long.parseLong and would throw outside the try below.
        String eventId = trimmed(call.getString("eventId"));
        if (eventId == null) {
            call.reject("修改日程缺少 eventId。");
            return;
        }
        if (!isValidEventId(eventId)) {
            call.reject("修改日程的 eventId 无效。");
            return;
        }

        // The existence check distinguishes an unknown id from a failed update before anything is
        // written.
        JSObject existing = readEventById(eventId);
        if (existing == null) {
            call.reject("没有找到要修改的日历事件。");
            return;
        }

        ContentValues values = new ContentValues();
        // A blank title is ignored, so the title cannot be cleared, unlike location and notes
        // below.
        String title = trimmed(call.getString("title"));
        if (title != null) {
            values.put(CalendarContract.Events.TITLE, title);
        }

        // Each bound is updated on its own and not reordered against the other. An unparseable
        // value is dropped the same as an absent one.
        Long start = parseOptionalDate(call.getString("startDate"));
        Long end = parseOptionalDate(call.getString("endDate"));
        if (start != null) {
            values.put(CalendarContract.Events.DTSTART, start);
        }
        if (end != null) {
            values.put(CalendarContract.Events.DTEND, end);
        }
        if (call.hasOption("allDay")) {
            values.put(CalendarContract.Events.ALL_DAY, call.getBoolean("allDay", false) ? 1 : 0);
        }
        // hasOption separates "not sent" from "sent empty": a sent blank value clears the field to
        // an empty string, while an omitted key leaves it unchanged.
        if (call.hasOption("location")) {
            values.put(CalendarContract.Events.EVENT_LOCATION, trimmedOrEmpty(call.getString("location")));
        }
        if (call.hasOption("notes")) {
            values.put(CalendarContract.Events.DESCRIPTION, trimmedOrEmpty(call.getString("notes")));
        }

        try {
            int changed = getContext()
                    .getContentResolver()
                    .update(eventUri(eventId), values, null, null);
            if (changed <= 0) {
                call.reject("没有找到要修改的日历事件。");
                return;
            }

            // The event is re-read after the update so the summary and result reflect the merged
            // stored values, not just the changed fields.
            JSObject updated = readEventById(eventId);
            resolveMutation(call, "已修改系统日历事件 · " + readEventTitle(updated), updated);
        } catch (SecurityException error) {
            call.reject("修改日历事件失败：权限不足。", error);
        } catch (RuntimeException error) {
            call.reject("修改日历事件失败。", error);
        }
    }

    @PluginMethod
    public void deleteCalendarEvent(PluginCall call) {
        if (!hasReadCalendarPermission() || !hasWriteCalendarPermission()) {
            call.reject("当前没有系统日历完整访问权限，不能删除已有日程。");
            return;
        }

        String eventId = trimmed(call.getString("eventId"));
        if (eventId == null) {
            call.reject("删除日程缺少 eventId。");
            return;
        }
        if (!isValidEventId(eventId)) {
            call.reject("删除日程的 eventId 无效。");
            return;
        }

        // The event is read before deleting because the row cannot be read afterwards. This
        // snapshot supplies both the summary title and the returned event.
        JSObject existing = readEventById(eventId);
        if (existing == null) {
            call.reject("没有找到要删除的日历事件。");
            return;
        }

        try {
            int deleted = getContext()
                    .getContentResolver()
                    .delete(eventUri(eventId), null, null);
            if (deleted <= 0) {
                call.reject("没有找到要删除的日历事件。");
                return;
            }
            resolveMutation(call, "已删除系统日历事件 · " + readEventTitle(existing), existing);
        } catch (SecurityException error) {
            call.reject("删除日历事件失败：权限不足。", error);
        } catch (RuntimeException error) {
            call.reject("删除日历事件失败。", error);
        }
    }

    @PermissionCallback
    private void calendarPermissionCallback(PluginCall call) {
        call.resolve(buildStatus());
    }

    private JSObject buildStatus() {
        String calendarStatus = calendarPermissionStatus();
        boolean calendarAvailable = !calendarStatus.equals("unavailable");

        JSObject status = new JSObject();
        status.put("platform", "android");
        JSObject calendar = new JSObject();
        calendar.put("available", calendarAvailable);
        calendar.put("permission", calendarStatus);
        calendar.put("detail", calendarPermissionDetail(calendarStatus));
        status.put("calendar", calendar);

        // The health section is constant and carries no permission logic.
        JSObject health = new JSObject();
        health.put("available", false);
        health.put("permission", "unavailable");
        health.put("detail", "这版暂未开放健康资料工具。");
        status.put("health", health);
        return status;
    }

    private String calendarPermissionStatus() {
        boolean read = hasReadCalendarPermission();
        boolean write = hasWriteCalendarPermission();
        // Read and write both held counts as authorized. Write alone is writeOnly. Read alone is
        // not reported separately and falls through to the alias state below.
        if (read && write) {
            return "authorized";
        }
        if (write) {
            return "writeOnly";
        }

        PermissionState state = getPermissionState(CALENDAR_PERMISSION);
        if (state == PermissionState.DENIED) {
            return "denied";
        }
        if (state == PermissionState.GRANTED) {
            return "authorized";
        }
        return "notDetermined";
    }

    private String calendarPermissionDetail(String status) {
        if ("writeOnly".equals(status)) {
            return "当前只有写入日历权限，可以创建新日程，但不能读取、修改或删除已有事件。";
        }
        if ("denied".equals(status)) {
            return "系统日历权限已拒绝，请到 Android 系统设置里为 Polaris 开启日历权限。";
        }
        // The authorized and notDetermined states get no detail text.
        return "";
    }

    private boolean hasReadCalendarPermission() {
        return getContext().checkSelfPermission(READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWriteCalendarPermission() {
        return getContext().checkSelfPermission(WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    // The indexes follow the projection order in readCalendarEvents.
    private JSObject serializeInstance(Cursor cursor) {
        String eventId = String.valueOf(cursor.getLong(0));
        String title = cursor.getString(1);
        long start = cursor.getLong(2);
        long end = cursor.getLong(3);
        boolean allDay = cursor.getInt(4) != 0;
        String location = cursor.getString(5);
        String description = cursor.getString(6);
        String calendarName = cursor.getString(7);
        return serializeCalendarEvent(eventId, title, start, end, allDay, location, description, calendarName);
    }

    private JSObject serializeCalendarEvent(
            String eventId,
            String title,
            long start,
            long end,
            boolean allDay,
            String location,
            String notes,
            String calendarName
    ) {
        JSObject event = new JSObject();
        event.put("eventId", eventId);
        // Null or whitespace-only titles become a placeholder. Other null text fields become empty
        // strings, so consumers never see JSON nulls.
        event.put("title", title == null || title.isBlank() ? "未命名日程" : title);
        event.put("startDate", formatIso(start));
        event.put("endDate", formatIso(end));
        event.put("calendarName", calendarName == null ? "" : calendarName);
        event.put("allDay", allDay);
        event.put("location", location == null ? "" : location);
        event.put("notes", notes == null ? "" : notes);
        return event;
    }

    // Returns null for a null id or when no row exists. Provider exceptions are not caught here
    // and reach the caller.
    private JSObject readEventById(String eventId) {
        if (eventId == null) {
            return null;
        }
        Uri uri = eventUri(eventId);
        // Same fields and order as the Instances projection, so both paths feed
        // serializeCalendarEvent identically.
        String[] projection = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.CALENDAR_DISPLAY_NAME
        };
        try (Cursor cursor = getContext()
                .getContentResolver()
                .query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return serializeCalendarEvent(
                    String.valueOf(cursor.getLong(0)),
                    cursor.getString(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                    cursor.getInt(4) != 0,
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7)
            );
        }
    }

    private long readWritableCalendarId() {
        String[] projection = new String[]{CalendarContract.Calendars._ID};
        // Keeps calendars whose access level is at least contributor, which includes editor and
        // owner levels. Sorting IS_PRIMARY descending puts a primary calendar first when one
        // qualifies.
        String selection = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?";
        String[] arguments = new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)};
        String sort = CalendarContract.Calendars.IS_PRIMARY + " DESC";
        try (Cursor cursor = getContext()
                .getContentResolver()
                .query(CalendarContract.Calendars.CONTENT_URI, projection, selection, arguments, sort)) {
            if (cursor == null || !cursor.moveToFirst()) {
                // -1 signals that no writable calendar exists, and createCalendarEvent checks for
                // it.
                return -1L;
            }
            return cursor.getLong(0);
        }
    }

    private void resolveMutation(PluginCall call, String summary, JSObject event) {
        // A null event means the read-back after a mutation found nothing, and this is reported as
        // a failure.
        if (event == null) {
            call.reject("读取日历事件结果失败。");
            return;
        }
        // A single event is wrapped in an array only to reuse formatCalendarEvents. The result
        // itself exposes it under "event", not "events".
        JSArray events = new JSArray();
        events.put(event);
        JSObject result = new JSObject();
        result.put("summary", summary);
        result.put("detailText", formatCalendarEvents(events));
        result.put("event", event);
        call.resolve(result);
    }

    private boolean calendarEventMatches(JSObject event, String query) {
        List<String> haystacks = new ArrayList<>();
        haystacks.add(event.getString("title", ""));
        haystacks.add(event.getString("location", ""));
        haystacks.add(event.getString("calendarName", ""));
        haystacks.add(event.getString("notes", ""));
        // This is a case-insensitive substring match across four fields, while eventId and dates
        // are not searched. The query is already lowercased by normalizeQuery, so "Team" matches a
        // title "Weekly TEAM sync".
        return haystacks.stream().anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(query));
    }

    private String formatCalendarEvents(JSArray events) {
        // An empty list returns a fixed message instead of an empty string.
        if (events.length() == 0) {
            return "这个时间段里没有读到匹配的日历事件。";
        }

        List<String> lines = new ArrayList<>();
        for (int index = 0; index < events.length(); index++) {
            JSObject event = readArrayEvent(events, index);
            String location = event.getString("location", "");
            // Entries are numbered from 1 and separated by a blank line. The location line is
            // added only when non-blank, and notes are never included.
            String line = (index + 1) + ". "
                    + event.getString("title", "未命名日程")
                    + "\n   eventId=" + event.getString("eventId", "")
                    + "\n   " + event.getString("startDate", "") + " - " + event.getString("endDate", "")
                    + "\n   calendar=" + event.getString("calendarName", "");
            if (!location.isBlank()) {
                line += "\n   location=" + location;
            }
            lines.add(line);
        }
        return String.join("\n\n", lines);
    }

    private JSObject readArrayEvent(JSArray events, int index) {
        try {
            return JSObject.fromJSONObject(events.getJSONObject(index));
        } catch (JSONException ignored) {
            // A failed conversion yields an empty object, so the getString defaults fill that
            // entry's line.
            return new JSObject();
        }
    }

    private Uri eventUri(String eventId) {
        // Long.parseLong throws NumberFormatException on non-numeric input, which is why update
        // and delete validate with isValidEventId first.
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(eventId));
    }

    // This accepts anything Long.parseLong accepts, so "-5" and "+7" pass while "12a" and "1.0"
    // fail.
    private boolean isValidEventId(String eventId) {
        try {
            Long.parseLong(eventId);
            return true;
        } catch (NumberFormatException error) {
            return false;
        }
    }

    // Returns null for blank or unparseable text alike.
    private Long parseRequiredDate(String value) {
        String text = trimmed(value);
        if (text == null) {
            return null;
        }
        return parseOptionalDate(text);
    }

    private Long parseOptionalDate(String value) {
        String text = trimmed(value);
        if (text == null) {
            return null;
        }

        for (String format : INPUT_DATE_FORMATS) {
            try {
                // A new formatter is built on each attempt because SimpleDateFormat keeps mutable
                // parse state.
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.getDefault());
                // Strict mode rejects out-of-range fields, so "2024-13-01" fails every pattern
                // instead of rolling over into the next year.
                parser.setLenient(false);
                // Patterns with X take the offset from the text itself, with UTC as the base zone.
                // Patterns without X read the text as device-local time.
                if (format.contains("X")) {
                    parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                // "2024-05-01T09:30:00Z" fails the first pattern at the missing fraction and
                // matches the second, giving 09:30 UTC.
                Date date = parser.parse(text);
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException ignored) {
                // Try the next common local/ISO representation.
            }
        }
        // Null is returned only after all eight patterns have failed.
        return null;
    }

    private long parseDate(String value, long fallback) {
        Long parsed = parseOptionalDate(value);
        return parsed == null ? fallback : parsed;
    }

    private String formatIso(long millis) {
        // Locale.US keeps the digits ASCII whatever the device locale. For example, 0 millis
        // formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat formatter = new SimpleDateFormat(ISO_OUTPUT_FORMAT, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(millis));
    }

    private String normalizeQuery(String query) {
        String trimmed = trimmed(query);
        // A null result means "no filter" to readCalendarEvents, so a whitespace-only query
        // returns every event in the window.
        return trimmed == null ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    private void putOptional(ContentValues values, String key, String value) {
        String trimmed = trimmed(value);
        if (trimmed != null) {
            values.put(key, trimmed);
        }
    }

    // Collapses null, empty and whitespace-only input to null, so callers test a single case. "  a
    // " becomes "a".
    private String trimmed(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    // Used where a sent-but-blank value must clear a column rather than be skipped.
    private String trimmedOrEmpty(String value) {
        String trimmed = trimmed(value);
        return trimmed == null ? "" : trimmed;
    }

    private String readEventTitle(JSObject event) {
        if (event == null) {
            return "未命名日程";
        }
        return event.getString("title", "未命名日程");
    }
}
