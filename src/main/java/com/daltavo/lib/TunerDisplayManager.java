/*
 * Takes the analyser's outputs and the user's string choices and forwards each to the right view:
 * bucket, target and cent values to the ball widget, the level to the noise bar, string changes to
 * the button manager. It shares the widget's tuned state with the buttons after each bucket
 * update.
 */
package com.daltavo.lib;

import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * Hands the analyser's results and the user's choices on to the widgets and the string buttons.
 */
public class TunerDisplayManager {
    BilleWidget mBilleWidget;
    NoiseLevelWidget mNoiseLevelWidget;
    /**
     * Created here and owned by this object; callers reach it through getButtonStateManager.
     */
    ButtonStateManager mButtonStateMgr;

    public TunerDisplayManager(BilleWidget billeWidget, NoiseLevelWidget noiseLevelWidget,
            GuitarTunerDlg dlg) {
        mBilleWidget = billeWidget;
        mNoiseLevelWidget = noiseLevelWidget;
        mButtonStateMgr = new ButtonStateManager(dlg);
    }

    /**
     * The padlock comes with the buttons, since the manager handles both.
     */
    public void setButtonList(ArrayList<ChordButton> buttonList, ToggleButton padlock) {
        mButtonStateMgr.setButtonList(buttonList, padlock);
    }

    public ButtonStateManager getButtonStateManager() {
        return mButtonStateMgr;
    }

    public int getSelectedChord() {
        return mButtonStateMgr.getSelectedChord();
    }

    /**
     * A tap from the user; setGuitarString below is the string the analyser detected, so the
     * manager can tell the two apart.
     */
    public void onChordSelection(int id) {
        mButtonStateMgr.setButtonManually(id);
    }

    public void setGuitarString(int idx) {
        mButtonStateMgr.setButtonAutomatically(idx);
    }

    /**
     * The tuned state is read only after the new bucket values are set, so the buttons follow the
     * current packet, not the previous one.
     */
    public void setBucketValue(float[] bucketValue) {
        mBilleWidget.setBucketValues(bucketValue);
        mButtonStateMgr.setTuned(mBilleWidget.isTuned());
    }

    public void setButeValue(float[] buteValue) {
        mBilleWidget.setButeState(buteValue);
    }

    public void setEcartCent(float ecartCent) {
        mBilleWidget.setEcartCent(ecartCent);
    }

    public void setNoiseLevel(float noiseLevel) {
        mNoiseLevelWidget.setNoiseLevel(noiseLevel);
    }

    /**
     * The widget is redrawn straight away, since only the text changes here.
     */
    public void enableFrequency(String frequency) {
        mBilleWidget.enableFrequency(frequency);
        mBilleWidget.invalidate();
    }

    public void disableFrequency() {
        mBilleWidget.disableFrequency();
        mBilleWidget.invalidate();
    }

    /**
     * Passes the screen's teardown to the ball widget.
     */
    public void onDestroy() {
        mBilleWidget.onDestroy();
    }
}
