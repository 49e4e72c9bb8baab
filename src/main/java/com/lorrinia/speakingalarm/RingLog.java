/*
 * Appends ring and scheduling steps, one time-stamped line each, to ring.log in the app's files
 * directory. A failed write is ignored, as in AlarmStore, so logging never stops a ring.
 */
package com.lorrinia.speakingalarm;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

/** Step log for diagnosing rings that did not happen. */
public final class RingLog {

    private RingLog() { }

    public static synchronized void step(Context context, String step) {
        try (FileOutputStream out =
                     new FileOutputStream(new File(context.getFilesDir(), "ring.log"), true)) {
            out.write((LocalDateTime.now() + "\t" + step + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
    }
}
