/*
 * Stands in for Robolectric's AudioRecord source: every read fills the app's buffer with one
 * continuous sine and sleeps for the packet's duration scaled by speed, or returns an error while
 * failures remain. Its fields are volatile so the test's polling sees what the reads write.
 */
package com.daltavo.lib;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays a sine (0 Hz: silence) into the app's AudioRecord, one packet per read, paced at speed
 * times real time.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    volatile double frequency;
    volatile int packets = 0;
    /**
     * Set when the app creates its AudioRecord; stays null if none is created.
     */
    volatile AudioRecord record;
    /** Reads left that fail with an error code. */
    volatile int failures = 0;
    private final double speed;
    /**
     * Kept across reads so the sine continues without a jump between packets.
     */
    private double phase = 0;

    Microphone(double frequency, double speed) {
        this.frequency = frequency;
        this.speed = speed;
        // Registered when constructed; the app's next AudioRecord reads from this object.
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            record = audioRecord;
            return this;
        });
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
            boolean isBlocking) {
        // A failed read leaves the phase and the packet count as they are.
        if (failures > 0) {
            failures--;
            return AudioRecord.ERROR;
        }
        // The phase step follows the recorder's own rate, so the tone keeps its pitch when the
        // rate changes.
        int rate = record.getSampleRate();
        for (int i = 0; i < sizeInShorts; i++) {
            // Amplitude 12000 of the 32767 range; 0 Hz gives silence.
            audioData[offsetInShorts + i] = (short) (frequency == 0 ? 0 : 12000 * Math.sin(phase));
            phase += 2 * Math.PI * frequency / rate;
        }
        packets++;
        try {
            // Integer division comes first: 1024 samples at 11025 Hz give 92 ms, which at speed 20
            // sleeps 4 ms.
            Thread.sleep((long) (1000 * sizeInShorts / rate / speed));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the reading thread can see it.
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
