/*
 * Every chime must last more than half a second and, after normalising, peak at exactly round(0.82
 * × 32767) = 26869, and a null chime must come out as long as BELL.
 */
package com.lorrinia.speakingalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChimeSynthTest {

    @Test
    public void everyChimeIsNormalisedToTheSamePeak() {
        for (Chime c : Chime.values()) {
            short[] pcm = ChimeSynth.generate(c);
            assertTrue(c.name(), pcm.length > ChimeSynth.SAMPLE_RATE / 2);
            int peak = 0;
            for (short s : pcm) {
                peak = Math.max(peak, Math.abs(s));
            }
            assertEquals(c.name(), Math.round(0.82 * 32767), peak);
        }
        assertEquals(ChimeSynth.generate(Chime.BELL).length, ChimeSynth.generate(null).length);
    }
}
