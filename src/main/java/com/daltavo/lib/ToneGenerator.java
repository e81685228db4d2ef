/*
 * Builds one second of a sine tone as 16-bit mono PCM once, then plays it in an endless loop
 * through a static AudioTrack that each playTone creates and stopTone releases.
 */
package com.daltavo.lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a continuous sine at one frequency. One second of 16-bit samples holds a whole number of
 * periods for any integer frequency, so that buffer is looped without a click.
 */
public class ToneGenerator {
    private static final int SAMPLE_RATE = 22050;
    /**
     * Two bytes per sample, so 44100 bytes hold exactly one second at 22050 Hz.
     */
    private final byte[] mSamples = new byte[SAMPLE_RATE * 2];
    AudioTrack mTrack = null;

    public ToneGenerator(int frequency) {
        for (int i = 0; i < SAMPLE_RATE; i++) {
            // Scaled to 0.8 of full range for headroom; at 440 Hz the buffer holds 440 whole
            // periods, so its end meets its start.
            short s = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 0.8 * Short.MAX_VALUE);
            // Little-endian 16-bit PCM.
            mSamples[2 * i] = (byte) s;
            // The arithmetic shift keeps the sign, giving the high byte of the sample.
            mSamples[2 * i + 1] = (byte) (s >> 8);
        }
    }

    public void playTone() {
        // Releasing any earlier track first keeps at most one track playing.
        stopTone();
        mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                mSamples.length, AudioTrack.MODE_STATIC);
        // A static track must have its data written before play.
        mTrack.write(mSamples, 0, mSamples.length);
        // Loop points count frames, not bytes: frames 0 to 22050 cover the whole buffer, and -1
        // repeats it until stopped.
        mTrack.setLoopPoints(0, SAMPLE_RATE, -1);
        mTrack.play();
    }

    /** Stops and releases the track; playTone can start it again. */
    public void stopTone() {
        if (mTrack != null) {
            // After release the track cannot be reused, so the field is cleared and playTone
            // builds a new one.
            mTrack.stop();
            mTrack.release();
            mTrack = null;
        }
    }
}
