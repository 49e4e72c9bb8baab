/*
 * Arms stored alarms with the system alarm clock and cancels them. scheduleAll loads the list and,
 * for each enabled alarm, computes the next trigger time in the device's zone. It registers that
 * time with a broadcast to AlarmReceiver plus a show intent that opens MainActivity. Each alarm's
 * PendingIntent is keyed by its id, both as the request code and in the action string. Re-arming
 * therefore replaces the earlier entry, and cancel can rebuild a matching intent.
 */
package com.lorrinia.speakingalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

/**
 * Arms each enabled alarm with {@link AlarmManager#setAlarmClock}, whose PendingIntent delivers
 * the broadcast to {@link AlarmReceiver}.
 */
public final class AlarmScheduler {

    public static final String ACTION_ALARM = "com.lorrinia.speakingalarm.ALARM";

    private AlarmScheduler() { }

    /** True when exact alarms may be scheduled; always true below Android 12. */
    public static boolean canScheduleExact(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    public static void requestExactPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        // The package URI points the settings screen at this app's own exact-alarm toggle.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
            // No settings page for this request on this device.
        }
    }

    private static PendingIntent alarmIntent(Context context, Alarm alarm) {
        Intent i = new Intent(context, AlarmReceiver.class);
        // A distinct action per id stops intents for different alarms from matching each other.
        // FLAG_UPDATE_CURRENT then refreshes only the same alarm's entry.
        i.setAction(ACTION_ALARM + "_" + alarm.id);
        i.putExtra("alarm_id", alarm.id);
        return PendingIntent.getBroadcast(context, alarm.id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Tapping the clock indicator brings the app up. */
    private static PendingIntent showIntent(Context context) {
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void scheduleAll(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        List<Alarm> alarms = AlarmStore.load(context);
        // This only logs; every loaded alarm is still processed.
        if (alarms.size() > AlarmCodec.MAX_ALARMS) {
            // Log when the stored list exceeds the cap.
            RingLog.step(context, "store_over_cap");
        }
        for (Alarm a : alarms) {
            if (!a.enabled) {
                continue;
            }
            scheduleOne(context, am, a);
        }
    }

    private static void scheduleOne(Context context, AlarmManager am, Alarm alarm) {
        // The trigger comes from NextAlarm against the current local time and is converted to
        // epoch milliseconds in the same zone.
        LocalDateTime next = NextAlarm.next(alarm, LocalDateTime.now(ZoneId.systemDefault()));
        long triggerAtMillis = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        AlarmManager.AlarmClockInfo info =
                new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent(context));
        try {
            am.setAlarmClock(info, alarmIntent(context, alarm));
        } catch (RuntimeException e) {
            // Never let one bad alarm abort arming the rest.
            RingLog.step(context, "schedule_failed_" + e.getClass().getSimpleName());
        }
    }

    /**
     * Rebuilds the same id-keyed PendingIntent, cancels it with AlarmManager and then cancels the
     * PendingIntent itself. The stored alarm list is left unchanged.
     */
    public static void cancel(Context context, Alarm alarm) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = alarmIntent(context, alarm);
        if (am != null) {
            am.cancel(pi);
        }
        pi.cancel();
    }
}
