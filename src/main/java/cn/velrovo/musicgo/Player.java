package cn.velrovo.musicgo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Player screen: plays the "playlist" it is given (if any) in MediaPlayerService and shows the
 * current track and state, with play/pause, previous and next.
 */
public class Player extends Activity implements View.OnClickListener, ServiceConnection {
	
	static final String EXTRA_IN_PLAYLIST = "playlist";
	
	private IMediaPlayerService mService;
	/** The list still to open; null once opened, or when there is none. */
	private ArrayList<Track> mPlaylist;
	private TextView mNameText;
	private TextView mArtistText;
	private TextView mStateText;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			updateViews();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_player);
		
		// A re-created screen (saved state present) has opened its list already.
		if (savedInstanceState == null) {
			mPlaylist = getIntent().getParcelableArrayListExtra(EXTRA_IN_PLAYLIST);
		}
		
		mNameText = (TextView) findViewById(R.id.tv_song);
		mArtistText = (TextView) findViewById(R.id.tv_artist);
		mStateText = (TextView) findViewById(R.id.tv_message);
		findViewById(R.id.btn_toggle).setOnClickListener(this);
		findViewById(R.id.btn_prev_song).setOnClickListener(this);
		findViewById(R.id.btn_next_song).setOnClickListener(this);
		
		IntentFilter filter = new IntentFilter(MediaPlayerService.ACTION_META_CHANGED);
		filter.addAction(MediaPlayerService.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);
		
		// Started as well as bound, so the music goes on after this screen closes.
		MediaPlayerService.startService(this);
		bindService(new Intent(this, MediaPlayerService.class), this, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		unbindService(this);
		super.onDestroy();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMediaPlayerService.Stub.asInterface(service);
		if (mPlaylist != null) {
			try {
				mService.openList(mPlaylist, 0);
			} catch (RemoteException e) {
				// Ignored
			}
			mPlaylist = null;
		}
		updateViews();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	@Override
	public void onClick(View v) {
		if (mService == null) {
			return;
		}
		try {
			switch (v.getId()) {
				case R.id.btn_toggle:
					mService.toggle();
					break;
					
				case R.id.btn_prev_song:
					mService.prev();
					break;
					
				case R.id.btn_next_song:
					mService.next();
					break;
			}
		} catch (RemoteException e) {
			// Ignored
		}
	}
	
	private void updateViews() {
		if (mService == null) {
			return;
		}
		try {
			mNameText.setText(mService.getTrackName());
			mArtistText.setText(mService.getArtistName());
			switch (mService.getState()) {
				case MediaPlayerService.STATE_IDLE:
					mStateText.setText(R.string.player_idle);
					break;
					
				case MediaPlayerService.STATE_PLAY:
					mStateText.setText(R.string.player_playing);
					break;
					
				case MediaPlayerService.STATE_PAUSE:
					mStateText.setText(R.string.player_pause);
					break;
					
				case MediaPlayerService.STATE_PREPARING:
					mStateText.setText(R.string.player_preparing);
					break;
			}
		} catch (RemoteException e) {
			// Ignored
		}
	}
}
