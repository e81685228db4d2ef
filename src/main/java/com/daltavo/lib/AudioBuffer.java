package com.daltavo.lib;

/**
 * Fixed-capacity ring buffer of 16-bit samples: producers append blocks of any length and the
 * consumer takes blocks of exactly mSzSamples.
 */
public class AudioBuffer {
	 
	private short[] mData;
	private int mQueueSize;
	private int mFP = 0;
	private int mRP = 0;
	private int mSzQueue = 0;
	private int mSzSamples = 0;
	private short[] mCurrentSamples;
	private int mNbPacketDrop = 0;
	private int mNbAdded = 0;
	private final GuitarTunerDlg mUiDlg;

	// full queue is nb_samples*sz_samples.
	public AudioBuffer(int nb_samples, int sz_samples, GuitarTunerDlg ui) {
		mUiDlg  = ui;
		mSzSamples = sz_samples;
		mQueueSize = nb_samples * sz_samples;
		mData = new short[mQueueSize];
		mCurrentSamples = new short[mSzSamples];
	}

	public synchronized boolean emptyBuffer(){
		return mSzQueue == 0;
	}
	public synchronized boolean bufferIsFull(){
		return mSzQueue == mQueueSize;
	}
	public synchronized int getNumberPacketDrop(){
		return mNbPacketDrop;
	}
	
	/**
	 * lenAudio must not exceed the capacity, otherwise the wrap split below gives negative
	 * lengths.
	 */
	public synchronized void addToBuffer(short[] audioData, final int lenAudio) {
		mNbAdded++;
		// On overflow the count is lowered before the write so that it stays within capacity. The
		// write still goes ahead and overwrites older samples, which the read pointer skips.
		if (mSzQueue + lenAudio  > mQueueSize) {
			mSzQueue -= lenAudio;
			mRP = (mRP + lenAudio) % mQueueSize;
			System.out.println("Processing too slow, audio buffer full");
			mNbPacketDrop++; 
			if (mUiDlg != null ) {
				if ( mNbAdded > 50) { // warn the user only after the first 50 packets
					mUiDlg.showToast("Tuner too slow, dropping packet"+String.valueOf(mNbPacketDrop));
				}
			}
		}
		int next_fp = (mFP+lenAudio) % mQueueSize;
		// With the strict "<", a write that ends exactly at the array end takes the split path:
		// next_fp is 0 and the second copy is empty.
		if (mFP + lenAudio < mQueueSize) {
			System.arraycopy(audioData, 0, mData, mFP, lenAudio);
		} else { // need to copy in two v.
			// Example: capacity 1024, mFP 900, lenAudio 256 gives next_fp 132. Then 124 samples go
			// to 900..1023 and 132 go to 0..131.
			final int lenv1 = (lenAudio-next_fp);
			System.arraycopy(audioData, 0, mData, mFP, lenv1);
			System.arraycopy(audioData, lenv1, mData, 0, next_fp);
		}
		mSzQueue += lenAudio;
		mFP = next_fp;
	}

	/**
	 * Returns the same internal array on every call, so its contents are overwritten by the next
	 * call. Callers should check isSampleReady first.
	 */
	synchronized short[] getNextSamples() {
		int next_rp = (mRP + mSzSamples) % mQueueSize;
		if (mRP + mSzSamples < mQueueSize) {
			System.arraycopy(mData, mRP, mCurrentSamples, 0, mSzSamples);   
		} else { // 2 copy to perform
			final int lenv1 = (mSzSamples-next_rp);
			System.arraycopy(mData, mRP, mCurrentSamples, 0, lenv1);
			System.arraycopy(mData, 0, mCurrentSamples, lenv1, next_rp);
		}
		mSzQueue -= mSzSamples;
		mRP = next_rp;  
		return mCurrentSamples;
	}

	synchronized boolean isSampleReady() {
		return (mSzQueue >= mSzSamples);
	}
}
