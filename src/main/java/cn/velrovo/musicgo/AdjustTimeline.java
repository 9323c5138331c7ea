/*
 * Lets the user shift a lyrics file's timing by a number of seconds, then rewrites the file's
 * offset tag and sends the new text to the player service. The file path comes from an intent
 * extra. The seconds come from an EditText and the direction from a RadioGroup, and both refresh a
 * hint line. The service is started and bound in onPostCreate and unbound in onDestroy. mService
 * stays null until the binding connects, so the file write never depends on it.
 */
package cn.velrovo.musicgo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.velrovo.musicgo.util.Lyric;
import cn.velrovo.musicgo.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

public class AdjustTimeline extends Activity implements View.OnClickListener,
		TextWatcher, RadioGroup.OnCheckedChangeListener, ServiceConnection {
	
	/**
	 * Intent extra key for the path of the lyrics file to rewrite; onClick passes it straight to
	 * File, so the caller must set it.
	 */
	static final String EXTRA_IN_LYRICS_FILE_PATH = "path";
	
	private String mFilePath;
	private EditText mSecondText;
	private TextView mHintText;
	/**
	 * Sets the sign of the shift and picks the hint text: when false, the entered seconds are
	 * negated before being added to the offset.
	 */
	private boolean mAdjustFast;
	
	private IMediaPlayerService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_adjust_timeline);
		init();
		initViews();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		MediaPlayerService.startService(this);
		bindService (new Intent(this, MediaPlayerService.class), 
				this, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMediaPlayerService.Stub.asInterface(service);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	private void init() {
		mFilePath = getIntent().getStringExtra(EXTRA_IN_LYRICS_FILE_PATH);
	}
	
	private void initViews() {
		Button okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		mSecondText = (EditText) findViewById(R.id.et_second);
		mSecondText.addTextChangedListener(this);
		mHintText = (TextView) findViewById(R.id.tv_hint);
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_feel);
		radioGroup.setOnCheckedChangeListener(this);
		
		updateHint();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_ok:
				File file = new File(mFilePath);
				byte[] lyricsData = Utilities.dataOfFile(file);
				String lyrics = Utilities.getUTF8String(lyricsData);
				if (TextUtils.isEmpty(lyrics)) {
					Toast.makeText(this, R.string.toast_failed_to_load_lyrics,
							Toast.LENGTH_SHORT).show();
				} else {
					// Seconds become milliseconds truncated to an int: "1.5" gives 1500, and with
					// mAdjustFast false it becomes -1500.
					int time = (int) (Utilities.getFloat(mSecondText.getText()
							.toString().trim()) * 1000);
					if (!mAdjustFast) {
						time = -time;
					}
					Lyric lyricParser = new Lyric(lyricsData, "utf-8");
					int oldOffset = lyricParser.getOffset();
					// The shift is relative to the existing offset tag: an old offset of 200 plus
					// -1500 gives -1300.
					time += oldOffset;
					StringBuilder buf = new StringBuilder();
					// The new tag goes first, and the loop below drops every line that contains
					// "[offset:" anywhere, so the result holds exactly one offset tag.
					buf.append("[offset:").append(time).append("]\n");
					try {
						BufferedReader br = new BufferedReader(
								new StringReader(lyrics));
						for (String line = br.readLine(); line != null; 
								line = br.readLine()) {
							if (line.indexOf("[offset:") == -1) {
								buf.append(line).append('\n');
							}
						}
						lyrics = buf.toString();
						Utilities.saveFile(Utilities.getUTF8Bytes(lyrics), file, true);
						try {
							// Sends the rewritten lyrics to the player so the new timing applies
							// without reloading the file. Before the service is bound, only the
							// file holds them.
							if (mService != null) {
								mService.setCurrentLyric(lyrics);
							}
						} catch (RemoteException e) {
						}
						Toast.makeText(this, R.string.toast_timeline_adjusted,
								Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
					} 
					// Reached whenever the lyrics were non-empty, whether or not the rewrite threw
					// IOException.
					setResult(RESULT_OK);
				}
				finish();
				break;
			case R.id.btn_cancel:
				finish();
				break;
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId) {
			case R.id.rb_fast:
				// rb_fast clears the flag and rb_slow sets it; updateHint then chooses adjust_fast
				// or adjust_slow from the flag.
				mAdjustFast = false;
				break;
			case R.id.rb_slow:
				mAdjustFast = true;
				break;
		}
		updateHint();
	}
	
	private void updateHint() {
		// An empty field shows as "0" in the formatted hint.
		String text = mSecondText.getText().toString().trim();
		mHintText.setText(
				String.format(getString(mAdjustFast? R.string.adjust_fast
						: R.string.adjust_slow),
						TextUtils.isEmpty(text)? "0" : text));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit refreshes the hint; the other two TextWatcher callbacks do nothing.
		updateHint();
	}

}
