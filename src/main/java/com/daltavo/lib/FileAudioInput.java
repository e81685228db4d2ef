package com.daltavo.lib;

import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class FileAudioInput implements AudioInput {

    private GuitarTunerDlg mUi;
    private int mIndex = 0;
    Vector<short[]> mData = new Vector<>();

    public FileAudioInput(GuitarTunerDlg dlg, String fichierEntree){

        mUi = dlg;

        // The file is read as ISO-8859-1 text through a 512-character buffer, closed on any exit.
        try (FileInputStream fstream = new FileInputStream(fichierEntree);
             BufferedReader br = new BufferedReader(new InputStreamReader(fstream,"8859_1"),512)) {
            String strLine;

            strLine = br.readLine();
            while (strLine != null)   {
                // Each line holds semicolon-separated samples in [-1, 1]
                String[] strSamples = strLine.split(";");
                short[] dat = new short[512];
                // Lines with fewer than 512 fields are skipped, and fields after the 512th are
                // ignored. Each kept line becomes one packet.
                if (strSamples.length >= 512){

                    for (int i=0;i<512;i++){
                        // A sample value is scaled by 32768, so 0.5 becomes 16384; 1 is held at 32767.
                        dat[i] = (short)Math.min(32767.0, 32768.0*Double.parseDouble(strSamples[i]));
                    }
                    mData.add(dat);
                }
                strLine = br.readLine();
            }

            // Any error is caught below. Packets read before the error stay in mData.
            Toast.makeText(mUi,"Readed "+mData.size()+" samples.",Toast.LENGTH_SHORT).show();
        }catch (Exception e){//Catch exception if any
            System.out.println(e.toString());
            Toast.makeText(mUi,e.toString(),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public short[] getNextSamples(){
        // If no packet was read, mData is empty and get(0) throws.
        short[] retour = mData.get(mIndex);

        mIndex++;
        // Wraps to the first packet so the file replays endlessly.
        if (mIndex==mData.size()){
            mIndex=0;
        }
        try{
            // The 25 ms pause paces playback instead of returning packets as fast as they are
            // asked for.
            Thread.sleep(25);
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
        return retour;
    }

    @Override
    public boolean startRecording() {
        // With no packet read there is nothing to replay.
        return !mData.isEmpty();
    }

    @Override
    public void stopRecording() {

    }
}
