/*
 * Turns a fired alarm broadcast into a high-priority reminder notification. It accepts only the
 * fire action with a nonzero notification id and creates the notification channel on first use. It
 * then posts a notification whose tap reopens MainActivity with the rule id and scheduled time as
 * extras. The notification id is also the request code of the tap intent, so each id has its own
 * tap intent, and a later alarm with the same id replaces the earlier notification.
 */
package com.cyrinex.polaris;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class PolarisTriggerAlarmReceiver extends BroadcastReceiver {
    /**
     * Action and extra keys shared with the plugin, which writes them when it builds each alarm's
     * pending intent.
     */
    public static final String ACTION_FIRE = "com.cyrinex.polaris.TRIGGER_ALARM_FIRE";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String EXTRA_RULE_ID = "ruleId";
    public static final String EXTRA_SCHEDULED_FOR = "scheduledFor";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    private static final String CHANNEL_ID = "polaris-triggers";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts are ignored.
        if (intent == null || !ACTION_FIRE.equals(intent.getAction())) {
            return;
        }

        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        // 0 is also the default for a missing extra, so an id of 0 never shows a notification.
        if (notificationId == 0) {
            return;
        }

        // On Android 8+ the channel must exist before notify, or the notification is not shown.
        ensureNotificationChannel(context);

        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.setAction(Intent.ACTION_MAIN);
        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and hands it the extras through
        // onNewIntent, rather than stacking a new copy.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.putExtra(EXTRA_RULE_ID, intent.getStringExtra(EXTRA_RULE_ID));
        // This falls back to 0 when the alarm carried no scheduled time.
        contentIntent.putExtra(EXTRA_SCHEDULED_FOR, intent.getLongExtra(EXTRA_SCHEDULED_FOR, 0));

        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
            .setContentText(intent.getStringExtra(EXTRA_BODY))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getStringExtra(EXTRA_BODY)))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

        try {
            // Reusing the id replaces a notification already shown with that id.
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (SecurityException ignored) {
            // Notification permission can be denied at runtime on Android 13+.
        }
    }

    private void ensureNotificationChannel(Context context) {
        // Channels exist only from Android 8 (O); older versions use the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // An existing channel is left as is, so a changed name or importance here does not reach
        // installs that already created it.
        if (notificationManager == null || notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "主动消息",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("协作者按时间主动找你时显示。");
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
    }
}
