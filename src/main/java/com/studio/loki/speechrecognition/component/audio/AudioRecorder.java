/*
 * Single shared recorder. start() opens the microphone the first time it is needed, then a
 * background thread reads PCM in a loop, writing it to a file and passing it to the listener for
 * as long as the volatile status stays STATUS_START. stop() clears that status and waits for the
 * thread to finish. release() also frees the AudioRecord, so the next start() builds a new one.
 * The status and listener fields are the state that the calling thread and the reader thread
 * share.
 */
package com.studio.loki.speechrecognition.component.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Records the microphone as 16 kHz mono 16-bit PCM on its own thread, writes it raw to a file on
 * external storage and hands each buffer to the listener.
 */
public final class AudioRecorder
{
	public enum RecorderState { STATUS_NO_READY, STATUS_START }

	private static final String TAG         = "AudioRecorder";
	private static final int    SAMPLE_RATE = 16000;
	private static final AudioRecorder instance = new AudioRecorder();

	private volatile RecorderState status = RecorderState.STATUS_NO_READY;
	private volatile AudioDataListener listener;
	private AudioRecord audioRecord;
	private int bufferSize;
	private Thread thread;

	private AudioRecorder() {
	}

	public static AudioRecorder getInstance() {
		return instance;
	}

	public RecorderState getStatus() {
		return status;
	}

	public void setAudioDataListener(AudioDataListener listener) {
		this.listener = listener;
	}

	public synchronized void start(String fileName) {
		// The AudioRecord is created once and reused across start/stop cycles; only release()
		// clears it.
		if (audioRecord == null) {
			bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		}
		final File file = new File(Environment.getExternalStorageDirectory(), fileName);
		final AudioRecord record = audioRecord;
		record.startRecording();
		// The status is set before the thread starts, so the loop condition holds on its first
		// check.
		status = RecorderState.STATUS_START;
		thread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[bufferSize];
				try (FileOutputStream out = new FileOutputStream(file)) {
					while (status == RecorderState.STATUS_START) {
						int read = record.read(buffer, 0, buffer.length);
						// A read of zero bytes or an error code is skipped, so nothing is written
						// or reported for it.
						if (read <= 0) {
							continue;
						}
						out.write(buffer, 0, read);
						AudioDataListener current = listener;
						if (current != null) {
							// The copy is trimmed to the bytes actually read, which lets the
							// reader reuse its buffer; a read of 1280 bytes gives 640 samples.
							current.onAudioData(Arrays.copyOf(buffer, read), read / 2, read);
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "recording to " + file + " failed", e);
				}
			}
		});
		thread.start();
	}

	public synchronized void stop() {
		if (status != RecorderState.STATUS_START) {
			return;
		}
		// The status changes first so the reader loop exits after its current read. The join means
		// the output file has been closed by the time stop() returns.
		status = RecorderState.STATUS_NO_READY;
		audioRecord.stop();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public synchronized void release() {
		stop();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
}
