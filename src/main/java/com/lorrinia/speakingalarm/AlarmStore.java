/*
 * Reads and writes the alarm list as one UTF-8 text file in the app's files directory through
 * AlarmCodec. All three methods are synchronized on the class, so a load and a save never
 * interleave within one process.
 */
package com.lorrinia.speakingalarm;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Persists the alarm list as the versioned flat-file format described in {@link AlarmCodec}. */
public final class AlarmStore {

    private AlarmStore() { }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "alarms.txt");
    }

    public static synchronized List<Alarm> load(Context context) {
        try {
            File f = file(context);
            if (!f.exists()) {
                return new ArrayList<>();
            }
            // Any read or decode failure yields an empty list, the same as a missing file.
            return AlarmCodec.decode(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** Returns false when the alarms could not be written; the previous file then stays. */
    public static synchronized boolean save(Context context, List<Alarm> alarms) {
        try {
            File tmp = new File(context.getFilesDir(), "alarms.txt.tmp");
            // The data goes to a temporary file first, so an interrupted write leaves the previous
            // alarms file in place.
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(AlarmCodec.encode(alarms).getBytes(StandardCharsets.UTF_8));
            }
            // atomic-ish swap
            return tmp.renameTo(file(context));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns one more than the highest id, or 1 for an empty list.
     */
    public static synchronized int nextId(List<Alarm> alarms) {
        int max = 0;
        for (Alarm a : alarms) {
            max = Math.max(max, a.id);
        }
        return max + 1;
    }
}
