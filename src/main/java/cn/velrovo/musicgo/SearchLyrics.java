/*
 * Searches online for lyrics by artist and song name, saves any result under the track given in
 * the intent, and hands it to the player service. Tapping search hides the buttons, locks both
 * fields and runs the lookup on a new thread. The result is posted back to the UI thread, which
 * either restores the form after a failure or reports success and finishes with RESULT_OK. The
 * service is started and bound in onPostCreate and unbound in onDestroy, and mService is null
 * until it connects.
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
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.velrovo.musicgo.util.FeiyeLyrics;
import cn.velrovo.musicgo.util.MusicUtils;

public class SearchLyrics extends Activity 
		implements View.OnClickListener, ServiceConnection, Runnable {
	
	/**
	 * Intent extra keys for the track whose lyrics get saved; these values stay separate from
	 * whatever the user types as search terms.
	 */
	static final String EXTRA_IN_NAME = "name";
	static final String EXTRA_IN_ARTIST = "artist";
	
	private String mOriginalName;
	private String mOriginalArtist;
	private View mLoadingPanel;
	private View mButtonBar;
	private EditText mArtistText;
	private EditText mNameText;
	/**
	 * Set in onDestroy so the runnables posted by the worker thread skip all view and result work
	 * once the activity is destroyed.
	 */
	private boolean mDestroyed;
	
	private IMediaPlayerService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_lyrics);
		
		init();
		initViews();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		MediaPlayerService.startService(this);
		bindService(new Intent(this, MediaPlayerService.class),
				this, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		mDestroyed = true;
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
		Intent intent = getIntent();
		mOriginalArtist = intent.getStringExtra(EXTRA_IN_ARTIST);
		mOriginalName = intent.getStringExtra(EXTRA_IN_NAME);
	}

	private void initViews() {
		mArtistText = (EditText) findViewById(R.id.et_artist);
		mNameText = (EditText) findViewById(R.id.et_name);
		mButtonBar = findViewById(R.id.button_bar);
		mLoadingPanel = findViewById(R.id.progress_panel);
		mLoadingPanel.setVisibility(View.GONE);
		Button searchButton = (Button) findViewById(R.id.btn_search);
		searchButton.setOnClickListener(this);
		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_search:
				mLoadingPanel.setVisibility(View.VISIBLE);
				mButtonBar.setVisibility(View.GONE);
				mArtistText.setEnabled(false);
				mNameText.setEnabled(false);
				// The thread runs this activity's run(); the disabled fields keep the typed terms
				// from changing while the worker reads them.
				new Thread(this).start();
		}
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// The search terms are the trimmed field texts, read on the worker thread, not the
		// original artist and name.
		String lyrics = FeiyeLyrics.searchLyrics(
				mArtistText.getText().toString().trim(),
				mNameText.getText().toString().trim());
		if (TextUtils.isEmpty(lyrics)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On failure the form is restored, so the user can edit the terms and search
					// again.
					if (!mDestroyed) {
						Toast.makeText(SearchLyrics.this,
								R.string.toast_failed_to_search_lyrics,
								Toast.LENGTH_SHORT).show();
						mLoadingPanel.setVisibility(View.GONE);
						mButtonBar.setVisibility(View.VISIBLE);
						mArtistText.setEnabled(true);
						mNameText.setEnabled(true);
					}
				}
			});
		} else {
			// The lyrics are saved under the artist and name from the intent, so editing the
			// search terms does not change which track receives them.
			Track track = new Track();
			track.artist = mOriginalArtist;
			track.name = mOriginalName;
			// Saving and passing the lyrics to the service happen on the worker thread, before the
			// UI callback is posted. Before the service is bound, only the saved file holds them.
			MusicUtils.saveLyrics(this, lyrics, track);
			try {
				if (mService != null) {
					mService.setCurrentLyric(lyrics);
				}
			} catch (RemoteException e) {
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mDestroyed) {
						Toast.makeText(SearchLyrics.this,
								R.string.toast_lyrices_searched,
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					}
				}
			});
		}
	}

}
