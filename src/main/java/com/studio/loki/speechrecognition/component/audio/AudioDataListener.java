package com.studio.loki.speechrecognition.component.audio;

/**
 * AudioRecorder calls this on its recording thread, with size equal to data.length.
 */
public interface AudioDataListener
{
	// data holds exactly the bytes read; samples is the count of 16-bit samples in it
	void onAudioData(byte[] data, int samples, int size);
}
