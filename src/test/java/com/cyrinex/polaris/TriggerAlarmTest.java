/*
 * Tests the PolarisTriggerAlarm plugin and its alarm receiver with Robolectric's alarm and
 * notification shadows. sync must schedule one alarm per future item and drop alarms left out of a
 * later sync, a fired alarm must post its notification on the polaris-triggers channel, and the
 * exact-alarm permission must be reported and its settings screen opened.
 */
package com.cyrinex.polaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class TriggerAlarmTest extends BridgeTestBase {
    /**
     * Read once per test instance so that every item in a test is timed from the same base. For
     * example, now + 60_000 is one minute ahead.
     */
    private final long now = System.currentTimeMillis();

    private String item(int id, long scheduledFor) {
        return "{id: " + id + ", ruleId: 'rule-" + id + "', scheduledFor: " + scheduledFor
            + ", title: 'Title " + id + "', body: 'Body " + id + "'}";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @Test
    public void syncSchedulesFutureAlarmsAndAFiredAlarmPostsItsNotification() throws Exception {
        // The exact-alarm answer is a static shadow setting, so each test sets it explicitly
        // before relying on it.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        String sync = "{notifications: [" + item(7, now + 60_000) + ", " + item(8, now + 120_000) + ", "
            + item(9, now - 1_000) + "]}";
        assertEquals("granted", ok("PolarisTriggerAlarm", "sync", sync).getString("exactAlarm"));
        // Item 9 lies one second in the past and gets no alarm, so only 7 and 8 are scheduled.
        assertEquals(2, alarms().getScheduledAlarms().size());

        ok("PolarisTriggerAlarm", "sync", "{notifications: [" + item(7, now + 60_000) + "]}");
        // A second sync holding only item 7 leaves one alarm, so sync replaces the scheduled set
        // instead of adding to it.
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Sending the alarm's PendingIntent broadcasts to the receiver. Idling the main looper
        // delivers that broadcast before the notification is looked up.
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = notifications().getNotification(7);
        assertEquals("Title 7", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body 7", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("polaris-triggers", posted.getChannelId());
    }

    @Test
    public void receiverIgnoresIdZeroAndOtherActionsAndSyncRefusesIncompleteItems() throws Exception {
        Intent zero = new Intent(activity, PolarisTriggerAlarmReceiver.class).setAction(PolarisTriggerAlarmReceiver.ACTION_FIRE);
        // The receiver must ignore notification id 0 and any action other than ACTION_FIRE, so no
        // notification is posted.
        activity.sendBroadcast(zero.putExtra(PolarisTriggerAlarmReceiver.EXTRA_NOTIFICATION_ID, 0));
        activity.sendBroadcast(new Intent(activity, PolarisTriggerAlarmReceiver.class).setAction("other")
            .putExtra(PolarisTriggerAlarmReceiver.EXTRA_NOTIFICATION_ID, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());

        // An item without ruleId, title or body makes the whole sync fail.
        error("PolarisTriggerAlarm", "sync", "{notifications: [{id: 4, scheduledFor: " + (now + 60_000) + "}]}");
    }

    @Test
    public void exactAlarmSettingIsReportedAndItsScreenOpened() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("denied", ok("PolarisTriggerAlarm", "checkExactAlarmSetting", "{}").getString("exactAlarm"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("granted", ok("PolarisTriggerAlarm", "checkExactAlarmSetting", "{}").getString("exactAlarm"));

        ok("PolarisTriggerAlarm", "openExactAlarmSettings", "{}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.getAction());
        // The settings screen is opened for this app's own package, and FLAG_ACTIVITY_NEW_TASK
        // must be set on the intent.
        assertEquals("package:com.cyrinex.polaris", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
