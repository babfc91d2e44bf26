/*
 * Main screen for live speech recognition. Once storage permission is granted, a background thread
 * opens the socket engine, and the start button is enabled only if a session id came back. The
 * button toggles the recorder: each recorded chunk is sent to the engine with a rising frame
 * number, the current result is fetched, and the text view is updated on the UI thread. onPause
 * stops recording, and onDestroy releases the recorder and ends the engine session off the UI
 * thread.
 */
package com.studio.loki.speechrecognition.business;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freeneb.fnasrOnline.R;
import com.dalvario.net.SpeechSocketClient;
import com.studio.loki.speechrecognition.ResourceIds;
import com.studio.loki.speechrecognition.business.about.AboutActivity;
import com.studio.loki.speechrecognition.common.widget.VoiceInputWave;
import com.studio.loki.speechrecognition.component.audio.AudioDataListener;
import com.studio.loki.speechrecognition.component.audio.AudioRecorder;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;

public final class MainActivity extends AppCompatActivity
{

	private final String TAG             = "MainActivity";
	private AudioRecorder recorder;
	private final int REQUEST_WRITE_STORAGE = 10001;
	private final int REQUEST_RECORD_AUDIO = 10002;
	private SpeechSocketClient engine;
	/**
	 * Reset to 1 at each recording start and incremented once per chunk sent.
	 */
	private int frameIndex=1;
	/**
	 * Written in the audio callback and read by runnables posted to the UI thread.
	 */
	private String resultText;

	/**
	 * Created on first use by findView.
	 */
	private HashMap<Integer, View> viewCache;
	public MainActivity() {
		super();
		this.recorder = AudioRecorder.getInstance();
	}


