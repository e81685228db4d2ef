/*
 * Contract for a sample source: start it, pull successive sample blocks, then stop it.
 */
package com.daltavo.lib;

public interface AudioInput {
	 short[] getNextSamples();
	 boolean startRecording();
	 void stopRecording();
}
