/*
 * Schedules wake-up alarms for future notifications sent from the web layer and keeps them in step
 * across calls. sync cancels the alarms whose ids the previous sync stored. It then schedules one
 * broadcast alarm for each item still in the future and stores the new id set in shared
 * preferences, so each sync replaces the whole schedule. Each alarm carries its notification
 * fields as extras for PolarisTriggerAlarmReceiver, with the notification id as the PendingIntent
 * request code. The other two methods report the exact-alarm permission, or open its settings
 * screen; that permission decides whether alarms are exact.
 */
package com.cyrinex.polaris;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "PolarisTriggerAlarm")
public class PolarisTriggerAlarmPlugin extends Plugin {
    /**
     * Preferences file and key that hold the ids scheduled by the last sync, stored as strings
     * because SharedPreferences keeps string sets.
     */
    private static final String PREFS_NAME = "polaris_trigger_alarms";
    private static final String PREF_IDS = "ids";

    @PluginMethod
    public void sync(PluginCall call) {
        // A missing notifications array counts as empty, so sync then only cancels the old alarms
        // and stores an empty set.
        JSArray notifications = call.getArray("notifications", new JSArray());
        AlarmManager alarmManager = getAlarmManager();
        if (alarmManager == null) {
            call.reject("Android alarm manager unavailable.");
            return;
        }

        // Old alarms are cancelled before new ones are set. Both use the notification id as
        // request code, so an id kept across syncs is cancelled and then rescheduled.
        cancelStoredAlarms(alarmManager);
        Set<String> nextIds = new HashSet<>();
        long now = System.currentTimeMillis();

        try {
            for (int index = 0; index < notifications.length(); index += 1) {
                JSONObject item = notifications.getJSONObject(index);
                int notificationId = item.getInt("id");
                long scheduledFor = item.getLong("scheduledFor");
                // Items due now or earlier are skipped and their ids are not stored. Example: with
                // now = 1000, an item at 1000 is dropped and one at 1001 is scheduled.
                if (scheduledFor <= now) {
                    continue;
                }

                scheduleAlarm(alarmManager, item, notificationId, scheduledFor);
                nextIds.add(String.valueOf(notificationId));
            }
        } catch (JSONException exception) {
            // A bad item, such as a missing id or ruleId or a non-numeric scheduledFor, stops the
            // loop, and alarms already set stay scheduled.
            call.reject("Invalid trigger alarm payload.", exception);
            return;
        } finally {
            // The stored set is overwritten, not merged. It holds only the ids scheduled in this
            // call, also those scheduled before an invalid item, so the next sync cancels them.
            getContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(PREF_IDS, nextIds)
                .apply();
        }

        JSObject result = new JSObject();
        // This reports the permission, not whether each alarm was exact; the same check chose the
        // alarm kind in scheduleAlarm.
        result.put("exactAlarm", canScheduleExactAlarms(alarmManager) ? "granted" : "denied");
        call.resolve(result);
    }

    @PluginMethod
    public void checkExactAlarmSetting(PluginCall call) {
        AlarmManager alarmManager = getAlarmManager();
        JSObject result = new JSObject();
        result.put("exactAlarm", alarmManager != null && canScheduleExactAlarms(alarmManager) ? "granted" : "denied");
        call.resolve(result);
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        // Before Android 12 exact alarms need no user grant, so no settings screen opens and the
        // answer is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            JSObject result = new JSObject();
            result.put("exactAlarm", "granted");
            call.resolve(result);
            return;
        }

        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        // NEW_TASK is required when startActivity is called on a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            JSObject result = new JSObject();
            // The status is read right after the screen opens, before the user can act, so it
            // shows the permission at that moment; checkExactAlarmSetting can be called later to
            // see a change.
            AlarmManager alarmManager = getAlarmManager();
            result.put("exactAlarm", alarmManager != null && canScheduleExactAlarms(alarmManager) ? "granted" : "denied");
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("Unable to open exact alarm settings.", exception);
        }
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }

    private boolean canScheduleExactAlarms(AlarmManager alarmManager) {
        // canScheduleExactAlarms exists only from Android 12 (S); below that, the short-circuit
        // avoids the call and treats exact alarms as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
    }

    private void scheduleAlarm(AlarmManager alarmManager, JSONObject item, int notificationId, long scheduledFor) throws JSONException {
        PendingIntent pendingIntent = buildPendingIntent(item, notificationId);
        // Without the exact-alarm grant, the inexact setAndAllowWhileIdle is used, which the
        // system may delay; both kinds wake the device and may fire in Doze.
        if (canScheduleExactAlarms(alarmManager)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledFor, pendingIntent);
            return;
        }
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledFor, pendingIntent);
    }

    private PendingIntent buildPendingIntent(JSONObject item, int notificationId) throws JSONException {
        Intent intent = new Intent(getContext(), PolarisTriggerAlarmReceiver.class);
        intent.setAction(PolarisTriggerAlarmReceiver.ACTION_FIRE);
        intent.putExtra(PolarisTriggerAlarmReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(PolarisTriggerAlarmReceiver.EXTRA_RULE_ID, item.getString("ruleId"));
        intent.putExtra(PolarisTriggerAlarmReceiver.EXTRA_SCHEDULED_FOR, item.getLong("scheduledFor"));
        intent.putExtra(PolarisTriggerAlarmReceiver.EXTRA_TITLE, item.getString("title"));
        intent.putExtra(PolarisTriggerAlarmReceiver.EXTRA_BODY, item.getString("body"));

        // The notification id is the request code, so there is one pending intent per id.
        // UPDATE_CURRENT replaces the extras of an existing one, and IMMUTABLE is required for new
        // pending intents on Android 12+.
        return PendingIntent.getBroadcast(
            getContext(),
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The set returned by getStringSet must not be modified; it is only read here, and ids that
     * fail to parse are skipped.
     */
    private void cancelStoredAlarms(AlarmManager alarmManager) {
        Set<String> storedIds = getContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(PREF_IDS, Collections.emptySet());

        for (String value : storedIds) {
            try {
                int notificationId = Integer.parseInt(value);
                PendingIntent pendingIntent = buildCancelPendingIntent(notificationId);
                // A null result means the system holds no matching pending intent, so there is
                // nothing to cancel.
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                }
            } catch (NumberFormatException ignored) {
                // Ignore malformed stored ids.
            }
        }
    }

    /**
     * This matches the alarm's pending intent by component, action and request code alone. Extras
     * take no part in intent matching, so they need not be rebuilt, and NO_CREATE looks the intent
     * up without creating one.
     */
    private PendingIntent buildCancelPendingIntent(int notificationId) {
        Intent intent = new Intent(getContext(), PolarisTriggerAlarmReceiver.class);
        intent.setAction(PolarisTriggerAlarmReceiver.ACTION_FIRE);
        return PendingIntent.getBroadcast(
            getContext(),
            notificationId,
            intent,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
