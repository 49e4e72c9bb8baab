/*
 * Saves two alarms through AlarmStore and loads them back in their order; a fresh test app starts
 * with none stored. alarm is the short builder the other tests share.
 */
package com.lorrinia.speakingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static Alarm alarm(int id, int hour, String text) {
        Alarm a = new Alarm();
        a.id = id;
        a.hour = hour;
        a.text = text;
        return a;
    }

    @Test
    public void savedAlarmsLoadBack() {
        assertTrue(AlarmStore.load(context).isEmpty());

        AlarmStore.save(context, Arrays.asList(alarm(2, 6, "wake"), alarm(9, 7, "go")));

        List<Alarm> out = AlarmStore.load(context);
        assertEquals(2, out.size());
        assertEquals("go", out.get(1).text);
        // nextId is one above the largest id, not the count: ids 2 and 9 give 10, and an empty
        // list gives 1.
        assertEquals(10, AlarmStore.nextId(out));
        assertEquals(1, AlarmStore.nextId(new ArrayList<>()));
    }
}
