/*
 * Checks NextAlarm.next against a fixed Wednesday at 07:30: a time later the same day, a time that
 * rolls to tomorrow, the exact-minute case, and weekdays that wrap past Sunday.
 */
package com.lorrinia.speakingalarm;

import static org.junit.Assert.assertEquals;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import org.junit.Test;

public class NextAlarmTest {

    // A Wednesday.
    private static final LocalDateTime NOW = LocalDateTime.of(2026, 12, 23, 7, 30);

    private static Alarm at(int hour, int minute, DayOfWeek... days) {
        Alarm a = new Alarm();
        a.hour = hour;
        a.minute = minute;
        for (DayOfWeek d : days) {
            a.weekdays.add(d);
        }
        return a;
    }

    @Test
    public void anyDayGivesLaterTodayOrTomorrow() {
        assertEquals(NOW.withHour(8).withMinute(0), NextAlarm.next(at(8, 0), NOW));
        assertEquals(NOW.plusDays(1).withHour(7).withMinute(0), NextAlarm.next(at(7, 0), NOW));
    }

    @Test
    public void theExactMinuteGivesTheNextMatchingDay() {
        // 07:30 is not after 07:30, so an any-day alarm gives tomorrow and a Wednesday-only alarm
        // waits seven days.
        assertEquals(NOW.plusDays(1), NextAlarm.next(at(7, 30), NOW));
        assertEquals(NOW.plusDays(7), NextAlarm.next(at(7, 30, DayOfWeek.WEDNESDAY), NOW));
    }

    @Test
    public void weekdaysWrapAcrossTheWeekEnd() {
        // From Wednesday, Monday and Tuesday are next reached five days on, and Saturday three
        // days on.
        assertEquals(LocalDateTime.of(2026, 12, 28, 6, 0),
                NextAlarm.next(at(6, 0, DayOfWeek.MONDAY, DayOfWeek.TUESDAY), NOW));
        assertEquals(LocalDateTime.of(2026, 12, 26, 9, 15),
                NextAlarm.next(at(9, 15, DayOfWeek.SATURDAY), NOW));
    }
}
