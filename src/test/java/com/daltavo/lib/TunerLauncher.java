/*
 * Sets up the tuner activity after creating a Microphone for the requested tone, drains the main
 * looper for four seconds of wall-clock time, then reads the result straight from fields of the
 * analyser, widget and button manager. It prints them and draws the window into a PNG.
 */
package com.daltavo.lib;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Starts the tuner screen with Robolectric as its host and plays a tone of -Dtone Hz (default
 * 110) into its microphone in real time, then prints what the screen shows and saves it as
 * target/tuner.png. Run: mvn -q test -Dtest=TunerLauncher -Dtone=82
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TunerLauncher {
    @Test
    public void run() throws Exception {
        double tone = Double.parseDouble(System.getProperty("tone", "110"));
        new Microphone(tone, 1);
        ActivityController<GuitarTunerDlg> controller =
                Robolectric.buildActivity(GuitarTunerDlg.class).setup();
        GuitarTunerDlg dlg = controller.get();
        // Sleeping lets real time pass for other threads; idle() then runs the main-thread work
        // queued in the meantime, about 400 passes in 4000 ms.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BilleWidget bille = (BilleWidget) dlg.findViewById(R.id.billeWidget1);
        // A negative index means no string was found, and it is printed as none.
        int string = dlg.mFrequencyAnalyser.mCorde;
        StringBuilder buckets = new StringBuilder();
        for (float level : bille.mBucketValue) {
            buckets.append(String.format(Locale.ROOT, " %.2f", level));
        }
        System.out.printf(Locale.ROOT, "Tone:    %.2f Hz%nString:  %s%nCents:   %+.1f%n"
                        + "Buckets:%s%nArrow:   %d%nTuned:   %s%n", tone,
                string < 0 ? "none" : dlg.mCurrentTunerConfiguration.mNote.get(string).mName
                        + " (string " + string + ")",
                bille.mEcartCent, buckets, bille.mLooseIndicator,
                dlg.mDisplayManager.mButtonStateMgr.mIsTuned ? "yes" : "no");

        View screen = dlg.getWindow().getDecorView();
        // The size comes from the layout done by setup; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream cannot be opened if the
        // target folder does not exist.
        try (OutputStream png = new FileOutputStream("target/tuner.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen:  target/tuner.png");
        controller.pause();
    }
}
