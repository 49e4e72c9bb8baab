/*
 * Tests AlarmCodec as a plain JUnit test: an encode and decode round trip, rejection of bad rows,
 * the language whitelist and the stripping of paths from recording names. The rows in the second
 * test show the layout decode reads: a v1 tag, then tab-separated id, hour, minute, a comma list
 * of weekdays or a dash, chime, language, four 0-or-1 fields, the text and one last field.
 */
package com.lorrinia.speakingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import org.junit.Test;

public class AlarmCodecTest {

    @Test
    public void roundTripKeepsEveryField() {
        Alarm a = new Alarm();
        a.id = 3;
        a.hour = 6;
        a.minute = 45;
        a.weekdays.add(DayOfWeek.MONDAY);
        a.weekdays.add(DayOfWeek.SUNDAY);
        // Tab, newline and backslash all appear in the text, and they must survive the trip even
        // though tab and newline separate fields and rows.
        a.text = "tab\there\nline \\ end";
        a.recordingName = "rec_3.m4a";
        a.chime = Chime.RISE;
        a.lang = "fr";
        a.speakText = true;
        a.chimeBed = false;
        Alarm b = new Alarm();
        b.id = 4;
        b.text = "";
        b.enabled = false;

        List<Alarm> out = AlarmCodec.decode(AlarmCodec.encode(Arrays.asList(a, b)));

        assertEquals(2, out.size());
        Alarm r = out.get(0);
        assertEquals(Arrays.asList(3, 6, 45), Arrays.asList(r.id, r.hour, r.minute));
        assertEquals(a.weekdays, r.weekdays);
        assertEquals(a.text, r.text);
        assertEquals("rec_3.m4a", r.recordingName);
        assertEquals(Chime.RISE, r.chime);
        assertEquals("fr", r.lang);
        // playRecording and enabled are never set on a, so these expected values are its defaults
        // coming back.
        assertEquals(Arrays.asList(true, false, false, true),
                Arrays.asList(r.speakText, r.playRecording, r.chimeBed, r.enabled));
        assertTrue(out.get(1).weekdays.isEmpty());
        assertFalse(out.get(1).enabled);
    }

    @Test
    public void malformedDuplicateAndOutOfRangeRowsAreSkipped() {
        // Only the first row is good; each of the others fails one check: a repeated id 1, hour
        // 24, minute 60, id 0, an id that is not a number, version v2, and a row missing its last
        // field. FUNDAY is dropped from the first row's weekdays without losing the row.
        String data = "v1\n"
                + "v1\t1\t7\t0\tMONDAY,FUNDAY\tBELL\ten\t0\t0\t1\t1\tfirst\t\n"
                + "v1\t1\t8\t0\t-\tBELL\ten\t0\t0\t1\t1\tduplicate\t\n"
                + "v1\t2\t24\t0\t-\tBELL\ten\t0\t0\t1\t1\thour\t\n"
                + "v1\t3\t5\t60\t-\tBELL\ten\t0\t0\t1\t1\tminute\t\n"
                + "v1\t0\t5\t0\t-\tBELL\ten\t0\t0\t1\t1\tid\t\n"
                + "v1\tx\t5\t0\t-\tBELL\ten\t0\t0\t1\t1\tnumber\t\n"
                + "v2\t6\t5\t0\t-\tBELL\ten\t0\t0\t1\t1\tversion\t\n"
                + "v1\t5\t5\t0\t-\tBELL\ten\t0\t0\t1\t1\tshort\n";

        List<Alarm> out = AlarmCodec.decode(data);

        assertEquals(1, out.size());
        assertEquals("first", out.get(0).text);
        assertEquals(EnumSet.of(DayOfWeek.MONDAY), out.get(0).weekdays);
    }

    @Test
    public void languageIsWhitelisted() {
        assertEquals("fr", AlarmCodec.langOr(" FR "));
        assertEquals("ar", AlarmCodec.langOr("ar"));
        assertEquals("en", AlarmCodec.langOr("de"));
        assertEquals("en", AlarmCodec.langOr(null));
    }

    @Test
    public void recordingNameLosesItsPath() {
        assertEquals("c.wav", AlarmCodec.safeRecordingName("a\\b/c.wav"));
        assertEquals("passwd", AlarmCodec.safeRecordingName("../../etc/passwd"));
        assertEquals("ab", AlarmCodec.safeRecordingName("a..b"));
        assertEquals("", AlarmCodec.safeRecordingName(null));
    }
}
