/*
 * Drives the real tuner screen under Robolectric, with a shadowed microphone that plays chosen
 * tones, and checks what the screen shows: the string buttons' drawables, the ball widget's
 * bucket, cent and arrow fields, the menus, the reference tone and the store links. Each test sets
 * preferences before start, feeds or changes tones, then waits on the main looper until the
 * expected state appears.
 */
package com.daltavo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The tuner screen, fed by a tone through the microphone. */
@RunWith(RobolectricTestRunner.class)
public class GuitarTunerDlgTest {
    static final double A = 110;
    /**
     * 12 cents above A: 110 × 2^(12/1200) ≈ 110.77 Hz.
     */
    static final double SHARP_A = 110 * Math.pow(2, 12 / 1200.0);

    Microphone mic;
    ActivityController<GuitarTunerDlg> controller;
    GuitarTunerDlg dlg;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The microphone is created first so its source provider is registered before the activity
     * opens its AudioRecord; speed sets how much faster than real time packets arrive.
     */
    GuitarTunerDlg start(double frequency, double speed) {
        mic = new Microphone(frequency, speed);
        controller = Robolectric.buildActivity(GuitarTunerDlg.class).setup();
        return dlg = controller.get();
    }

    /**
     * Pausing stops the screen's recording so nothing keeps reading the microphone into the next
     * test.
     */
    @After
    public void stopAnalyser() {
        if (controller != null) {
            controller.pause();
        }
    }

    /** Runs the main looper until condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 30 s; idling the main looper lets the results the analyser posted reach
        // the views.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Switches the microphone to a tone; returns the packets read so far. */
    int play(double frequency) {
        // The change takes effect from the microphone's next read; the returned count lets a test
        // measure how many packets a change took.
        mic.frequency = frequency;
        return mic.packets;
    }

    BilleWidget bille() {
        return (BilleWidget) dlg.findViewById(R.id.billeWidget1);
    }

