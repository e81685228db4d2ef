/*
 * Drives a native pitch-detection library through the handle in mGuitarTuner and feeds its results
 * to the tuner UI. The constructor loads the library and creates the handle, initRecord picks the
 * audio source, and startRecording opens it. run, on its own thread, then loops: it takes a sample
 * packet, hands it to the native getFreq with the selected string, and reads the results back into
 * fields. mUpdateResults, posted through mHandler, pushes those fields to the dialog and display
 * manager. stopRecord ends the loop and waits for it, and release frees the handle.
 */
package com.daltavo.lib;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;

public class FreqAnalyser implements Runnable {

    /**
     * Results of the latest packet. run writes them and mUpdateResults reads them on the Handler's
     * thread.
     */
    float mAvgCorrectedFreq = 0;
    float mEcartCent;
    float mFreqPitch = 0;
    int mSignalCorde = 0;
    float mStdCorrectedFreq = 0;
    float mAvgAmplitude = 0;
    float mDelai;
    int mNumberPacketDropped = 0;
    int mNumberPacketProcessed = 0;
    int mCorde = -1;

    /**
     * Per-packet arrays from getBilleValue and getBilleAlpha, replaced on each loop pass and
     * passed to the display manager.
     */
    float[] billeVector;
    float[] buteVector;

    /**
     * Each native method except createHandle takes the handle from createHandle as its first
     * argument.
     */
    private native String[] getSymbolList(long pObj);
    private native float getGoalFrequency(long pObj,int iString);
    private native float[] getBilleValue(long pObj);
    private native float[] getBilleAlpha(long pObj);
    private native float getAverageAmplitude(long pObj);
    private native int getGuitarString(long pObj);
    private native float getAverageCorrectedFreq(long pObj);
    private native int getKMax(long pObj);
    private native float getDeviationCorrectedFreq(long pObj);
    private native float getEcartCent(long pObj);
    private native void cleanHandle(long pObj);
    private native long createHandle(int freqEch,boolean doubleSampling);
    private native float getFreq(long pObj,short[] data, int selectedString);
    private native void setSettings(long pObj,
                                    int[] pavecDelai, int[] pavecDelaiMip, int[] renardDelai,
                                    int[] silenceDelayP0,int[] silenceDelayP15,int[] billesNb,
                                    int signalMinPanier, int signalMinFleche, float hysteresePanierP0,
                                    float hysteresePanierP15, int signalPeriodeActivationMip,
                                    int signalPeriodeDesactivationMip, int limitecent, int lonvecteurfreqcorrige);


    private native void setSamplingFreq(long pObj,int freq,boolean doubleSampling);

    private native void startLogging(long pObj,String filename);

    private native void stopLogging(long pObj);

    private native void setTunerConfiguration(long pObj,float[] associatedFreq, int tonality);

    private native void setPrecision(long pObj,int precision);

    private native int getNumberSamples(long pObj);

    private GuitarTunerDlg mUiDlg;

    DecimalFormat mOneDigitFormater = new DecimalFormat("0.0");
    DecimalFormat mFourDigitFormater = new DecimalFormat("0.0000");

    private AudioInput mAudioRecord;
    TunerDisplayManager mDisplayManager = null;
    volatile boolean mRecordingStarted = false;
    volatile boolean mAnalyse;
    long mGuitarTuner;

    public String[] getSymbolList(){
        return this.getSymbolList(mGuitarTuner);
    }

    public double getGoalFrequency(int idx){
        return this.getGoalFrequency(mGuitarTuner,idx);
    }

    public void setDebugSettings(){


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mUiDlg);
        // Preferences hold seconds as strings and are sent in milliseconds, so "1.5" becomes 1500
        // and "0.05" becomes 50. The third entry is a plain integer and is not scaled. A malformed
        // value makes parseFloat or parseInt throw, and that exception leaves run.
        int[] pavecDelais = {(int) (Float.parseFloat(prefs.getString("panier0","1.5"))*1000),
                             (int) (Float.parseFloat(prefs.getString("panier15","0.05"))*1000),
                             Integer.parseInt(prefs.getString("semimanuel","4"))
        };

