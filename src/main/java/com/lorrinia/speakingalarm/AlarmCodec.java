/*
 * Turns a list of alarms into tab-separated text rows and back. encode writes a bare v1 header
 * line, then one thirteen-field row per alarm, escaping the two free-text fields. decode splits on
 * newlines and tabs, keeps only thirteen-field rows tagged v1, and checks ids, times and duplicate
 * ids before building an Alarm. The language whitelist and the recording-name stripping run on
 * both paths, so stored values pass the same filters on write and on read.
 */
package com.lorrinia.speakingalarm;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serialises the alarm list to a compact, versioned, tab-delimited text format. Rows that do not
 * match the expected shape are skipped on read, and the text message is always treated as data.
 *
 * v1 row: v1\tid\thour\tminute\tdays\tchime\tlang\tspeakText\tplayRecording\tchimeBed\tenabled\ttext\trecordingName
 */
public final class AlarmCodec {

    public static final int MAX_TEXT = 500;
    public static final int MAX_ALARMS = 500;

    private AlarmCodec() { }

    public static String encode(List<Alarm> alarms) {
        StringBuilder sb = new StringBuilder();
        sb.append("v1\n");
        for (Alarm a : alarms) {
            sb.append("v1\t").append(a.id).append('\t').append(a.hour).append('\t')
                    .append(a.minute).append('\t');
            // days
            if (a.weekdays.isEmpty()) {
                // A dash marks an empty day set, and decode treats both a dash and an empty field
                // as no days.
                sb.append('-');
            } else {
                boolean first = true;
                for (DayOfWeek d : a.weekdays) {
                    if (!first) sb.append(',');
                    sb.append(d.name());
                    first = false;
                }
            }
            sb.append('\t').append(a.chime.name()).append('\t').append(langOr(a.lang)).append('\t')
                    .append(a.speakText ? '1' : '0').append('\t')
                    .append(a.playRecording ? '1' : '0').append('\t')
                    .append(a.chimeBed ? '1' : '0').append('\t')
                    .append(a.enabled ? '1' : '0').append('\t')
                    .append(escape(a.text == null ? "" : a.text)).append('\t')
                    .append(escape(safeRecordingName(a.recordingName))).append('\n');
        }
        return sb.toString();
    }

    public static List<Alarm> decode(String data) {
        List<Alarm> out = new ArrayList<>();
        if (data == null) {
            return out;
        }
        Set<Integer> seenIds = new HashSet<>();
        // The leading header line "v1" has only one field, so it fails the shape check below and
        // is skipped.
        for (String line : data.split("\n", -1)) {
            // The cap counts accepted alarms, not lines, so skipped rows do not use it up.
            if (out.size() >= MAX_ALARMS) {
                break;
            }
            // The -1 limit keeps trailing empty fields. Without it, a row with an empty recording
            // name would have 12 fields and be rejected.
            String[] f = line.split("\t", -1);
            if (f.length != 13 || !"v1".equals(f[0])) {
                continue; // skip unknown / malformed rows
            }
            try {
                Alarm a = new Alarm();
                a.id = Integer.parseInt(f[1]);
                a.hour = Integer.parseInt(f[2]);
                a.minute = Integer.parseInt(f[3]);
                // seenIds.add runs last, so an id is claimed only after the time checks pass. A
                // later row with the same id is dropped, and the first one is kept.
                if (a.id <= 0 || a.hour < 0 || a.hour > 23 || a.minute < 0 || a.minute > 59
                        || !seenIds.add(a.id)) {
                    continue;
                }
                if (!"-".equals(f[4]) && !f[4].isEmpty()) {
                    // Unknown day names are skipped one at a time, so "MONDAY,FUNDAY" still keeps
                    // Monday.
                    for (String d : f[4].split(",")) {
                        try {
                            a.weekdays.add(DayOfWeek.valueOf(d.trim()));
                        } catch (RuntimeException ignored) { /* skip unknown day */ }
                    }
                }
                a.chime = Chime.fromName(f[5]);
                a.lang = langOr(f[6]);
                a.speakText = "1".equals(f[7]);
                a.playRecording = "1".equals(f[8]);
                a.chimeBed = "1".equals(f[9]);
                a.enabled = "1".equals(f[10]);
                String text = unescape(f[11]);
                // Text longer than MAX_TEXT characters is cut only on read, because encode writes
                // it in full.
                a.text = text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
                a.recordingName = safeRecordingName(unescape(f[12]));
                out.add(a);
            } catch (RuntimeException ignored) {
                // drop malformed row rather than crash
            }
        }
        return out;
    }

    /** Whitelists a language code to one we can speak. */
    static String langOr(String lang) {
        if (lang == null) {
            return "en";
        }
        // The code is trimmed and lower-cased first, so " FR " becomes "fr". Anything outside the
        // four codes, including an empty string, falls back to "en".
        String l = lang.trim().toLowerCase(Locale.ROOT);
        if ("ar".equals(l) || "fr".equals(l) || "es".equals(l) || "en".equals(l)) {
            return l;
        }
        return "en";
    }

    /** Strips any path components so a recording name can never escape the recordings dir. */
    static String safeRecordingName(String name) {
        if (name == null) {
            return "";
        }
        String n = name.trim();
        // Both slash and backslash count as separators, so "a\b/c.wav" keeps only "c.wav".
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (slash >= 0) {
            n = n.substring(slash + 1);
        }
        if (n.contains("..")) {
            // Each ".." pair is removed, for example "a..b" becomes "ab".
            n = n.replace("..", "");
        }
        return n.length() > 120 ? n.substring(0, 120) : n;
    }

    /** Escapes tab/newline/backslash so the text field stays on one cell of one line. */
    static String escape(String s) {
        // Backslashes are doubled first. If this ran later, it would also double the backslashes
        // just added for tab, newline and return.
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash before any other character yields just that character, so "a\q" reads
            // back as "aq". A lone trailing backslash is kept as is.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == 't') { sb.append('\t'); i++; }
                else if (n == 'n') { sb.append('\n'); i++; }
                else if (n == 'r') { sb.append('\r'); i++; }
                else if (n == '\\') { sb.append('\\'); i++; }
                else { sb.append(n); i++; }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