    View button(int string) {
        // Child 0 of the row is the logo, so string i is child i + 1.
        return dlg.mStringNameLayout.getChildAt(string + 1);
    }

    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    String buttonNames() {
        StringBuilder names = new StringBuilder();
        // Skips the logo at the start and the padlock at the end.
        for (int i = 1; i < dlg.mStringNameLayout.getChildCount() - 1; i++) {
            names.append(((TextView) dlg.mStringNameLayout.getChildAt(i)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    Menu menu() {
        // A fresh menu each call, so titles reflect the current settings.
        MenuBuilder menu = new MenuBuilder(dlg);
        dlg.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startShowsTheStandardStringsAndListensAgainOnResume() {
        // Frequency 0 keeps the microphone silent.
        start(0, 20);
        ViewGroup row = dlg.mStringNameLayout;
        // The row starts with the logo and ends with the padlock at child 7, six string buttons
        // between.
        assertEquals(R.drawable.logo, background(((ViewGroup) row.getChildAt(0)).getChildAt(0)));
        assertEquals("E A D G B E", buttonNames());
        ToggleButton padlock = (ToggleButton) ((ViewGroup) row.getChildAt(7)).getChildAt(0);
        assertFalse(padlock.isChecked());
        assertEquals(View.GONE, dlg.findViewById(R.id.debugLayout).getVisibility());
        waitFor(() -> mic.record != null);
        // By default the recorder runs at 11025 Hz on the voice recognition source.
        assertEquals(11025, mic.record.getSampleRate());
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, mic.record.getAudioSource());

        // These settings are read only on resume, so the pause and resume below reopen the
        // recorder with them.
        prefs().edit().putBoolean("displayDebugInfoMenu", true).putString("freqEch", "22050")
                .putBoolean("enableHardwareFilter", false).commit();
        controller.pause();
        assertFalse(dlg.mFrequencyAnalyser.mRecordingStarted);
        controller.resume();
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.debugLayout).getVisibility());
        // The rate and source change only once the new recorder is created, hence the wait.
        waitFor(() -> mic.record.getSampleRate() == 22050);
        assertEquals(MediaRecorder.AudioSource.MIC, mic.record.getAudioSource());
        assertTrue(dlg.mFrequencyAnalyser.mRecordingStarted);
    }

    @Test
    public void stringButtonsStaySquareWhenTheModesDiffer() {
        start(0, 20);
        View logo = dlg.mStringNameLayout.getChildAt(0);
        for (View view : new View[] { button(0), logo }) {
            // Width at most 200 but height exactly 100: both views take the smaller side, 100 by
            // 100.
            view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            assertEquals(100, view.getMeasuredWidth());
            assertEquals(100, view.getMeasuredHeight());
        }
    }

    @Test
    public void squareScreenTakesTheSquareLayout() {
        // 400 by 400 gives a side ratio of 1, below 1.2, so the square layout is used.
        RuntimeEnvironment.setQualifiers("w400dp-h400dp");
        start(0, 20);
        // main_squareratio gives the widget two parts of the height, main three.
        assertEquals(2, ((LinearLayout.LayoutParams) bille().getLayoutParams()).weight, 0);
    }

    @Test
    public void stringInTuneFillsTheMiddleBucketAndSilenceClearsItAfterTheHold() {
        start(0, 10);
        // Silence up to here; the count marks where the tone begins.
        int silentPackets = play(A);
        // The A button turns to the in-tune drawable once detection settles.
        waitFor(() -> background(button(1)) == R.drawable.as);
        // A's 16 balls fill the middle bucket.
        assertTrue(mic.packets - silentPackets >= 16);
        // Index 5 is the middle of the widget's buckets.
        assertEquals(1f, bille().mBucketValue[5], 0);
        assertEquals(0, bille().mEcartCent, 1);
        assertEquals(R.drawable.au, background(button(0)));
        assertTrue(dlg.mDisplayManager.mNoiseLevelWidget.mNoiseLevel > 0.1);
        // The debug spinner's first entry: the packet's pitch.
        CharSequence pitch = ((TextView) dlg.findViewById(R.id.DebugTxt)).getText();
        // The debug text shows the detected pitch, within 0.01 Hz of 110.
        assertEquals(A, Double.parseDouble(pitch.toString()), 0.01);

        int tonePackets = mic.packets;
        mic.frequency = 0;
        waitFor(() -> background(button(1)) == R.drawable.au);
        // E and A hold 3 s at 0 cents: 33 packets of 1024 samples at 11025 Hz.
        assertTrue(mic.packets - tonePackets >= 32);
        assertEquals(0, bille().mBucketValue[5], 0);
    }

    @Test
    public void failedReadsAreSkippedAtOnceAndTheTunerListensOn() {
        // Tone playing from the start.
        start(A, 20);
        waitFor(() -> mic.packets > 0);
        long begin = System.currentTimeMillis();
        mic.failures = 5;
        // The five failed reads are used up as soon as they come.
        waitFor(() -> mic.failures == 0);
        // Under a second for five reads means failed reads are not waited on like real packets.
        assertTrue(System.currentTimeMillis() - begin < 1000);
        // Detection carries on after the failures.
        waitFor(() -> background(button(1)) == R.drawable.as);
    }

    @Test
    public void anotherStringIsTakenOnlyAfterSemimanuelPacketsInARow() {
        start(A, 10);
        waitFor(() -> background(button(1)) != R.drawable.au);
        // 146.83 Hz, the D string.
        int aPackets = play(146.83);
        waitFor(() -> background(button(2)) != R.drawable.au);
        // At least four packets pass before the switch, matching the developer default of 4 for
        // "semimanuel" in the settings test.
        assertTrue(mic.packets - aPackets >= 4);
        // A goes back to its plain drawable once D is taken.
        assertEquals(R.drawable.au, background(button(1)));
    }

    @Test
    public void sharpStringFillsABucketRightOfTheMiddle() {
        start(SHARP_A, 20);
        // With 5-cent buckets, 12 cents sharp lands two buckets right of the middle: 5 + 12 / 5
        // rounded = 7.
        waitFor(() -> bille().mBucketValue[7] == 1);
        // The A button shows its out-of-tune drawable.
        assertEquals(R.drawable.ms, background(button(1)));
        assertEquals(0, bille().mBucketValue[5], 0);
        assertEquals(12, bille().mEcartCent, 1);
    }

    @Test
    public void arrowsGrowWithTheDistanceOutsideTheBuckets() {
        // 35 cents flat of A: just left of the 11 buckets of 5 cents.
        start(A * Math.pow(2, -35 / 1200.0), 20);
        // The arrow indicator is negative on the flat side.
        waitFor(() -> bille().mLooseIndicator == -1);
        // 600 Hz is matched to the nearest string, the high E.
        mic.frequency = 600;
        // The high E string, far sharp.
        waitFor(() -> background(button(5)) == R.drawable.ms && bille().mLooseIndicator == 4);
    }

    @Test
    public void precisionMenuChangesTheBucketWidthAndIsSaved() {
        // Developer mode is set here together with a custom width of 3 cents.
        prefs().edit().putBoolean("devModeEnabled", true).putString("limiteCentCustom", "3").commit();
        start(SHARP_A, 20);
        // Item 2 is the precision menu, with five widths to choose from.
        Menu precision = menu().getItem(2).getSubMenu();
        assertEquals(5, precision.size());
        dlg.onOptionsItemSelected(precision.getItem(0));
        // The choice is stored as its index under PRECISION.
        assertEquals(0, prefs().getInt("PRECISION", -1));
        assertTrue(menu().getItem(2).getTitle().toString().endsWith("Low (10 cents)"));
        // 12 cents: one bucket of 10 right of the middle.
        waitFor(() -> bille().mBucketValue[6] == 1);

        // The last entry uses the custom width of 3 cents.
        dlg.onOptionsItemSelected(menu().getItem(2).getSubMenu().getItem(4));
        // Four buckets of 3 cents.
        waitFor(() -> bille().mBucketValue[9] == 1);
    }

    @Test
    public void tonalityMenuShiftsTheGoalsAndRenamesTheStrings() {
        // With this set the capo entries carry icons.
        prefs().edit().putBoolean("enableRealSymbolCapo", true).commit();
        start(0, 20);
        Menu tonality = menu().getItem(3).getSubMenu();
        // Item 3 is the tonality menu with ten entries.
        assertEquals(10, tonality.size());
        assertNotNull(tonality.getItem(0).getIcon());
        dlg.onOptionsItemSelected(tonality.getItem(3));
        // Entry 3 raises every goal by one semitone: A goes to 110 × 2^(1/12) ≈ 116.54 Hz.
        assertEquals(116.54, dlg.mFrequencyAnalyser.getGoalFrequency(1), 0.01);
        // The button names shift by the same semitone.
        assertEquals("F A# D# G# C F", buttonNames());
        assertEquals("Capo 1", menu().getItem(3).getTitle().toString());
    }

    @Test
    public void tappingAStringLocksItUntilThePadlockOrTheDetectedStringIsTapped() {
        // Makes tapping a string show its goal frequency in a toast.
        prefs().edit().putBoolean("displayGoalFreq", true).commit();
        start(A, 20);
        waitFor(() -> background(button(1)) != R.drawable.au);
        ToggleButton padlock = (ToggleButton) ((ViewGroup) dlg.mStringNameLayout.getChildAt(7)).getChildAt(0);
        // Tapping a string button locks it, checking the padlock.
        button(0).performClick();
        assertTrue(padlock.isChecked());
        assertTrue(ShadowToast.getTextOfLatestToast().matches("82\\.4\\d* Hz"));
        // The analyser is told E: A shows 500 cents sharp of it, with arrows.
        waitFor(() -> background(button(0)) == R.drawable.ms && bille().mLooseIndicator > 0);
        // 1200 × log2(110 / 82.41) ≈ 500 cents.
        assertEquals(500, bille().mEcartCent, 1);
        // Unchecking the padlock frees detection, and A is found again.
        padlock.performClick();
        assertFalse(padlock.isChecked());
        waitFor(() -> background(button(1)) != R.drawable.au);

        button(0).performClick();
        waitFor(() -> background(button(0)) == R.drawable.ms);
        // Tapping the detected string again also unchecks the padlock.
        button(0).performClick();
        assertFalse(padlock.isChecked());
        waitFor(() -> background(button(1)) != R.drawable.au);
    }

    @Test
    public void diapasonPlaysTheReferenceToneUntilUncheckedOrTouched() {
        // Sets the reference tone to 415 Hz.
        prefs().edit().putString("diapasonFrequency", "415").commit();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        int[] rate = new int[1];
        // Collects every PCM byte written to any AudioTrack and the rate it was written at.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            written.write(data, 0, data.length);
            rate[0] = format.getSampleRate();
        });
        start(0, 20);
        ToggleButton diapason = (ToggleButton) dlg.findViewById(R.id.diapason_btn);
        diapason.performClick();
        // The widget shows the reference frequency while the tone plays.
        assertEquals("415 Hz", bille().mFrequency);
        // String buttons are disabled while the reference plays.
        assertFalse(button(0).isEnabled());
        // Zero crossings of the 16-bit little-endian samples: two a period.
        byte[] pcm = written.toByteArray();
        int crossings = 0;
        // pcm[i + 1] is the high byte of a sample and pcm[i - 1] of the one before it, so a change
        // of sign between them is a crossing.
        for (int i = 2; i < pcm.length; i += 2) {
            crossings += (pcm[i + 1] < 0) != (pcm[i - 1] < 0) ? 1 : 0;
        }
        // Half the crossings divided by the duration, samples over rate: one second at 415 Hz
        // gives about 830 crossings, so 415, within 1 Hz.
        assertEquals(415, crossings / 2.0 / (pcm.length / 2.0 / rate[0]), 1);
        diapason.performClick();
        assertTrue(button(0).isEnabled());
        // Unchecking stops and releases the track.
        assertNull(dlg.mToneGenerator.mTrack);

        diapason.performClick();
        assertNotNull(dlg.mToneGenerator.mTrack);
        // A touch on the ball widget also stops the tone and unchecks the button.
        bille().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(diapason.isChecked());
        assertTrue(button(0).isEnabled());
        assertNull(dlg.mToneGenerator.mTrack);
    }