        int[] pavecDelaisMip = {(int) (Float.parseFloat(prefs.getString("panierMip0","1.5"))*1000),
                (int) (Float.parseFloat(prefs.getString("panierMip15","0.05"))*1000),
                0
        };

        int[] renardDelais = {(int) (Float.parseFloat(prefs.getString("fantome0","2.5"))*1000),
                (int) (Float.parseFloat(prefs.getString("fantome15","2.5"))*1000),
                Integer.parseInt(prefs.getString("nbBilleMinFleche","3")),
        };

        int[] voyantsDelaisP0 = {(int) (Float.parseFloat(prefs.getString("silencemiglap0","3"))*1000),
                              (int) (Float.parseFloat(prefs.getString("silenceresolp0","2"))*1000),
                              (int) (Float.parseFloat(prefs.getString("silencesimipp0","1"))*1000)
        };
        int[] voyantsDelaisP15 = {(int) (Float.parseFloat(prefs.getString("silencemiglap15","3"))*1000),
                (int) (Float.parseFloat(prefs.getString("silenceresolp15","2"))*1000),
                (int) (Float.parseFloat(prefs.getString("silencesimipp15","1"))*1000)
        };
        // Six counts, one per guitar string.
        int[] billes = {Integer.parseInt(prefs.getString("billesMig","16")),
                        Integer.parseInt(prefs.getString("billesLa","16")),
                        Integer.parseInt(prefs.getString("billesRe","14")),
                        Integer.parseInt(prefs.getString("billesSol","14")),
                        Integer.parseInt(prefs.getString("billesSi","12")),
                        Integer.parseInt(prefs.getString("billesMip","12"))
        };

        int minBilleToActivate = Integer.parseInt(prefs.getString("minBilleToActivate","3"));
        int minBilleToDesactivate = Integer.parseInt(prefs.getString("minBilleToDesactivate","3"));

        int signalMinPanier = Integer.parseInt(prefs.getString("nbMinBillePanier","2"));
        int signalMinFleche = Integer.parseInt(prefs.getString("nbMinBilleVoyant","2"));

        float hystRenard = Float.parseFloat(prefs.getString("clippingLevel","0.55"));
        float hystSiMIP = Float.parseFloat(prefs.getString("clippingLevelSiMip","0.55"));