	/**
	 * On M and later, if the permission is missing it is requested and false is returned, so that
	 * click does nothing. The user must click again after granting, because the audio permission
	 * result starts nothing.
	 */
	private final boolean checkRecordPermission(){
		boolean res = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(isGranted("android.permission.RECORD_AUDIO") == false) {
				requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, REQUEST_RECORD_AUDIO);
				res=false;
			}
		}
		return res;
	}
	private final void setupStartButton() {
		this.findView(ResourceIds.ViewIds.ll_click_start).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				// 开始录音
				if(checkRecordPermission()){
					// The recorder's status decides the toggle: not ready means start a session;
					// any other status means stop.
					if(recorder.getStatus() == AudioRecorder.RecorderState.STATUS_NO_READY){
						frameIndex=1;
						recorder.start("pcm_recorder");
						recorder.setAudioDataListener(new AudioDataListener() {
							@Override
							public void onAudioData(byte[] data, int samples, int size) {
								// Both calls block on the server's reply, so the next chunk is
								// handled only after the previous text has been fetched.
								int ret=engine.sendAudio(data, size, frameIndex++);
								resultText=engine.getResult();
								Log.e(TAG, "--decoderResult:"+ret+" result:"+resultText);

								// Views may only be touched on the UI thread, so the new text is
								// posted there.
								MainActivity.this.runOnUiThread(new Runnable()
								{
									@Override
									public void run(){
										TextView tv_content=(TextView)MainActivity.this.findView(ResourceIds.ViewIds.tv_content);
										tv_content.setText(resultText);
									}
								});
							}
						});
						VoiceInputWave wave = (VoiceInputWave)MainActivity.this.findView(ResourceIds.ViewIds.v_wave);
						wave.setVisibility(View.VISIBLE);
						// 设置按钮文字
						TextView startText = (TextView)MainActivity.this.findView(ResourceIds.ViewIds.tv_click_start);
						startText.setText("クリックして終了");
						// 启动录音波显示
						wave.start();
					}else{
						recorder.stop();

						// 停止录音波显示
						((VoiceInputWave)MainActivity.this.findView(ResourceIds.ViewIds.v_wave)).stop();

						MainActivity.this.findView(ResourceIds.ViewIds.v_wave).setVisibility(View.GONE);
						// 设置按钮文字
						TextView startText = (TextView)MainActivity.this.findView(ResourceIds.ViewIds.tv_click_start);
						startText.setText("クリックして開始");
					}
				}

			}
		});
	}

	/**
	 * initInBackground is called only from UI-thread callbacks, so the enable posted by the worker
	 * cannot run until this method returns. As a result, the disable at the end always takes
	 * effect first.
	 */
	private final void initInBackground() {
		// 启动引擎
		((AVLoadingIndicatorView)this.findView(ResourceIds.ViewIds.av_loading)).show();
		new Thread(new Runnable() {
			public final void run() {
				// The socket connect and handshake block, which is why they run on this worker
				// thread.
				final boolean ready = MainActivity.this.initEngine();
				//引擎初始化完成后，回到UI线程。使界面可用
				MainActivity.this.runOnUiThread(new Runnable() {
					public final void run() {
						// 停止加载动画,隐藏动画
						((AVLoadingIndicatorView)MainActivity.this.findView(ResourceIds.ViewIds.av_loading)).hide();
						MainActivity.this.findView(ResourceIds.ViewIds.tv_loading).setVisibility(View.GONE);
						// 引擎连上才启动按钮
						if (ready) {
							MainActivity.this.enableStartButton();
						}
						//显示数据内容
						TextView contentText = (TextView)MainActivity.this.findView(ResourceIds.ViewIds.tv_content);
						contentText.setText(resultText);
					}
				});
			}
		}).start();
		this.disableStartButton();
	}

	private final void enableStartButton() {
		LinearLayout layout = (LinearLayout)this.findView(ResourceIds.ViewIds.ll_click_start);
		layout.setEnabled(true);
		layout.setBackgroundResource(R.drawable.selector_border_btn);
		((TextView)this.findView(ResourceIds.ViewIds.tv_click_start)).setTextColor(Color.parseColor("#000000"));
	}

	private final void disableStartButton() {
		LinearLayout layout = (LinearLayout)this.findView(ResourceIds.ViewIds.ll_click_start);
		layout.setEnabled(false);
		layout.setBackgroundResource(R.drawable.shape_border_btn_d);
		((TextView)this.findView(ResourceIds.ViewIds.tv_click_start)).setTextColor(Color.parseColor("#4D000000"));
	}

	/**
	 * Below M, the compat helper is used instead of the activity method.
	 */
	private final boolean isGranted(String permission) {
		int grantResult;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			grantResult = checkSelfPermission(permission);
		}
		else
		{
			grantResult = ContextCompat.checkSelfPermission(this, permission);
		}

		return grantResult == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The engine starts only once storage permission is held. If it is missing, it is requested
	 * here, and onRequestPermissionsResult either starts the engine or closes the screen.
	 */
	private final void requestStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(isGranted("android.permission.WRITE_EXTERNAL_STORAGE") ==false){
				requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_WRITE_STORAGE);
			}else{
				initInBackground();
			}
		}else{
			initInBackground();
		}

	}

	private final boolean initEngine() {
		// The host comes from the speech.host system property when it is set.
		engine = new SpeechSocketClient(System.getProperty("speech.host", "203.0.113.10"));
		Log.e(TAG, "------engine:"+engine.getSessionId());
		return engine.getSessionId() != -1L;
	}

	// Looks up a view once and caches it by id
	public View findView(int id){
		if (viewCache == null) {
			viewCache = new HashMap<>();
		}
		View view = viewCache.get(id);
		// A null lookup is stored as null, so a missing id is looked up again on every call.
		if (view == null) {
			view = findViewById(id);
			viewCache.put(id, view);
		}
		return view;
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findView call, because requestStoragePermission may
		// touch views right away.
		this.setContentView(R.layout.activity_main);
		this.requestStoragePermission();
		this.setupStartButton();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	protected void onDestroy() {
		super.onDestroy();
		// 录音界面动画关掉
		VoiceInputWave wave = (VoiceInputWave)this.findView(ResourceIds.ViewIds.v_wave);
		if(wave.getVisibility() == View.VISIBLE){
			// 停止录音波显示
			wave.stop();
			wave.setVisibility(View.GONE);
		}

		// 录音器释放
		this.recorder.release();

		// 引擎结束
		if(engine != null){
			// endSession does network I/O and closes the socket, so it runs on its own thread
			// after the activity is gone.
			new Thread(new Runnable() {
				public final void run() {
					engine.endSession();
				}
			}).start();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null)
		{
			switch (item.getItemId())
			{
				// Opens the about screen; any other item falls through to the default handling.
				case R.id.action_settings:
					Intent intent = new Intent();
					intent.setClass(this, AboutActivity.class);
					this.startActivity(intent);
					return true;

				default:
			}
		}

		return super.onOptionsItemSelected(item);
	}

	protected void onPause() {
		super.onPause();
		// Only an active recording is stopped, and the wave and button text are reset to match the
		// idle state.
		if (this.recorder.getStatus() == AudioRecorder.RecorderState.STATUS_START) {
			this.recorder.stop();

			((VoiceInputWave)this.findView(ResourceIds.ViewIds.v_wave)).stop();
			this.findView(ResourceIds.ViewIds.v_wave).setVisibility(View.GONE);
			TextView startText = (TextView)this.findView(ResourceIds.ViewIds.tv_click_start);
			startText.setText("クリックして開始");
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as on a cancelled request, is ignored.
		if(grantResults.length == 0) return;
		if(requestCode == REQUEST_WRITE_STORAGE){
			// Without storage permission the activity closes; with it, engine startup begins.
			if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
				this.finish();
			}else{
				this.initInBackground();
			}
		}else if(requestCode == REQUEST_RECORD_AUDIO){
			if(grantResults[0] != PackageManager.PERMISSION_GRANTED){

			}
		}
	}
}
