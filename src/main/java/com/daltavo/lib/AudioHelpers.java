/*
 * Tests whether a sample rate is usable for 16-bit PCM capture; an error code from the
 * minimum-buffer-size query means it is not.
 */
package com.daltavo.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class AudioHelpers {
	
	static boolean isSupported(int freq) {
		int bufSize = AudioRecord.getMinBufferSize(freq, 
				AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT);
		return !(bufSize == AudioRecord.ERROR_BAD_VALUE || bufSize == AudioRecord.ERROR);
	}

}
