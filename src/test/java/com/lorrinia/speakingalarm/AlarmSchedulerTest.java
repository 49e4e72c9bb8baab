/*
 * Checks against Robolectric's AlarmManager that scheduleAll arms only enabled stored alarms and
 * that cancel removes one. armed reads the trigger times being held, and next computes the times
 * NextAlarm gives for now. Both return sets, so order does not matter and equal times count once.
 */
package com.lorrinia.speakingalarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The trigger times AlarmManager holds. */
    static Set<Long> armed(Context context) {
        Set<Long> out = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm s : shadowOf((AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            out.add(s.getTriggerAtMs());
        }
        return out;
    }

    /** NextAlarm's time for each alarm, as epoch milliseconds. */
    static Set<Long> next(Alarm... alarms) {
        Set<Long> out = new HashSet<>();
        for (Alarm a : alarms) {
            // Local time is turned into epoch milliseconds in the default zone, the unit that
            // getTriggerAtMs reports.
            out.add(NextAlarm.next(a, LocalDateTime.now()).atZone(ZoneId.systemDefault())
                    .toInstant().toEpochMilli());
        }
        return out;
    }

    @Test
    public void scheduleAllArmsOnlyEnabledAlarmsAndCancelRemovesOne() {
        Alarm on = AlarmStoreTest.alarm(1, 6, "on");
        Alarm off = AlarmStoreTest.alarm(2, 7, "off");
        off.enabled = false;
        Alarm other = AlarmStoreTest.alarm(3, 8, "other");
        AlarmStore.save(context, Arrays.asList(on, off, other));

        AlarmScheduler.scheduleAll(context);

        // Alarm 2 is disabled, so only the alarms at hours 6 and 8 are armed.
        assertEquals(next(on, other), armed(context));

        AlarmScheduler.cancel(context, on);

        assertEquals(next(other), armed(context));
    }
}