    @Test
    public void tuningMenuRebuildsTheStringsAndRetargetsTheAnalyser() throws IOException {
        start(0, 20);
        Menu tunings = menu().getItem(1).getSubMenu();
        // Item 1 lists one tuning for each file in the assets' Config folder.
        assertEquals(dlg.getAssets().list("Config").length, tunings.size());
        assertEquals("Standard", tunings.getItem(0).getTitle().toString());
        assertEquals("Drop D", tunings.getItem(1).getTitle().toString());
        dlg.onOptionsItemSelected(tunings.getItem(1));
        assertEquals("D A D G B E", buttonNames());
        // 73.42 Hz is the low D of the new tuning, matched to string 0.
        play(73.42);
        waitFor(() -> background(button(0)) == R.drawable.as);
    }

    @Test
    public void buyOpensTheStorePageOrItsWebPage() {
        start(0, 20);
        MenuBuilder menu = (MenuBuilder) menu();
        // Item 0 is the buy entry.
        MenuItem buy = menu.getItem(0);
        assertEquals(dlg.getString(R.string.TrialDlgBuyBtn), buy.getTitle().toString());
        menu.performItemAction(buy, 0);
        Intent store = shadowOf(dlg).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The first try opens the store's market: link.
        assertEquals("market", store.getData().getScheme());

        // Another device brand is sent to another store's host.
        ShadowBuild.setBrand("BlackBerry");
        menu.performItemAction(buy, 0);
        assertEquals("appworld.blackberry.com", shadowOf(dlg).getNextStartedActivity().getData().getHost());
        // Reset so later calls take the market path again.
        ShadowBuild.setBrand("generic");

        // No app takes the market link, a browser takes the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        ShadowPackageManager packages = shadowOf(dlg.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, web);
        menu.performItemAction(buy, 0);
        assertEquals("http", shadowOf(dlg).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void samplesFileReplacesTheMicrophone() throws IOException {
        File samples = new File(RuntimeEnvironment.getApplication().getCacheDir(), "samples.txt");
        // Twenty lines of 512 values each, continuing one 110 Hz sine at 11025 Hz from line to
        // line.
        StringBuilder lines = new StringBuilder();
        for (int line = 0; line < 20; line++) {
            for (int i = 0; i < 512; i++) {
                lines.append(0.4 * Math.sin(2 * Math.PI * A * (line * 512 + i) / 11025)).append(';');
            }
            lines.append('\n');
        }
        // Too short: skipped.
        lines.append("0.1;0.2\n");
        // The file is written in a single-byte charset.
        Files.write(samples.toPath(), lines.toString().getBytes(StandardCharsets.ISO_8859_1));
        prefs().edit().putString("samplesFile", samples.getPath()).commit();
        start(0, 20);
        // The short last line is left out of the count.
        assertEquals("Readed 20 samples.", ShadowToast.getTextOfLatestToast());
        waitFor(() -> background(button(1)) == R.drawable.as);
        // No AudioRecord is created when a samples file is set.
        assertNull(mic.record);
    }

    @Test
    public void ballsSettingChangesHowManyPacketsFillTheMiddleBucket() {
        // Four balls for the A string instead of the default 16.
        prefs().edit().putString("billesLa", "4").commit();
        // Speed 2 slows the packets so the count below stays meaningful.
        start(0, 2);
        int silentPackets = play(A);
        waitFor(() -> bille().mBucketValue[5] == 1);
        // Fewer than the 16 packets the default needs.
        assertTrue(mic.packets - silentPackets < 16);
    }
}
