/*
 * Holds a note name and its frequency, as read from a tuning file.
 */
package com.daltavo.lib;

/** One string of a tuning: its note name and its frequency in Hz. */
public class Note {
    String mName;
    float mFrequency;

    Note(String name, float frequency) {
        mName = name;
        mFrequency = frequency;
    }
}
