/*
 * Turns a fired alarm broadcast into a start of the ring service with the same alarm id, then
 * re-arms every enabled alarm.
 */
package com.lorrinia.speakingalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives an alarm firing and hands off to the foreground ring service. */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the extra is missing, -1 is passed on to the service.
        int alarmId = intent.getIntExtra("alarm_id", -1);

        Intent svc = new Intent(context, RingService.class);
        svc.putExtra("alarm_id", alarmId);
        context.startForegroundService(svc);

        // Re-arm the next occurrence now.
        AlarmScheduler.scheduleAll(context);
    }
}
