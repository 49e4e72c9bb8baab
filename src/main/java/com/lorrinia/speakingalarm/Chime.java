/*
 * Names the built-in chime sounds. fromName trims and upper-cases the name, and maps null or
 * unknown names to BELL.
 */
package com.lorrinia.speakingalarm;

import java.util.Locale;

/** Built-in synthesised chimes. */
public enum Chime {
    BELL, TRIPLE, WOODBLOCK, RISE, SOFT;

    public static Chime fromName(String name) {
        if (name == null) {
            return BELL;
        }
        try {
            return Chime.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return BELL;
        }
    }
}
