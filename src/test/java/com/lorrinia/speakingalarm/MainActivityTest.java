/*
 * Drives MainActivity under Robolectric. Each test stores alarms, arms them, starts the screen
 * from its launcher intent and clicks through it, then checks what AlarmStore holds and the
 * trigger times AlarmManager has armed. start launches the screen, and pick taps a list row.
 */
package com.lorrinia.speakingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;
import java.io.File;
import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Starts the app from its launcher intent; the README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start(Alarm... stored) {
        AlarmStore.save(app, Arrays.asList(stored));
        AlarmScheduler.scheduleAll(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs the activity through its start-up lifecycle, so onCreate has already loaded
        // the list and made its permission requests.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static void pick(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // Goes through the list's click listener, so the form gets a copy of the alarm at that
        // position.
        list.performItemClick(null, position, 0);
    }

    @Test
    public void startListsStoredAlarmsAndAsksForExactAlarms() {
        // Exact alarms are refused, so onCreate has to ask for them.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);

        MainActivity activity = start(AlarmStoreTest.alarm(1, 6, "wake"), AlarmStoreTest.alarm(2, 7, "go"));

        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The alarm has no weekdays, so the row is just the time, the text, two spaces and the
        // enabled string.
        assertEquals("06:00 wake  On", list.getAdapter().getItem(0));
        // The exact-alarm settings page, then the POST_NOTIFICATIONS request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void addAndEditStoreAndArm() {
        MainActivity activity = start(AlarmStoreTest.alarm(4, 6, "wake"));
        activity.findViewById(R.id.add).performClick();
        TimePicker time = activity.findViewById(R.id.time);
        // The form is on a new alarm, set here to 21:05, with the fifth weekday box (index 4,
        // Friday) ticked and the text sleep.
        time.setHour(21);
        time.setMinute(5);
        ((CheckBox) ((android.view.ViewGroup) activity.findViewById(R.id.days)).getChildAt(4)).setChecked(true);
        ((EditText) activity.findViewById(R.id.text)).setText("sleep");

        activity.findViewById(R.id.save).performClick();

        List<Alarm> stored = AlarmStore.load(app);
        Alarm added = stored.get(1);
        // The stored alarm has id 4, so the new one gets id 5 and is appended after it.
        assertEquals(Arrays.asList(5, 21, 5), Arrays.asList(added.id, added.hour, added.minute));
        assertEquals(Arrays.asList(DayOfWeek.FRIDAY), Arrays.asList(added.weekdays.toArray()));
        assertEquals(AlarmSchedulerTest.next(stored.get(0), added), AlarmSchedulerTest.armed(app));

        // Editing row 0 and saving replaces alarm 4 in place, so the count stays at 2.
        pick(activity, 0);
        ((EditText) activity.findViewById(R.id.text)).setText("up");
        activity.findViewById(R.id.save).performClick();

        stored = AlarmStore.load(app);
        assertEquals(Arrays.asList("up", "sleep"), Arrays.asList(stored.get(0).text, stored.get(1).text));
        assertEquals(2, stored.size());
    }

    @Test
    public void turningOffAndDeletingCancelOnlyThatAlarm() {
        Alarm keep = AlarmStoreTest.alarm(1, 6, "keep");
        MainActivity activity = start(keep, AlarmStoreTest.alarm(2, 7, "off"), AlarmStoreTest.alarm(3, 8, "gone"));

        // Row 1 is alarm 2, which is switched off and saved; row 2 is alarm 3, which is deleted.
        // Only alarm 1 should stay armed.
        pick(activity, 1);
        ((CheckBox) activity.findViewById(R.id.enabled)).setChecked(false);
        activity.findViewById(R.id.save).performClick();
        pick(activity, 2);
        activity.findViewById(R.id.delete).performClick();

        List<Alarm> stored = AlarmStore.load(app);
        assertEquals(2, stored.size());
        assertFalse(stored.get(1).enabled);
        assertEquals(AlarmSchedulerTest.next(keep), AlarmSchedulerTest.armed(app));
    }

    @Test
    public void recordThenStopKeepsTheFileNameInTheRecordingsFolder() {
        // With the permission granted, the first record tap starts recording and the second stops
        // it, which gives the name to the form before Save stores it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = start(AlarmStoreTest.alarm(1, 6, "wake"));
        pick(activity, 0);

        activity.findViewById(R.id.record).performClick();
        activity.findViewById(R.id.record).performClick();
        activity.findViewById(R.id.save).performClick();

        String name = AlarmStore.load(app).get(0).recordingName;
        assertEquals("alarm_1.m4a", name);
        // The stored name has no folder part, so it resolves directly inside recordings.
        assertEquals(new File(app.getFilesDir(), "recordings"),
                new File(new File(app.getFilesDir(), "recordings"), name).getParentFile());
    }
}
