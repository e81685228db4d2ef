/*
 * Adapts a platform recorder into a source of fixed-size 16-bit mono sample blocks. startRecording
 * builds and starts the recorder, with optional retries; getNextSamples fills one reused array per
 * call; stopRecording stops and frees the recorder. A one-permit semaphore keeps the recorder from
 * being freed in the middle of a read, while reads never wait for that permit.
 */
package com.daltavo.lib;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import java.util.concurrent.Semaphore;

public class AudioRecordWrapper implements AudioInput{
	Semaphore mAudioRecorderAccess = null;
	AudioRecord mAudioRecorder = null;
	GuitarTunerDlg mUi = null;
	//random read from audio buffer stuff
	short[] mTempBuf;
	int mNbSamples = 0;
	int mFreqEch = 0;
	int mBufSz = 0;

	public AudioRecordWrapper(GuitarTunerDlg ui, int freqEch, int nbSamples) {

		mAudioRecorderAccess = new Semaphore(1);
		mNbSamples = nbSamples;
		mFreqEch = freqEch;
		mBufSz = AudioRecord.getMinBufferSize(mFreqEch,
				AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT);
		// The minimum size is in bytes and each sample takes two, so this guarantees room for one
		// full block; e.g. 1024 samples need at least 2048 bytes.
		if(mBufSz < mNbSamples*2) {
			mBufSz = mNbSamples*2;
		}
		// Callers receive this same array on every call, so its contents change with the next
		// read.
		mTempBuf = new short[mNbSamples];
		mUi = ui;

	}

	@Override
	public short[] getNextSamples() {
		if (mAudioRecorder == null) { // audio recorder access must be protected
			return mTempBuf;
		}else{
			// Non-blocking: if stopRecording holds the permit, the previous block is returned
			// unchanged instead of waiting.
			boolean notcontention = mAudioRecorderAccess.tryAcquire();
			if (notcontention) {
				// stopRecording may have released the recorder since the check above.
				if (mAudioRecorder != null)
					readFully(mTempBuf, 0, mNbSamples);
				mAudioRecorderAccess.release();
			}
		}
		return mTempBuf;
	}

	/* Keeps reading from the recorder until the requested number of
	 * samples has been filled, or until a read returns an error code.
	 * */
	private void readFully(short[] buffer, int offsetInShorts, int sizeInShorts) {
		int remainingToRead = sizeInShorts;
		// A single read may return fewer samples than asked, so the offset advances by each
		// partial count until the block is full.
		while (remainingToRead > 0) {
			int readResult = mAudioRecorder.read(buffer, offsetInShorts, remainingToRead);
			if (readResult < 0)
				break;
			remainingToRead -= readResult;
			offsetInShorts += readResult;
		}
	}

	/**
	 * try_nb is the number of retries left, so 2 allows up to three attempts; each failed attempt
	 * frees its recorder through stopRecording before the recursive retry.
	 */
	public boolean startRecording(int try_nb) {
		boolean res = false;
		final SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(mUi);
		boolean enableHardwareFilter = 
				pref.getBoolean("enableHardwareFilter",
						true);

		// The voice-recognition source is used when the preference is absent; otherwise the raw
		// microphone.
		final int audioSource = 
				enableHardwareFilter ? 
						MediaRecorder.AudioSource.VOICE_RECOGNITION  :
							MediaRecorder.AudioSource.MIC;

				mAudioRecorder = new AudioRecord(audioSource, 
						mFreqEch,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 
						mBufSz);
				int state = mAudioRecorder.getState();
				if (state == AudioRecord.STATE_INITIALIZED) {
					mAudioRecorder.startRecording();
					System.out.println("Starting Recording");
					int isRecord = mAudioRecorder.getRecordingState();
					// Starting can return yet leave the recorder not recording, so the state is
					// checked again.
					if (isRecord != AudioRecord.RECORDSTATE_RECORDING) {
						System.out.println("Recording state is: "+isRecord);
						if (try_nb > 0) {
							mUi.showToast("There's a problem with the microphone." +
									" We will attempt to access it again.");
							stopRecording();
							res = startRecording(try_nb-1);
						}else {
							mUi.showToast("Unable to start microphone. " +
									"Another application might not have released it. " +
									"Please restart your phone or close all applications.");
						}
					} else {
						res = true;
					}
				}else {
					System.out.println("State is: "+mAudioRecorder.getState());
					if (try_nb > 0) {
						stopRecording();
						res = startRecording(try_nb-1);
					}else {
						mUi.showToast("Unable to start microphone. " +
								"Another application might not have released it. " +
								"Please restart your phone.");
					}
				}

				return res;
	}
	
	@Override
	public void stopRecording() {
		try {
			// Blocks until any read in progress has given back the permit.
			mAudioRecorderAccess.acquire();
			if (mAudioRecorder != null) {
				if (mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					mAudioRecorder.stop();
				System.out.println("Stopped Recording");
				mAudioRecorder.release();
				// Cleared so that later getNextSamples calls skip reading and return the last
				// block.
				mAudioRecorder = null;
			}
			mAudioRecorderAccess.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	

	@Override
	public boolean startRecording() {
		// A single attempt with no retries.
		return startRecording(0);
	}

}