        // The arguments are positional: minBilleToActivate and minBilleToDesactivate fill the
        // signalPeriodeActivationMip and signalPeriodeDesactivationMip slots.
        setSettings(mGuitarTuner,
                pavecDelais,pavecDelaisMip, renardDelais,
                voyantsDelaisP0,voyantsDelaisP15,billes,
                signalMinPanier,signalMinFleche,hystRenard,hystSiMIP,minBilleToActivate, minBilleToDesactivate,
                Integer.parseInt(prefs.getString("limiteCentCustom","2")),
                Integer.parseInt(prefs.getString("lonVecteurFreqCorrige","6")));
    }

    public void setTunerPrecision(int precision){
        setPrecision(mGuitarTuner,precision);
    }

    public void setTunerConfiguration(float[] frequencies,int tonality){
        setTunerConfiguration(mGuitarTuner,frequencies,tonality);
    }

    public FreqAnalyser(GuitarTunerDlg ui, TunerDisplayManager displayManager){
        mUiDlg = ui;
        mDisplayManager = displayManager;
        mAnalyse = false;

        // The library must be loaded before the first native call, which is createHandle just
        // below.
        System.loadLibrary("GuitarTunerLib");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mUiDlg);
        String freqEchStr = prefs.getString("freqEch","11025");
        int freqEch = Integer.valueOf(freqEchStr);
        boolean doubleSampling = prefs.getBoolean("doubleSampleSize",false);
        mGuitarTuner = this.createHandle(freqEch,doubleSampling);
    }

    public void initRecord(int freqEch){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mUiDlg);
        boolean doubleSampling = prefs.getBoolean("doubleSampleSize",false);
        this.setSamplingFreq(mGuitarTuner,freqEch,doubleSampling);

        // The native sampling rate is set first, so the packet size read here matches it. That
        // size is passed to AudioRecordWrapper, while FileAudioInput builds its own 512-sample
        // packets.
        int nbSamples = this.getNumberSamples(mGuitarTuner);
        // A developer setting names a recorded samples file to replay instead of the microphone.
        String samplesFile = prefs.getString("samplesFile","");
        mAudioRecord = samplesFile.isEmpty() ? new AudioRecordWrapper(mUiDlg,freqEch,nbSamples)
                : new FileAudioInput(mUiDlg,samplesFile);
    }

    public void stopRecord(){
        mAnalyse = false;
        // A busy-wait that ends only when run reaches its last line and clears mRecordingStarted.
        // mAnalyse is cleared again on each pass so that a run which starts late and sets it to
        // true still sees false.
        while(mRecordingStarted){
            mAnalyse = false;
            try {
                System.out.println("Waiting for execution loop to finish.");
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    public void release(){
        mAudioRecord.stopRecording();
        mRecordingStarted = false;
        this.cleanHandle(mGuitarTuner);
        // The handle is zeroed after cleanHandle, so the freed native value is not kept.
        mGuitarTuner = 0;
    }

    public void log(boolean enable){
    }

    public void startRecording(){
        // The input's result decides whether run loops at all. FileAudioInput returns false when
        // it read no packet.
        mRecordingStarted = mAudioRecord.startRecording();
    }


    /**
     * new Handler() binds to the Looper of the constructing thread, so mUpdateResults runs there
     * and not on the analysis thread.
     */
    final Handler mHandler = new Handler();
    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        // Posts can queue up, and the fields may already hold a later packet's values when this
        // runs.
        public void run() {

            String freqPitch = mFourDigitFormater.format(mFreqPitch);
            String freqMoy = mFourDigitFormater.format(mAvgCorrectedFreq)+" Hz";
            String ecartCent = mOneDigitFormater.format(mEcartCent)+" cent";
            // Deviations beyond 100 cents either way are shown as N/A instead of a number.
            if ((mEcartCent>100)||(mEcartCent<-100))
            {
                ecartCent = "N/A";
            }
            String delai = mOneDigitFormater.format(mDelai)+" ms";
            mUiDlg.setDebug(freqPitch,freqMoy,ecartCent,delai,mSignalCorde);
            mDisplayManager.setEcartCent(mEcartCent);
            mDisplayManager.setGuitarString(mCorde);
            mDisplayManager.setBucketValue(billeVector);
            mDisplayManager.setButeValue(buteVector);
            mUiDlg.setNoiseLevel(mAvgAmplitude);
        }
    };

    public void run() {
        System.out.println("Thread Start !");
        // Raises the analysis thread to display priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        mNumberPacketProcessed = 0;
        mAnalyse = true;
        int selectedString;

        // Settings are pushed to the native side on every start, so preference changes take effect
        // the next time run begins.
        setDebugSettings();
        if (mRecordingStarted){
            while (this.mAnalyse){
                // The selected string is read on every packet, so a UI change applies from the
                // next packet.
                selectedString = mDisplayManager.getSelectedChord();
                short[] data = mAudioRecord.getNextSamples();
                long debut = System.nanoTime();
                // Only this call is timed. The getters below read native state that getFreq has
                // just updated, so they must come after it.
                mFreqPitch = getFreq(mGuitarTuner,data,selectedString);
                long fin = System.nanoTime();

                mEcartCent = getEcartCent(mGuitarTuner);
                // Converts nanoseconds to milliseconds, so 2,500,000 ns gives 2.5 ms.
                mDelai = (fin-debut)/1000000.0f;
                mAvgCorrectedFreq = getAverageCorrectedFreq(mGuitarTuner);
                mSignalCorde = getKMax(mGuitarTuner);
                mStdCorrectedFreq = getDeviationCorrectedFreq(mGuitarTuner);
                mAvgAmplitude = getAverageAmplitude(mGuitarTuner);
                mCorde = getGuitarString(mGuitarTuner);
                billeVector = getBilleValue(mGuitarTuner);
                buteVector = getBilleAlpha(mGuitarTuner);

                mNumberPacketProcessed++;
                mHandler.post(mUpdateResults);
            }
        }

        // Reached when mAnalyse is cleared or recording never started. Clearing mRecordingStarted
        // here releases the wait in stopRecord.
        mAudioRecord.stopRecording();
        mRecordingStarted = false;
    }
}
