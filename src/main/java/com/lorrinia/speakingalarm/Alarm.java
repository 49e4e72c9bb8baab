/*
 * Holds one alarm's time, weekdays, message, recording, chime and flags as public mutable fields.
 * The copy constructor gives the copy its own weekday set but shares the same string references
 * and chime value.
 */
package com.lorrinia.speakingalarm;

import java.time.DayOfWeek;
import java.util.EnumSet;

/**
 * Mutable alarm model.
 */
public final class Alarm {
    public int id;
    public int hour;
    public int minute;
    /**
     * An empty set means no weekday was chosen. The field is final, so the copy constructor fills
     * it with addAll rather than replacing it.
     */
    public final EnumSet<DayOfWeek> weekdays = EnumSet.noneOf(DayOfWeek.class);
    public String text;           // text-to-speech message
    public String recordingName;  // file name within recordings dir
    public Chime chime = Chime.BELL;
    public String lang = "en";    // language of the spoken message
    public boolean speakText;
    public boolean playRecording;
    public boolean chimeBed = true;
    public boolean enabled = true;

    public Alarm() { }

    public Alarm(Alarm other) {
        this.id = other.id;
        this.hour = other.hour;
        this.minute = other.minute;
        this.weekdays.addAll(other.weekdays);
        this.text = other.text;
        this.recordingName = other.recordingName;
        this.chime = other.chime;
        this.lang = other.lang;
        this.speakText = other.speakText;
        this.playRecording = other.playRecording;
        this.chimeBed = other.chimeBed;
        this.enabled = other.enabled;
    }
}
