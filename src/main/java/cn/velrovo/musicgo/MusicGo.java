package cn.velrovo.musicgo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.velrovo.musicgo.util.NetworkWatcher;

/**
 * Main screen: sets the network watcher and the player service going, shows the title that
 * OnlineLibrary broadcasts, and opens the online library and the player.
 */
public class MusicGo extends Activity implements View.OnClickListener {
	
	private TextView mTitleText;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			mTitleText.setText(intent.getStringExtra("title"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		NetworkWatcher.setup(this, null);
		// SongBoard's "add to playlist" broadcast and the widgets need the service running.
		MediaPlayerService.startService(this);
		
		mTitleText = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.btn_online_library).setOnClickListener(this);
		findViewById(R.id.btn_player).setOnClickListener(this);
		// Registered for the whole life of the screen, so titles sent while OnlineLibrary is on
		// top still arrive.
		registerReceiver(mReceiver, new IntentFilter("cn.velrovo.musicgo.SET_TITLE"));
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		NetworkWatcher.release();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_online_library:
				startActivity(new Intent(this, OnlineLibrary.class));
				break;
				
			case R.id.btn_player:
				startActivity(new Intent(this, Player.class));
				break;
		}
	}
}
