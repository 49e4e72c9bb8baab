/*
 * Computes an alarm's next trigger time. The alarm's hour and minute are tried on today and then
 * on each following day until one falls strictly after now on a chosen weekday.
 */
package com.lorrinia.speakingalarm;

import java.time.LocalDateTime;

/** Next occurrence of an alarm in local time. */
public final class NextAlarm {

    private NextAlarm() { }

    /**
     * The first moment strictly after {@code now} at the alarm's time on one of its weekdays, or
     * on any day when none is chosen. A time equal to now gives the following matching day, since
     * AlarmReceiver re-arms at the moment an alarm fires.
     */
    public static LocalDateTime next(Alarm alarm, LocalDateTime now) {
        LocalDateTime t = now.toLocalDate().atTime(alarm.hour, alarm.minute);
        // At most a week of days is stepped over before a chosen weekday comes round.
        while (!t.isAfter(now)
                || !(alarm.weekdays.isEmpty() || alarm.weekdays.contains(t.getDayOfWeek()))) {
            t = t.plusDays(1);
        }
        return t;
    }
}
