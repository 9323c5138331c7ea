/*
 * Offers raise, lower and close buttons that step the music stream volume through AudioManager,
 * one step per tap. Each step shows the system volume panel and plays a feedback sound; close only
 * finishes the activity.
 */
package cn.velrovo.musicgo;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class VolumnPicker extends Activity implements View.OnClickListener {
	
	/**
	 * Fetched in init, which onCreate calls before the buttons get their listener, and cleared in
	 * onDestroy.
	 */
	private AudioManager mAM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_volumn_picker);
		init();
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		mAM = null;
		super.onDestroy();
	}

	private void init() {
		mAM = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	private void initViews() {
		Button raiseButton = (Button) findViewById(R.id.btn_raise);
		raiseButton.setOnClickListener(this);
		Button lowerButton = (Button) findViewById(R.id.btn_lower);
		lowerButton.setOnClickListener(this);
		Button closeButton = (Button) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_raise:
				// FLAG_SHOW_UI shows the system volume panel and FLAG_PLAY_SOUND plays the
				// feedback tone; ADJUST_RAISE moves the stream up by one step.
				mAM.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				break;
			case R.id.btn_lower:
				mAM.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				break;
			case R.id.btn_close:
				finish();
				break;
		}
	}

}
