/*
 * Drives MainActivity under Robolectric against a local speech server on port 3001. On launch the
 * start button stays disabled until the engine session opens. Storage and microphone permissions
 * gate launching and recording, and clicks start and stop the shared AudioRecorder. Pausing or
 * destroying the activity stops it, and the menu opens AboutActivity. The tests use waitFor so
 * that background work can post back to the main looper, and the recorder is released after each
 * test so its state does not carry over.
 */
package com.studio.loki.speechrecognition.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.freeneb.fnasrOnline.R;
import com.studio.loki.speechrecognition.business.about.AboutActivity;
import com.studio.loki.speechrecognition.component.audio.AudioRecorder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.BindException;
import java.util.function.BooleanSupplier;

import speechserver.SpeechServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Shared by all tests. It stays null when the port is already taken; in that case whatever
	 * listens there answers the app, and nothing is closed afterwards.
	 */
	private static SpeechServer server;
	/**
	 * This is the same singleton the activity uses, so its status reflects what the activity did.
	 */
	private final AudioRecorder recorder = AudioRecorder.getInstance();

	@BeforeClass
	public static void startEngine() throws Exception {
		try {
			server = new SpeechServer(3001);
			new Thread(server).start();
		} catch (BindException e) {
			// a stand-in started by hand serves the app
		}
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@After
	public void releaseRecorder() {
		// Stops and frees the recorder even if a test left it running, so the next test starts
		// from STATUS_NO_READY with a fresh AudioRecord.
		recorder.release();
	}

	private static void waitFor(BooleanSupplier condition) {
		// Polls the condition and fails once 10000 ms of SystemClock.uptimeMillis have passed.
		// Each round sleeps 10 ms so background threads can make progress, then idles the main
		// looper to run whatever they posted.
		for (long end = SystemClock.uptimeMillis() + 10000; !condition.getAsBoolean(); ) {
			assertTrue("timed out", SystemClock.uptimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/**
	 * Grants storage first so that setup() does not stop at a permission request. It then waits
	 * for the start button, which is enabled only after the engine session opens.
	 */
	private static ActivityController<MainActivity> launchReady() {
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		View button = controller.get().findViewById(R.id.ll_click_start);
		waitFor(button::isEnabled);
		return controller;
	}

	@Test
	public void launchOpensTheEngineSessionThenEnablesTheStartButton() {
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Only create() is called, so the first checks see the state before the background session
		// work reports back: the button is disabled and the spinner is shown.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		View button = activity.findViewById(R.id.ll_click_start);
		View loading = activity.findViewById(R.id.av_loading);
		assertFalse(button.isEnabled());
		assertEquals(View.VISIBLE, loading.getVisibility());
		waitFor(button::isEnabled);
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_loading).getVisibility());

		// no engine answers there: the start button stays disabled
		String host = System.setProperty("speech.host", "127.0.0.2");
		try {
			MainActivity offline = Robolectric.buildActivity(MainActivity.class).create().get();
			waitFor(() -> offline.findViewById(R.id.av_loading).getVisibility() == View.GONE);
			assertFalse(offline.findViewById(R.id.ll_click_start).isEnabled());
		} finally {
			System.setProperty("speech.host", host);
		}
	}

	@Test
	public void storagePermissionIsAskedForThenDenialFinishesAndGrantStartsTheEngine() {
		// No permission is granted here, so setup() ends with a request for
		// WRITE_EXTERNAL_STORAGE, and the replies below reuse its request code.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		View button = activity.findViewById(R.id.ll_click_start);

		// A grant starts the engine work asynchronously, so the button is still disabled right
		// afterwards and only becomes enabled later.
		activity.onRequestPermissionsResult(requestCode, storage, new int[] {PackageManager.PERMISSION_GRANTED});
		assertFalse(button.isEnabled());
		waitFor(button::isEnabled);
		assertFalse(activity.isFinishing());

		// A denial, even after an earlier grant, finishes the activity.
		activity.onRequestPermissionsResult(requestCode, storage, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(activity.isFinishing());
	}

	@Test
	public void clicksRecordToTheEngineAndStop() {
		// constant 16-bit samples of 1000, as the microphone would give them
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = offset; i + 1 < offset + size; i += 2) {
					data[i] = (byte) 0xe8;
					data[i + 1] = 0x03;
				}
				SystemClock.sleep(20);
				return size;
			}
		});
		MainActivity activity = launchReady().get();
		View button = activity.findViewById(R.id.ll_click_start);
		TextView buttonText = activity.findViewById(R.id.tv_click_start);
		TextView content = activity.findViewById(R.id.tv_content);
		View wave = activity.findViewById(R.id.v_wave);

		// Without RECORD_AUDIO the first click only requests that permission and leaves the
		// recorder unstarted.
		button.performClick();
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(AudioRecorder.RecorderState.STATUS_NO_READY, recorder.getStatus());

		grant(Manifest.permission.RECORD_AUDIO);
		button.performClick();
		assertEquals(AudioRecorder.RecorderState.STATUS_START, recorder.getStatus());
		assertEquals(View.VISIBLE, wave.getVisibility());
		assertEquals("クリックして終了", buttonText.getText().toString());
		// The frame count and duration depend on timing, so the pattern accepts any count from 2
		// to 9.
		waitFor(() -> content.getText().toString().matches("[2-9] frames, .* s, RMS 1000.0"));

		// A second click stops recording, hides the wave and restores the start label.
		button.performClick();
		assertEquals(AudioRecorder.RecorderState.STATUS_NO_READY, recorder.getStatus());
		assertEquals(View.GONE, wave.getVisibility());
		assertEquals("クリックして開始", buttonText.getText().toString());
	}

	@Test
	public void pauseStopsRecording() {
		grant(Manifest.permission.RECORD_AUDIO);
		ActivityController<MainActivity> controller = launchReady();
		controller.get().findViewById(R.id.ll_click_start).performClick();
		// Pausing mid-recording must stop the recorder and reset the wave and label, just as a
		// stop click does.
		controller.pause();
		assertEquals(AudioRecorder.RecorderState.STATUS_NO_READY, recorder.getStatus());
		assertEquals(View.GONE, controller.get().findViewById(R.id.v_wave).getVisibility());
		assertEquals("クリックして開始", ((TextView) controller.get().findViewById(R.id.tv_click_start)).getText().toString());
	}

	@Test
	public void destroyReleasesTheRecorderWhileRecording() {
		grant(Manifest.permission.RECORD_AUDIO);
		ActivityController<MainActivity> controller = launchReady();
		View wave = controller.get().findViewById(R.id.v_wave);
		controller.get().findViewById(R.id.ll_click_start).performClick();
		// Destroying the activity releases the recorder, and the restart below shows the singleton
		// can build a new AudioRecord afterwards. The listener is cleared first so the destroyed
		// activity receives no audio, and the @After method stops this recording.
		controller.destroy();
		assertEquals(AudioRecorder.RecorderState.STATUS_NO_READY, recorder.getStatus());
		assertEquals(View.GONE, wave.getVisibility());
		recorder.setAudioDataListener(null);
		recorder.start("pcm_recorder");
		assertEquals(AudioRecorder.RecorderState.STATUS_START, recorder.getStatus());
	}

	@Test
	public void menuItemOpensAbout() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
		// The intent that the activity started is fed to a new AboutActivity, whose logo must show
		// the app name.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(activity.getString(R.string.app_name), ((TextView) about.findViewById(R.id.tv_logo)).getText().toString());
	}
}
