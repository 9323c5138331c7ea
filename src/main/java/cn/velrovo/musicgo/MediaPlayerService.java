/*
 * Runs background music playback: a playlist of Track objects, an index map (mPositions) that
 * gives the play order, and a MultiPlayer wrapping one MediaPlayer. Clients drive it through the
 * binder stub, through SERVICECMD broadcasts carrying a "command" extra or the short action
 * strings, and through phone-call state changes, and every state change is broadcast and also
 * forwarded to both widget providers. Opening a track stops the player and posts a delayed
 * MSG_RESOLVE_TRACK; resolveTrack then checks or finds the URL on a worker thread, starts async
 * preparation and loads lyrics. Playback starts only after both the prepared callback and lyric
 * resolution have finished, in either order. The playlist is serialized to an internal file on
 * destroy and read back on create, and the shuffle and repeat modes persist in preferences.
 */
package cn.velrovo.musicgo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.velrovo.musicgo.util.ArtworkDownloader;
import cn.velrovo.musicgo.util.MusicUtils;
import cn.velrovo.musicgo.util.NetworkWatcher;
import cn.velrovo.musicgo.util.PrefUtil;
import cn.velrovo.musicgo.util.Utilities;

import com.wiyun.game.WiGame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class MediaPlayerService extends Service {
	/**
	 * Codes for messages posted to mHandler; each has a case in handleMessage, which runs on the
	 * thread that created the handler.
	 */
	private static final int MSG_ERROR_OCCUERED = 0;
	private static final int MSG_TRACK_ENDED = 1;
	private static final int MSG_PREPARED_ENDED = 2;
	private static final int MSG_RESOLVE_TRACK = 3;
	private static final int MSG_TOAST = 4;
	private static final int MSG_RELEASE_WAKELOCK = 6;
	private static final int MSG_PREPARE_TIMEOUT = 7;
	private static final int MSG_TRACK_RESOLVED = 8;

	
	/**
	 * Id of the ongoing "now playing" notification: play posts it, and pause, full stops, the end
	 * of the list, onCreate and onDestroy cancel it.
	 */
	public static final int PLAYBACKSERVICE_STATUS = 2;
	/**
	 * Values of mState: stop sets IDLE, open sets PREPARING, play sets PLAY and pause sets PAUSE.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAY= 1;
	public static final int STATE_PAUSE= 2;
	public static final int STATE_PREPARING= 3;
	
	public static final int SHUFFLE_NONE = 0;
	public static final int SHUFFLE_NORMAL = 1;

	/**
	 * Repeat modes, cycled by repeat() in the order NONE, ALL, CURRENT and persisted in
	 * preferences; REPEAT_CURRENT makes next(false) and prev(false) reopen the same track.
	 */
	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_CURRENT = 1;
	public static final int REPEAT_ALL = 2;
	
    /** Represents the supported commands. */
    public static final String TOGGLE_ACTION = "cn.velrovo.musicgo.SERVICECMD.toggle";
    /**
     * These short actions are handled directly by mReceiver, without the mResumeAfterCall gate
     * that SERVICECMD commands pass through.
     */
    public static final String PREV_ACTION = "cn.velrovo.musicgo.SERVICECMD.previous";
    public static final String NEXT_ACTION = "cn.velrovo.musicgo.SERVICECMD.next";
    public static final String SHUFFLE_ACTION = "cn.velrovo.musicgo.SERVICECMD.shuffle";
    public static final String REPEAT_ACTION = "cn.velrovo.musicgo.SERVICECMD.repeat";
    /**
     * Generic command action; the command name goes in EXTRA_IN_COMMAND_NAME. The auto-stop alarm
     * also sends this action, with COMMAND_STOP.
     */
    public static final String SERVICECMD = "cn.velrovo.musicgo.SERVICECMD";
    public static final String EXTRA_IN_COMMAND_NAME = "command";
    public static final String COMMAND_TOGGLE = "toggle";
    public static final String COMMAND_PLAY = "play";
    public static final String COMMAND_PAUSE = "pause";
    public static final String COMMAND_REPEAT = "repeat";
    public static final String COMMAND_STOP = "stop";
    public static final String COMMAND_NEXT = "next";
    public static final String COMMAND_PREVIOUS = "previous";
    public static final String COMMAND_SHUFFLE = "shuffle";
    /**
     * append_tracks reads a parcelable Track list from EXTRA_IN_TRACK_LIST, and remove_tracks
     * reads a long array of track ids from EXTRA_IN_TRACK_ID_ARRAY.
     */
    public static final String COMMAND_APPEND_TRACKS = "append_tracks";
    public static final String COMMAND_REMOVE_TRACKS = "remove_tracks";
    public static final String EXTRA_IN_TRACK_LIST = "track_list";
    public static final String EXTRA_IN_TRACK_ID_ARRAY = "track_id_array";
    /** 0 to 100 */
	public static final String EXTRA_OUT_PERCENT = "percent";
    

	/** Broadcast when the queue changes */
    public static final String ACTION_QUEUE_CHANGED = "cn.velrovo.musicgo.QUEUE_CHANGED";
    /** Broadcast when the current track changes */
	public static final String ACTION_META_CHANGED = "cn.velrovo.musicgo.META_CHANGED";
	/** Provides state broadcasts for state change */
	public static final String ACTION_STATE_CHANGED = "cn.velrovo.musicgo.STATE_CHANGED";
	/**
	 * PLAYLIST_END and PLAYBACK_COMPLETE are sent together when next(false) reaches the end of the
	 * list with REPEAT_NONE; EXCEPTION is sent after every track has failed or a URL could not be
	 * resolved.
	 */
	public static final String ACTION_PLAYBACK_COMPLETE = "cn.velrovo.musicgo.PLAYBACK_COMPLETE";
	/**
	 * Sent only to registered receivers, with the buffer level 0 to 100 in EXTRA_OUT_PERCENT.
	 */
	public static final String ACTION_BUFFER_UPDATE = "cn.velrovo.musicgo.BUFFER_UPDATE";
	public static final String ACTION_PREPARED_COMPLETE = "cn.velrovo.musicgo.PREPARED_COMPLETE";
	public static final String ACTION_LYRICS_LOADED = "cn.velrovo.musicgo.LYRICS_LOADED";
	public static final String ACTION_SERVICE_STARTED = "cn.velrovo.musicgo.SERVICE_STARTED";
	public static final String ACTION_SERVICE_ENDED = "cn.velrovo.musicgo.SERVICE_ENDED";
	public static final String ACTION_PLAYLIST_END = "cn.velrovo.musicgo.PLAYLIST_END";
	public static final String ACTION_SDCARD_EJECT = "cn.velrovo.musicgo.SDCARD_EJECT";
	public static final String ACTION_EXCEPTION = "cn.velrovo.musicgo.EXCEPTION";
	
	/**
	 * Partial wake lock taken for 30 s when a track completes, so the device stays awake while the
	 * next one opens; play() releases it through MSG_RELEASE_WAKELOCK.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Remote interface; nearly every call forwards to the same-named service method. next and prev
	 * pass true, so remote callers always move past REPEAT_CURRENT and wrap at either end.
	 */
	private final IMediaPlayerService.Stub mBinder = new IMediaPlayerService.Stub() {

        public void savePlaylist() throws RemoteException {
    		MediaPlayerService.this.savePlaylist();
        }

        public long duration() throws RemoteException {
            return MediaPlayerService.this.duration();
        }

    	public String getAlbumName() {
    		return MediaPlayerService.this.getAlbumName();
    	}

    	public String getArtistName() {
    		return MediaPlayerService.this.getArtistName();
    	}

        // The incoming list is cast to ArrayList of Track, so callers must send an ArrayList whose
        // elements are Track objects.
        public void appendTracks(List list) {
        	MediaPlayerService.this.appendTracks((ArrayList<Track>)list);
        }
        
        public void removeTracksAt(int[] array) {
        	MediaPlayerService.this.removeTracksAt(array);
        }
        
        public List getCurrentList() {
            return MediaPlayerService.this.getCurrentList();
        }

		public String[] getCurrentListUrl() {
			return MediaPlayerService.this.getCurrentListUrl();
		}
		
		public long getCurrentTrackId() {
			return MediaPlayerService.this.getCurrentTrackId();
		}
		
		public String getCurrentLyric() {
			return MediaPlayerService.this.getCurrentLyric();
		}
		
		public String getCurrentLyricFilePath() {
			return MediaPlayerService.this.getCurrentLyricFilePath();
		}

		public String getCurrentName() {
			return MediaPlayerService.this.getCurrentName();
		}

		public int getCurrentPosition() {
			return MediaPlayerService.this.getCurrentPosition();
		}

		public String getCurrentUrl() {
			return MediaPlayerService.this.getCurrentUrl();
		}

		public long getCurrentAlbumId() {
			return MediaPlayerService.this.getCurrentAlbumId();
		}
		
        // Reads the player directly and answers false or 0 when there is no player.
        public boolean isInitialized() {
            return mPlayer == null ? false : mPlayer.isInitialized();
        }
        
        public int getBufferPercent() {
            return mPlayer == null ? 0 : mPlayer.getBufferPercent();
        }

		public boolean isLyricPrepared() {
			return MediaPlayerService.this.isLyricPrepared();
		}

		public int getState() {
			return MediaPlayerService.this.getState();
		}

		public int getRepeatMode() {
			return MediaPlayerService.this.getRepeatMode();
		}

		public int getShuffleMode() {
			return MediaPlayerService.this.getShuffleMode();
		}

		public String getTrackName() {
			return MediaPlayerService.this.getCurrentName();
		}

		public boolean isLocal() {
			return MediaPlayerService.this.isLocal();
		}

		public boolean isPlaying() {
			return MediaPlayerService.this.isPlaying();
		}
		
		// True from a successful prepareAsync call until onPrepared fires.
		public boolean isPreparing() {
			return mPreparing;
		}
		
		public void next() {
            MediaPlayerService.this.next(true);
		}

		public boolean openList(List list, int position) {
			return MediaPlayerService.this.openList(list, position);
		}
		

		public void pause() {
            MediaPlayerService.this.pause();
		}

		public void toggle() {
			MediaPlayerService.this.toggle();
		}
		
		public void play() {
            MediaPlayerService.this.play();
		}

		public long position() {
            return MediaPlayerService.this.position();
		}

		public void prev() {
            MediaPlayerService.this.prev(true);
	}
		
		public void jump(int position) {
			MediaPlayerService.this.jump(position);
		}

		public long seek(long pos) {
			return MediaPlayerService.this.seek(pos);
		}

		
		public void setCurrentLyric(String lyric) {
			MediaPlayerService.this.setCurrentLyric(lyric);
		}

		public void setCurrentPosition(int position) {
			MediaPlayerService.this.setCurrentPosition(position);
		}

		public void setRepeatMode(int repeatmode) {
            MediaPlayerService.this.setRepeatMode(repeatmode);
		}

		public void setShuffleMode(int shufflemode) {
            MediaPlayerService.this.setShuffleMode(shufflemode);
		}

		public void stop() {
            MediaPlayerService.this.stop();
		}

		public void cancelAutoStop() {
            MediaPlayerService.this.cancelAutoStop();
		}

		public boolean isAutoStopEnabled() {
            return MediaPlayerService.this.isAutoStopEnabled();
		}

		public void setAutoStopMinutes(int minutes) {
            MediaPlayerService.this.setAutoStopMinutes(minutes);
		}

    };
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    /**
     * Set when a call starts while a track is playing or preparing; while it is true, mReceiver
     * drops the next SERVICECMD broadcast and clears the flag. A thread started when the call ends
     * also clears it 6 s later.
     */
    private boolean mResumeAfterCall;
    /**
     * Tracked from screen on/off broadcasts; widget updates are sent only while this is true.
     */
    private boolean mScreenOn = true;
    /**
     * Set once the lyric step of resolveTrack has finished for the current track (or by the
     * fallback in open), and cleared by every stop. MSG_PREPARED_ENDED starts playback only when
     * it is set.
     */
    public boolean mLyricPrepared;
    private boolean mPreparing;
    /**
     * Tracks in insertion order; the play order comes from mPositions, not from this list.
     */
    private List<Track> mPlaylist; 
    static ArtworkDownloader sArtworkDownloader;
    /**
     * Index into mPositions, not into mPlaylist; -1 means no current track. Example: with
     * mPositions {2,0,1} and mCurrentPosition 0, the track at mPlaylist row 2 plays. removeTracks
     * and setShuffleMode briefly hold a playlist row here while they rebuild the map.
     */
    private int mCurrentPosition;
    private int mState;
    private String mLyric;
    /**
     * Broadcast of SERVICECMD with COMMAND_STOP; setAutoStopMinutes schedules it and
     * cancelAutoStop cancels it.
     */
    private PendingIntent mAutoStopIntent;
    private int mAutoStopMinutes;
    private int mShuffleMode = SHUFFLE_NONE;
    private int mRepeatMode = REPEAT_NONE;
    
	private TelephonyManager mTelManager;
	private PhoneListener mPhoneListener;
	/**
	 * Permutation of playlist rows with the same length as mPlaylist after each rebuild: identity
	 * when shuffle is off, random when it is on. It is null while no map has been built or after
	 * the playlist was emptied.
	 */
	private int[] mPositions;
	private MultiPlayer mPlayer;

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new MultiPlayer();
		mPlaylist = new ArrayList<Track>();
		mCurrentPosition = -1;
		mState = STATE_IDLE;
		sArtworkDownloader = new ArtworkDownloader(this);
		loadPlaylist();
		// The modes are read after loadPlaylist but before resetPositions, so the first index map
		// follows the persisted shuffle setting.
		mShuffleMode = PrefUtil.getIntPref(this, "pref.shuffle.mode", SHUFFLE_NONE);
		mRepeatMode = PrefUtil.getIntPref(this, "pref.repeat.mode", REPEAT_NONE);
		Intent intent = new Intent(SERVICECMD);
        intent.putExtra(EXTRA_IN_COMMAND_NAME, COMMAND_STOP);
        // Request code 0 and no flags; cancelAutoStop cancels this same PendingIntent object.
        mAutoStopIntent = PendingIntent.getBroadcast(MediaPlayerService.this, 0, intent, 0 /* no flags */);

		// Selects playlist row 0: with shuffle off, mCurrentPosition becomes 0; with shuffle on,
		// row 0 is swapped to the front of the random order. Nothing is opened yet.
		if(!mPlaylist.isEmpty())
			resetPositions(0);
		
		mPhoneListener = new PhoneListener();
		mTelManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Lets PhoneListener pause playback when a call starts and resume it when the call ends.
		mTelManager.listen(mPhoneListener, 
				PhoneStateListener.LISTEN_CALL_STATE);
		
		registerExternalStorageListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SERVICECMD);
		filter.addAction(REPEAT_ACTION);
		filter.addAction(SHUFFLE_ACTION);
		filter.addAction(TOGGLE_ACTION);
		filter.addAction(NEXT_ACTION);
		filter.addAction(PREV_ACTION);
		// Screen state decides whether notifyWidgetChange pushes updates to the widgets.
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);
		
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
				getClass().getName());
		// Not reference counted, so a single release undoes any number of acquire calls.
		mWakeLock.setReferenceCounted(false);
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Clears a playback notification left by an earlier instance of the service.
		nm.cancel(PLAYBACKSERVICE_STATUS);

		notifyChange(ACTION_SERVICE_STARTED);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// sService is set on start, not on create, so a service that has only been bound does not
		// count as started in isStarted.
		sService = this;

		String action = intent != null ? intent.getAction() : null;
		// A start intent carrying SERVICECMD takes the same path as a broadcast, including the
		// mResumeAfterCall gate.
		if (SERVICECMD.equals(action)) {
			mReceiver.onReceive(this, intent);
		}
	}

	static MediaPlayerService sService;
	
	public static boolean isStarted() {
		return null != sService;
	}

	/**
	 * Starts the service only when no started instance is recorded in sService.
	 */
	public static void startService(Context context) {
		if (null == sService) {
			Intent i = new Intent(context, MediaPlayerService.class);
			context.startService(i);
		}
	}

	public static void stopService() {
		if (null != sService) {
			sService.stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		mWakeLock.release();
		mWakeLock = null;
		
		sArtworkDownloader.release();
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
		
		unregisterReceiver(mReceiver);
		mTelManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE); 
		
		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}
		
		// Saved after the player has been stopped and released; an empty playlist deletes the file
		// instead.
		savePlaylist();
		
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(PLAYBACKSERVICE_STATUS);
		// Cleared before the ended broadcast, so receivers of that broadcast see isStarted() as
		// false.
		sService = null;

		notifyChange(ACTION_SERVICE_ENDED);
		super.onDestroy();
	}

	private BroadcastReceiver mUnmountReceiver = null;

	/**
	 * Registers at most once; the receiver is unregistered and nulled in onDestroy.
	 */
	public void registerExternalStorageListener() {
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					
					String action = intent.getAction();
					// Only eject and kill-all act here; scanner-finished broadcasts also arrive
					// through this filter but are ignored.
					if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals("android.intent.action.MEDIA_KILL_ALL")) {
						closeExternalStorageFiles(intent.getData().getPath());
					} 
				}
			};
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction("android.intent.action.MEDIA_KILL_ALL");
			iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			iFilter.addDataScheme("file");
			
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}

	public void closeExternalStorageFiles(String storagePath) {
		if (isLocal()) {
			mPlaylist.clear();
			mPositions = null;
			stop(true);
			notifyChange(ACTION_SDCARD_EJECT);
		}
        notifyChange(ACTION_QUEUE_CHANGED);
	}


	/**
	 * Adds tracks whose id is not already in the queue. The map also blocks duplicates within the
	 * incoming list, but tracks with id 0 or less are always added. Example: queue ids {5,7} plus
	 * incoming {7,0,0,9} adds 0, 0 and 9.
	 */
	public synchronized void appendTracks(ArrayList<Track> tracks) {
		if (null == mPlaylist || null == tracks) {
			return;
		}
		Map<Long, Long> map = new HashMap<Long, Long>();
		for (Track track : mPlaylist) {
			map.put(track.id, track.id);
		}
		boolean changed = false;
		for (Track track : tracks) {
			if (track.id > 0 && map.containsKey(track.id)) continue;
			mPlaylist.add(track);
			map.put(track.id, track.id);
			changed = true;
		}
		if (changed) {
			// With no index map yet, resetPositions(-1) builds one: shuffle off leaves no current
			// track (-1), and shuffle on finds no -1 to swap and starts at slot 0.
			if (mPositions == null) {
				resetPositions(-1);
			} else {
				// Rebuilds the map for the new length while keeping the current track at the same
				// slot; see setShuffleMode.
				setShuffleMode(mShuffleMode);
			}
			notifyChange(ACTION_QUEUE_CHANGED);
		}
	}
	
	/**
	 * Removes every queued track whose id is in ids, keeping the current track selected when it
	 * survives.
	 */
	protected synchronized void removeTracks(long[] ids) {

		if (null == mPlaylist) {
			return;
		}
		Map<Long, Long> map = new HashMap<Long, Long>();
		for (long id : ids) {
			map.put(id, id);
		}
		// The current id is read before removal. It is 0 when nothing is current, so a removed
		// track with id 0 then counts as the current one.
		long currentId = getCurrentTrackId();
		// the current row; the positions follow it once the rows are removed
		mCurrentPosition = getCurrentPosition();
		boolean deleteCurrent = false, changed = false;
		// Walks backwards so that removing row i leaves the rows still to visit unshifted. Each
		// removed row at or before the current one moves the current row up by one. Example: size
		// 5, current row 3, removing rows 1 and 3 moves it to 2 and then to 1.
		for (int i = mPlaylist.size() - 1; i >= 0; --i) {
			Track track = mPlaylist.get(i);
			if (map.containsKey(track.id)) {
				changed = true;
				if (i <= mCurrentPosition) {
					mCurrentPosition -= 1;
				}
				if (track.id == currentId) {
					deleteCurrent = true;
				}
				mPlaylist.remove(i);
			}
		}
		if (changed) {
			if (mPlaylist.isEmpty()) {
				stop();
				mPositions = null;
			} else if (deleteCurrent) {
				// When the current track was removed, play restarts at playlist row 0 (or row 0
				// moved to the front of a new shuffle), not at a neighbouring row.
				resetPositions(0);
				openCurrent();
			} else {
				// The identity map is assigned first, so setShuffleMode turns the stored playlist
				// row into the same slot and then shuffles around it.
				mPositions = sequence(mPlaylist);
				setShuffleMode(mShuffleMode);
			}
			notifyChange(ACTION_QUEUE_CHANGED);
		}
	}

	/**
	 * Same as removeTracks, but by playlist row; it needs an existing index map.
	 */
	protected synchronized void removeTracksAt(int[] indice) {
		if (null == mPlaylist || null == mPositions) {
			return;
		}
		int pos = getCurrentPosition();
		// the current row; the positions follow it once the rows are removed
		mCurrentPosition = pos;
		boolean deleteCurrent = false, changed = false;
		final int count = mPlaylist.size();
		// Sorts the caller's array in place, so the backward loop removes the highest rows first
		// and the lower indices stay valid.
		Arrays.sort(indice);
		for (int i = indice.length - 1; i >= 0; --i) {
			// Indices at or past the original size are ignored.
			if (indice[i] < count) {
				changed = true;
				if (indice[i] <= mCurrentPosition) {
					mCurrentPosition -= 1;
				}
				if (indice[i] == pos) {
					deleteCurrent = true;
				}
				mPlaylist.remove(indice[i]);
			}
		}
		if (changed) {
			if (mPlaylist.isEmpty()) {
				stop();
				mPositions = null;
			} else if (deleteCurrent) {
				resetPositions(0);
				openCurrent();
			} else {
				mPositions = sequence(mPlaylist);
				setShuffleMode(mShuffleMode);
			}
			notifyChange(ACTION_QUEUE_CHANGED);
		}
	}


	private static final String PLAYLIST_FILE = "playlist";
	
	@SuppressWarnings("unchecked")
	private void loadPlaylist() {
		File file = new File(getFilesDir(), PLAYLIST_FILE);
		if (!file.exists()) {
			return;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			List<Track> list =  (List<Track>)ois.readObject();
			if (null != list) {
				mPlaylist.addAll(list);
			}
		} catch (Exception ex) {
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void savePlaylist() {
		// An empty queue deletes the file, so the next loadPlaylist finds nothing to restore.
		if (null == mPlaylist || mPlaylist.isEmpty()) {
			new File(getFilesDir(), PLAYLIST_FILE).delete();
			return;
		}
		try {
			File file = new File(getFilesDir(), PLAYLIST_FILE);
			// The whole list is serialized into memory before anything is written; any exception
			// is dropped and no file is written.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(mPlaylist);
			Utilities.saveFile(baos.toByteArray(), file, true);
		} catch (Exception ex) {
		}
	}

	public boolean isPlaying() {

		// MediaPlayer is asked only after onPrepared has set the initialized flag; until then the
		// answer is false.
		return mPlayer.isInitialized() ? mPlayer.isPlaying() : false;

    }

	public boolean isScreenOn() {
		return mScreenOn;
	}

	public void setScreenOn(boolean screenOn) {
		mScreenOn = screenOn;
		// The flag is set before the call, so turning the screen off sends nothing, and turning it
		// on refreshes both widgets.
		notifyWidgetChange(ACTION_LYRICS_LOADED);
	}
	
	public boolean isLyricPrepared() {
		return mLyricPrepared;
	}

	public int getState() {
		return mState;
	}

    /**
     * Counts tracks marked failed; handleError compares this with the queue size to decide whether
     * anything is left to try.
     */
    private int getFailedCount()
    {
        int failed = 0;
        if (!isPlaylistEmpty()) {
            for (Track trk : mPlaylist) {
                if (trk.failed) {
                    failed++;
                }
            }
        }
        return failed;
    }
    
	public List<Track> getCurrentList() {
		// Returns a copy of the queue, or null rather than an empty list when the queue is empty.
		return  !isPlaylistEmpty() ? new ArrayList<Track>(mPlaylist) : null;
	}

	public String[] getCurrentListUrl() {
		String[] urls = new String[mPlaylist.size()];
		for (int i = 0; i < mPlaylist.size(); i++) {
			urls[i] = mPlaylist.get(i).url;	
		}
        return urls;
    }

    public String getCurrentUrl() {
        // Guards only against -1; the other getters below also check the upper bound of
        // mPositions.
        return !isPlaylistEmpty() && mCurrentPosition != -1 ? mPlaylist.get(mPositions[mCurrentPosition]).url : null;
    }

    public int getCurrentPosition() {
        // Maps the current slot to its playlist row, or -1 when there is no map or no current
        // track.
        return mPositions == null ? -1 : mCurrentPosition >= 0 ? mPositions[mCurrentPosition] : -1;
    }
    /**
     * This getter and those below share one guard: a non-empty queue and a slot inside mPositions.
     * Otherwise they return null, 0, false or an empty path.
     */
    public String getCurrentName() {
        return !isPlaylistEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mPositions.length ? mPlaylist.get(mPositions[mCurrentPosition]).name : null;
    }
    public Track getCurrentTrack() {
        return !isPlaylistEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mPositions.length ? mPlaylist.get(mPositions[mCurrentPosition]) : null;
    }

    public int getCurrentLyricId() {
        return !isPlaylistEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mPositions.length ? mPlaylist.get(mPositions[mCurrentPosition]).lyricsId : 0;
    }
    
    public long getCurrentTrackId() {
        return !isPlaylistEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mPositions.length ? mPlaylist.get(mPositions[mCurrentPosition]).id : 0;
    }

    public long getCurrentAlbumId() {
        return !isPlaylistEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mPositions.length ? mPlaylist.get(mPositions[mCurrentPosition]).albumId: 0;
    }

	public String getCurrentLyric() {
		return mLyric;
	}

    public String getCurrentLyricFilePath() {
        return !isPlaylistEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mPositions.length ? mPlaylist.get(mPositions[mCurrentPosition]).lyricsLocalPath : "";
    }

	/**
	 * Sets the slot directly, with no bounds check and without opening a track.
	 */
	public void setCurrentPosition(int position) {
		mCurrentPosition = position;
	}

    public void setCurrentLyric(String lyric) {
		mLyric = lyric;
		notifyChange(ACTION_LYRICS_LOADED);
	}

    public void markCurrentFailed()
    {
        if (!isPlaylistEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mPositions.length) {
            mPlaylist.get(mPositions[mCurrentPosition]).failed = true;
        }
    }
	
    public boolean isCurrentFailed()
    {
        return !isPlaylistEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mPositions.length ? mPlaylist.get(mPositions[mCurrentPosition]).failed : false;
    }
    
	public String getArtistName() {
        return !isPlaylistEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mPositions.length ? mPlaylist.get(mPositions[mCurrentPosition]).artist : null;
	}

    public String getAlbumName() {
        return  !isPlaylistEmpty() && mCurrentPosition >= 0 && mCurrentPosition < mPositions.length ? mPlaylist.get(mPositions[mCurrentPosition]).album : null;
    }

    private boolean isPlaylistEmpty() {
    	return mPlaylist == null || mPlaylist.isEmpty();
    }
	public boolean isLocal() {
		String url = getCurrentUrl();
		return !TextUtils.isEmpty(url) ? !url.toLowerCase().startsWith("http://") : false;
	}

	
	/**
	 * position is a playlist row. Shuffle off uses it as the slot directly; shuffle on looks up
	 * its slot. Example: mPositions {2,0,1} and jump(0) gives slot 1.
	 */
	public synchronized void jump(int position) {
		if (isPlaylistEmpty() || position >= mPlaylist.size()) {
			return;
		}
		if (mShuffleMode == SHUFFLE_NONE) {
			mCurrentPosition = position;
		} else if (mShuffleMode == SHUFFLE_NORMAL) {
			mCurrentPosition = find(mPositions, position);
		}
		openCurrent();
	}
	
	
	public synchronized void prev(boolean forcePrev) {
		if (isPlaylistEmpty()) {
			return;
		}
		// Without force, REPEAT_CURRENT replays the same track; every caller in this class passes
		// true.
		if (mRepeatMode == REPEAT_CURRENT && !forcePrev) {
			openCurrent();
			return;
		}
		if (mCurrentPosition > 0) {
			mCurrentPosition--;
		} else {
			// Stepping back from the first slot, or from -1, wraps to the last slot.
			mCurrentPosition = mPlaylist.size() - 1;
		}
		openCurrent();
	}

	public synchronized void next(boolean force) {
		if (isPlaylistEmpty()) {
			return;
		}
		// Track end, errors and prepare timeouts call with force false, so REPEAT_CURRENT replays
		// the current track on those paths.
		if (mRepeatMode == REPEAT_CURRENT && !force) {
			openCurrent();
			return;
		}

		// At the last slot, a forced skip or any repeat mode wraps to slot 0. Only an unforced
		// call under REPEAT_NONE ends playback and sends both end broadcasts.
		if (mCurrentPosition >= (mPlaylist.size() - 1)) {
			if (force || mRepeatMode != REPEAT_NONE) {
				mCurrentPosition = 0;
			} else {
				stop();
				notifyChange(ACTION_PLAYLIST_END);
				NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(PLAYBACKSERVICE_STATUS);
				notifyChange(ACTION_PLAYBACK_COMPLETE);
				return;
			}
		} else {
			mCurrentPosition++;
		}
		openCurrent();
	}

    private synchronized void openCurrent() {
        if (!isPlaylistEmpty()) {
            // stop(false) keeps the notification and the auto-stop alarm while switching tracks.
            // The caller must have set a valid slot and a non-null map.
            stop(false);
            Track track = mPlaylist.get(mPositions[mCurrentPosition]);
            open(track);
            
            notifyChange(ACTION_META_CHANGED);
        }
    }


	public long seek(long pos) {
		if (mPlayer.isInitialized()) {
			if (pos < 0) pos = 0;
			// Clamps to the range 0 to duration. Example: with a duration of 180000 ms,
			// seek(200000) goes to 180000; before preparation the result is -1.
			if (pos > mPlayer.duration()) pos = mPlayer.duration();
			return mPlayer.seek(pos);
		}
		return -1;
	}

	/**
	 * Replaces or reuses the queue and returns true when a new track open was started, false when
	 * the already prepared track just keeps or resumes playing.
	 */
	public synchronized boolean openList(List<Track> list, int position) {
		boolean reload = false;
		if (null == list) {
			throw new NullPointerException("list can not be null");
		}
		// A negative position means shuffle-play: shuffle is forced on in memory (not written to
		// preferences) and play starts at the first slot of a new random order.
		if (position < 0) {
			mPlaylist.clear();
			mPlaylist.addAll(list);

			mShuffleMode = SHUFFLE_NORMAL;
			mPositions = shuffle(mPlaylist);
			mCurrentPosition = 0;
			openCurrent();
			reload = true;
		} else if (mPlaylist == null) {
			mPlaylist = new ArrayList<Track>(list);
			resetPositions(position);
			openCurrent();
			reload = true;
		} else if (mPlaylist.equals(list)) {
			resetFailedFlag();
			if (mCurrentPosition == -1 || !mPlayer.isInitialized() || position != mPositions[mCurrentPosition]) {
				mCurrentPosition = find(mPositions, position);
				openCurrent();
				reload = true;
			} else {
				play();
			}
		} else {
			// Different queue whose requested row has the URL already prepared: the list is
			// swapped in and playback continues without reopening.
			String url = list.get(position).url;
			if (url != null && url.equals(getCurrentUrl()) && mPlayer.isInitialized()) {
				mPlaylist.clear();
				mPlaylist.addAll(list);
				resetPositions(position);
				play();
			} else {
				mPlaylist.clear();
				mPlaylist.addAll(list);
				resetPositions(position);
				openCurrent();	
				reload = true;
			}
		}
		
		return reload;
    }


	/**
	 * Clears every failed mark so handleError's count starts again from zero.
	 */
	private void resetFailedFlag() {
		if (null != mPlaylist) {
			Iterator<Track> itr = mPlaylist.iterator();
			while (itr.hasNext()) {
				Track track = itr.next();
				track.failed = false;
			}
		}
	}

	/**
	 * Requires a non-empty queue, since shuffle and sequence throw on an empty one. Shuffle on:
	 * the slot holding row pos is swapped to slot 0. Example: pos 2 and {1,2,0} give {2,1,0}. A
	 * pos of -1 matches nothing.
	 */
	private void resetPositions(int pos) {
		if (mShuffleMode == SHUFFLE_NORMAL) {
			mPositions = shuffle(mPlaylist);
			for (int i = 0; i < mPositions.length; ++i) {
				if (mPositions[i] == pos) {
					int tmp = mPositions[0];
					mPositions[0] = mPositions[i];
					mPositions[i] = tmp;
				}
			}
			mCurrentPosition = 0;
		} else if (mShuffleMode == SHUFFLE_NONE) {
			mPositions = sequence(mPlaylist);
			// Shuffle off: identity map, so the slot equals the row.
			mCurrentPosition = pos;
		}
	}

    /**
     * Rebuilds the map so that the current track keeps its slot. The current slot is turned into
     * its playlist row, and the new map puts that row at the same index (the identity map does so
     * trivially).
     */
    public void setShuffleMode(int shufflemode) {

    	mShuffleMode = shufflemode;
		if (mShuffleMode == SHUFFLE_NORMAL) {
			// An empty queue returns before the preference write, so the new mode then stays in
			// memory only.
			if (isPlaylistEmpty()) return;
			if (mCurrentPosition >= 0) {
				mCurrentPosition = mPositions[mCurrentPosition];
			}
			// shuffle(list, row) forces result[row] == row, so mPositions[mCurrentPosition] still
			// names the same track.
			mPositions = shuffle(mPlaylist, mCurrentPosition);
		} else if (mShuffleMode == SHUFFLE_NONE) {
			if (isPlaylistEmpty()) return;
			if (mCurrentPosition >= 0) {
				mCurrentPosition = mPositions[mCurrentPosition];
			}
			mPositions = sequence(mPlaylist);
		}
		
		PrefUtil.setIntPref(this, "pref.shuffle.mode", mShuffleMode);

    }
    public int getShuffleMode() {
    	return mShuffleMode;
    }

    public void setRepeatMode(int repeatmode) {
		mRepeatMode = repeatmode;
		PrefUtil.setIntPref(this, "pref.repeat.mode", mRepeatMode);
    }
    public int getRepeatMode() {
    	return mRepeatMode;
    }

    /**
     * Returns the last slot holding s, or 0 when s is absent or source is null.
     */
    private int find(int[] source, int s) {
    	int pos = 0;
		if (source != null) {
	    	for (int i = 0; i < source.length; ++i) {
	    		if (source[i] == s) {
	    			pos = i;
	    		}
	    	}
		}
		return pos;
    }
	private int[] shuffle(List<Track> l, int excludePosition) {
		if (null == l || l.size() == 0) {
			throw new IllegalArgumentException("list can not be null or zero size");
		}
		int[] seq = sequence(l);
		return shuffle(seq, excludePosition);
	}

	/**
	 * Shuffles, then swaps so that slot excludePosition holds the value excludePosition. Example:
	 * {3,0,2,1} with 1 becomes {3,1,2,0}. A value of -1 matches nothing and leaves the order
	 * random.
	 */
	private int[] shuffle(int[] input, int excludePosition) {
		int[] result = shuffle(input);
		for (int j = 0; j < result.length; j++) {
			if (result[j] == excludePosition) {
				int tmp = result[excludePosition];
				result[excludePosition] = result[j];
				result[j] = tmp;
			}
		}
		return result;
	}

	private int[] shuffle(List<Track> l) {
		if (null == l || l.size() == 0) {
			throw new IllegalArgumentException("list can not be null or zero size");
		}
		int[] seq = sequence(l);
		return shuffle(seq);
	}

	/**
	 * Draws values without replacement: pick a random one of the m remaining, then move the last
	 * remaining value into its place. The shift makes nextInt non-negative before the modulo. The
	 * caller's array is overwritten. Example: {0,1,2} with draw 1 gives result[0]=1 and input
	 * {0,2,2}, with m=2.
	 */
	private int[] shuffle(int[] input) {
		if (null == input || input.length == 0) {
			throw new IllegalArgumentException("input can not be null or zero length");
		}
		int[] result = new int[input.length];
		Random r = new Random();
		int m = input.length;
		for (int i = 0; m > 0 && i < result.length; i++) {
			int pos = (r.nextInt() >>> 1) % m;
			result[i] = input[pos];
			input[pos] = input[--m];
		}
		return result;
	}
    
	/**
	 * Identity map 0..n-1; throws on a null or empty list.
	 */
	private int[] sequence(List<Track> l) {
		if (null == l || l.size() == 0) {
			throw new IllegalArgumentException("list can not be null or zero size");
		}
		int[] seq = new int[l.size()];
		for (int i = 0; i < seq.length; i++) {
			seq[i] = i;
		}
		return seq;
	}


	/**
	 * -1 until the player is prepared, here and in duration().
	 */
	public long position() {
		if (mPlayer.isInitialized()) {
			return mPlayer.position();
		}
		return -1;
	}

	public long duration() {
		if (mPlayer.isInitialized()) {
			return mPlayer.duration();
		}
		return -1;
	}

	public void toggle() {
		if (isPlaying()) {
			pause();
		} else {
			play();
		}
	}
	/**
	 * A prepared, non-playing player starts and the ongoing notification is posted. An idle
	 * service opens the current track instead (slot 0 if none), and playback then starts from the
	 * handler once preparation and resolution finish.
	 */
	public void play() {
		if (mPlayer.isInitialized() && !isPlaying()) {
			mPlayer.start();
			// Queued behind the start, so the wake lock held since track completion is released
			// only after playback has begun.
			mHandler.sendEmptyMessage(MSG_RELEASE_WAKELOCK);
			mState = STATE_PLAY;
			Track track = mPlaylist.get(mPositions[mCurrentPosition]);
		    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_playing);
	        views.setTextViewText(R.id.tv_title, track.name);
	        views.setTextViewText(R.id.tv_artist, track.artist);
	        views.setTextViewText(R.id.tv_album, track.album);
	        // Tapping the notification brings up the MusicGo activity, clearing activities above
	        // it.
	        Intent statusintent = new Intent(this, MusicGo.class);
	        statusintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        
	        Notification status = new Notification();
	        status.contentView = views;
	        status.flags |= Notification.FLAG_ONGOING_EVENT;
	        status.icon = R.drawable.status_bar_player_service;
	        status.contentIntent = PendingIntent.getActivity(this, 0, statusintent, 0 /* no flags */);
	        nm.notify(PLAYBACKSERVICE_STATUS, status);
			notifyChange(ACTION_STATE_CHANGED);
		} else if (mState == STATE_IDLE) {
            if (mCurrentPosition == -1) {
                mCurrentPosition = 0;
            }
            openCurrent();
        }

    }
    /**
     * Toggles between the two shuffle modes; any other value is passed back unchanged.
     */
    public void shuffle() {
    	int shuffle = mShuffleMode;
    	switch(shuffle) {
	    	case SHUFFLE_NONE:
	    		shuffle = SHUFFLE_NORMAL;
	    		break;
	    	case SHUFFLE_NORMAL:
	    		shuffle = SHUFFLE_NONE;
	    		break;
    	}
    	setShuffleMode(shuffle);
    	
		notifyChange(ACTION_STATE_CHANGED);
    }

    public void repeat() {
    	int repeat = mRepeatMode;
    	switch(repeat) {
	    	case REPEAT_NONE:
	    		repeat = REPEAT_ALL;
	    		break;
	    	case REPEAT_ALL:
	    		repeat = REPEAT_CURRENT;
	    		break;
	    	case REPEAT_CURRENT:
	    		repeat = REPEAT_NONE;
	    		break;
    	}
    	setRepeatMode(repeat);
		notifyChange(ACTION_STATE_CHANGED);
    }

	/**
	 * Acts only on a prepared, playing player, and removes the ongoing notification.
	 */
	public void pause() {
		if (mPlayer.isInitialized() && mPlayer.isPlaying()) {
			mPlayer.pause();
			mState = STATE_PAUSE;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(PLAYBACKSERVICE_STATUS);
			notifyChange(ACTION_STATE_CHANGED);
		}
	}

	public void stop() {
		stop(true);
	}
	private void stop(boolean cancelNotification) {
		mPlayer.stop();
		mState = STATE_IDLE;
		// Clearing the flag keeps a late MSG_PREPARED_ENDED from starting a track that was just
		// stopped.
		mLyricPrepared = false;
		notifyChange(ACTION_STATE_CHANGED);
		// A full stop also cancels the auto-stop alarm and resets its minute count.
		if (cancelNotification) {
			cancelAutoStop();
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(PLAYBACKSERVICE_STATUS);
		}
	}

	/**
	 * Starts opening a track: nothing happens for a track with an empty name, and the state then
	 * stays as stop left it.
	 */
	private void open(Track track) {
		synchronized (this) {
			if (!TextUtils.isEmpty(track.name)) {
				mPlayer.stop();
				try {
					mLyric = null;
					// Replacing any pending message debounces rapid skipping: only the track
					// current 1 s after the last open is resolved.
					mHandler.removeMessages(MSG_RESOLVE_TRACK);
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RESOLVE_TRACK), 1000);
				} catch (Exception ex) {
					mLyric = null;
					mLyricPrepared = true;
					mPlayer.setDataSource(track.url);
				}

				mState = STATE_PREPARING;
				notifyChange(ACTION_STATE_CHANGED);
			}
		}
	}
	
	/**
	 * Sends a global broadcast and then updates the widgets.
	 */
	private void notifyChange(String what) {

        Intent i = new Intent(what);
        sendBroadcast(i);
        
        notifyWidgetChange(what);
	}
	private void notifyWidgetChange(String what) {
        if (isScreenOn()) {
            PlayerWidgetProvider.getInstance().notifyChange(this, what);
            
            LargePlayerWidgetProvider.getInstance().notifyChange(this, what);
        }
	}
	/**
	 * hasRecordState makes a call save the pre-call state only once, even when ringing is followed
	 * by off-hook. lastState is the state saved for resuming.
	 */
	private boolean hasRecordState;

	
	private int lastState = -1;
	private final class PhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
	        case TelephonyManager.CALL_STATE_IDLE:
					hasRecordState = false;
	                if(isLocal()) {
	                    if(lastState == STATE_PLAY) {
	                    	play();
	                    }
	                } else {
	    				// Remote tracks resume only if they were playing before the call and are
	    				// both prepared and lyric-resolved.
	    				if (isLyricPrepared() && mPlayer.isInitialized() && lastState == STATE_PLAY) {
	    					play();
	    				}
	                }
					// Keeps the drop-one-command gate open for 6 s after a call ends, then clears
					// it.
					new Thread() {
						public void run() {
							try {
								Thread.sleep(6000);
							} catch (Exception e2) {}
							mResumeAfterCall = false;
						}
					}.start();
	            break;
	        case TelephonyManager.CALL_STATE_OFFHOOK:
	        case TelephonyManager.CALL_STATE_RINGING:
                if(isLocal()) {
            		mResumeAfterCall = (isPlaying() || mResumeAfterCall) && getCurrentPosition() >= 0;
                } else {
            		// The final || applies to the whole expression: a remote track still preparing
            		// also sets the flag.
            		mResumeAfterCall = (isPlaying() || mResumeAfterCall) && getCurrentPosition() >= 0 || mPreparing;
                }
				if (!hasRecordState) {
					lastState = mState;
					pause();
					hasRecordState = true;
				}
	            break;
	        default:
			}
		}
	}

	/**
	 * Wraps one reused MediaPlayer. mIsInitialized is true only from onPrepared until stop() or
	 * clearInitialized().
	 */
	private class MultiPlayer {
		private boolean mIsInitialized = false;
		private MediaPlayer mMediaPlayer = new MediaPlayer();
		private int mBufferPercent;

		public MultiPlayer() {

			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The player keeps its own partial wake lock while it plays.
			mMediaPlayer.setWakeMode(MediaPlayerService.this, PowerManager.PARTIAL_WAKE_LOCK);
		}

		/**
		 * Called from the resolve worker thread. reset() clears any earlier source so a new one
		 * can be set, and the listeners are attached again each time.
		 */
		public void setDataSource(String path) {
			try {
				mBufferPercent = 0;
				mMediaPlayer.reset();
				mMediaPlayer.setOnBufferingUpdateListener(mBufferListener);
				mMediaPlayer.setOnErrorListener(mErrorListener);
				mMediaPlayer.setOnPreparedListener(mPrepareListener);
				mMediaPlayer.setOnCompletionListener(mCompletionListener);
				if (path.startsWith("content://")) {
					mMediaPlayer.setDataSource(MediaPlayerService.this, Uri.parse(path));
				} else {
					mMediaPlayer.setDataSource(path);
				}
				mMediaPlayer.prepareAsync();
				mPreparing = true;
                // If still preparing after 30 s, the handler skips to the next track.
                mHandler.removeMessages(MSG_PREPARE_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_PREPARE_TIMEOUT, 30000);
			} 
			catch (Exception ex) {
				Log.w("MusicGo", ex.toString());
				handleError();
			}
		}

        /**
         * Shows the cannot-play toast once per track, because a track already marked failed shows
         * none.
         */
        private void handleError()
        {
            if (!isCurrentFailed()) {
                String songName = getCurrentName();
                String tip = getString(R.string.toast_x_song_can_not_play, songName);
                Message msg = mHandler.obtainMessage(MSG_TOAST);
                msg.obj = tip;
                mHandler.sendMessage(msg);
            }
            // Under REPEAT_CURRENT the service stops instead of retrying the same track forever.
            if (REPEAT_CURRENT == mRepeatMode) {
            	stop();
            } else {
                markCurrentFailed();
                // Example: 3 tracks with 2 already failed; when the third fails the count reaches
                // 3, equal to the size, and the error path stops the service.
                if (getFailedCount() < mPlaylist.size()) {
                    next(false);
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR_OCCUERED));
                }
            }
        }

		public boolean isInitialized() {
			return mIsInitialized;
		}

        public void clearInitialized() {
			mIsInitialized = false;
        }

		public void start() {
			mMediaPlayer.start();
		}

		/**
		 * Also drops any pending prepare timeout, so a stopped track cannot trigger a skip.
		 */
		public void stop() {
			mIsInitialized = false;
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mBufferPercent = 0;
		    mHandler.removeMessages(MSG_PREPARE_TIMEOUT);
		}

		public void pause() {
			mMediaPlayer.pause();
		}

		public boolean isPlaying() {
			return mMediaPlayer.isPlaying();
		}

		public int getBufferPercent() {
			return mBufferPercent;
		}
		
		public long duration() {
			return mMediaPlayer.getDuration();
		}
		
		public long position() {
			return mMediaPlayer.getCurrentPosition();
		}
		
		/**
		 * The position is cast to int milliseconds for MediaPlayer.
		 */
		public long seek(long whereto) {
			mMediaPlayer.seekTo((int) whereto);
			return whereto;
		}

		public void release() {
			mMediaPlayer.release();
		}
			
		MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Held for 30 s so that handling the track end and preparing the next track are
				// not cut short by sleep.
				mWakeLock.acquire(30000);
				mHandler.removeMessages(MSG_TRACK_ENDED);
				mHandler.sendMessage(mHandler.obtainMessage(MSG_TRACK_ENDED));
				// Removes a release still queued by play, so it cannot drop the lock just
				// acquired.
				mHandler.removeMessages(MSG_RELEASE_WAKELOCK);
			}
		};
		
		MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				handleError();
				
				// Returning true marks the error as handled, so MediaPlayer does not then call the
				// completion listener.
				return true;
            }
        };
        
        MediaPlayer.OnBufferingUpdateListener mBufferListener = new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				mBufferPercent = percent;
				
				Intent intent = new Intent(ACTION_BUFFER_UPDATE);
				intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				intent.putExtra(EXTRA_OUT_PERCENT, mBufferPercent);
				sendBroadcast(intent);
			}
		};
		
		MediaPlayer.OnPreparedListener mPrepareListener = new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
        		mPreparing = false;
        		// Both flags are set before the message is posted, so the handler sees the player
        		// as initialized.
        		mIsInitialized = true;
				mHandler.removeMessages(MSG_PREPARE_TIMEOUT);
        		mHandler.removeMessages(MSG_PREPARED_ENDED);
        		mHandler.sendMessage(mHandler.obtainMessage(MSG_PREPARED_ENDED));
			}
		};
		
	}

	/**
	 * Created while the service is constructed, so every case runs on that thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
            case MSG_ERROR_OCCUERED:
                stop();
				mLyricPrepared = false;
                mPlayer.clearInitialized();
                // With the slot cleared, a later play() in the idle state reopens from slot 0.
                mCurrentPosition = -1;
                notifyChange(ACTION_EXCEPTION);
                break;
			case MSG_TRACK_ENDED:
				// Counts every completed track in an encrypted preference. Each threshold is
				// checked with >=, so the matching unlock call repeats on every later track end.
				int totalPlayed = PrefUtil.getEncrytedIntPref(MediaPlayerService.this, "pref.total.played", 0);
				totalPlayed += 1;
				PrefUtil.setEncryptedIntPref(MediaPlayerService.this, "pref.total.played", totalPlayed);
				if (totalPlayed >= 100) {
					WiGame.unlockAchievement("21a0d084b5f44078");
				}
				if (totalPlayed >= 1000) {
					WiGame.unlockAchievement("3fc08d1ece644b38");
				}
				if (totalPlayed >= 5000) {
					WiGame.unlockAchievement("202d7b76f363f53f");
				}
				next(false);
				break;
			case MSG_PREPARED_ENDED:
				// If the lyric step is not finished yet, MSG_TRACK_RESOLVED starts playback later;
				// either order ends in exactly one play.
				if (mLyricPrepared) {
    				play();
    				notifyChange(ACTION_PREPARED_COMPLETE);
				}
				break;
			case MSG_RESOLVE_TRACK:
				// Resolves whichever track is current when the delayed message fires, not
				// necessarily the one passed to open.
				Track track = getCurrentTrack();
				if (null != track) {
					resolveTrack(track);
				}
				break;
			case MSG_TOAST:
				String tip = (String)msg.obj;
				Toast.makeText(MediaPlayerService.this, tip, Toast.LENGTH_SHORT).show();
				break;
			case MSG_RELEASE_WAKELOCK:
				mWakeLock.release();
				break;
			case MSG_PREPARE_TIMEOUT:
				if (mPreparing) {
					next(false);
				}
				break;
			case MSG_TRACK_RESOLVED:
				// The identity check drops results for a track that was skipped while it was being
				// resolved.
				if (getCurrentTrack() == msg.obj && mPlayer.isInitialized()) {
    				play();
    				notifyChange(ACTION_PREPARED_COMPLETE);
				}
				break;
			default:
				break;
			}
		}
	};
	
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SERVICECMD.equals(action)) {
            	// While mResumeAfterCall is set, one SERVICECMD is dropped and the flag cleared
            	// instead of running the command.
            	if (!mResumeAfterCall) {
	                String cmd = intent.getStringExtra(EXTRA_IN_COMMAND_NAME);
	                if (COMMAND_NEXT.equals(cmd)) {
	                    next(true);
	                } else if (COMMAND_PREVIOUS.equals(cmd)) {
	                    prev(true);
	                } else if (COMMAND_TOGGLE.equals(cmd)) {
	                    toggle();
	                } else if (COMMAND_PAUSE.equals(cmd)) {
	                	pause();
	                } else if (COMMAND_PLAY.equals(cmd)) {
	                	play();
	                } else if (COMMAND_STOP.equals(cmd)) {
	                	stop();
	                } else if (COMMAND_REPEAT.equals(cmd)) {
	                	repeat();
	                } else if (COMMAND_SHUFFLE.equals(cmd)) {
	                	shuffle();
	                } else if (COMMAND_APPEND_TRACKS.equals(cmd)) {
	                	ArrayList<Track> list = intent.getParcelableArrayListExtra(EXTRA_IN_TRACK_LIST);
	                	appendTracks(list);
	                } else if (COMMAND_REMOVE_TRACKS.equals(cmd)) {
	                	long[] ids = intent.getLongArrayExtra(EXTRA_IN_TRACK_ID_ARRAY);
	                	removeTracks(ids);
	                } else if ("widget_update".equals(cmd)) {
	                	int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
	                	PlayerWidgetProvider.getInstance().performUpdate(MediaPlayerService.this, ids);
	                } else if ("large_widget_update".equals(cmd)) {
	                	int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
	                    LargePlayerWidgetProvider.getInstance().performUpdate(MediaPlayerService.this, ids);
	                }
            	} else {
            		mResumeAfterCall = false;
            	}
            } else if (NEXT_ACTION.equals(action)) {
                next(true);
            } else if (PREV_ACTION.equals(action)) {
                prev(true);
            } else if (TOGGLE_ACTION.equals(action)) {
                toggle();
            } else if (REPEAT_ACTION.equals(action)) {
            	repeat();
            } else if (SHUFFLE_ACTION.equals(action)) {
            	shuffle();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            	setScreenOn(true);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            	setScreenOn(false);
            }
        }
    };

    private DefaultHttpClient createHttpClient() {
    	final HttpParams params = new BasicHttpParams();

    	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    	HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
    	HttpProtocolParams.setUseExpectContinue(params, false);

    	// 30 s connect and read timeouts.
    	HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
    	HttpConnectionParams.setSoTimeout(params, 30 * 1000);
    	DefaultHttpClient httpClient = new DefaultHttpClient(params);
		// The proxy reported by NetworkWatcher is used only when Wi-Fi is not connected.
		if (!NetworkWatcher.isWifiConnected() && NetworkWatcher.hasProxy()) {
			HttpHost host = NetworkWatcher.getProxy();
			if (host != null) {
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
			}
    	}

    	return httpClient;
    }

    /**
     * Copies the entity body into memory; returns null on any exception.
     */
    private byte[] getBodyAsBytes(HttpEntity entity) {
    	try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		byte[] buffer = new byte[2048];
    		InputStream is = entity.getContent();
    		int len = 0;
    		// The first pass writes 0 bytes; each later pass writes the chunk just read, and the
    		// loop ends when read returns -1.
    		while (len != -1) {
    			baos.write(buffer, 0, len);
    			len = is.read(buffer);
    		}
    		return baos.toByteArray();
    	} catch (Exception ex) {
    		return null;
    	}
    }

    
	/**
	 * Runs on a worker thread: checks or finds the track URL, starts preparation if the track is
	 * still current, then loads lyrics and posts MSG_TRACK_RESOLVED.
	 */
	private void resolveTrack(final Track track) {
		mLyric = null;
		Thread t = new Thread() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				setName("Resolve track HTTP thread");
			    final String lyricsFormat = "http://box.zhangmen.baidu.com/bdlrc/%1$s/%2$s.lrc";
			    String lyricsUrl = null;
			    // Local or remote is taken from the current track's URL when the thread starts.
			    boolean local = isLocal();
			    String lyric = null;

				// Test that a resolved remote URL is still reachable
		    	DefaultHttpClient httpClient = null; 
				
		    	// A remote URL found earlier is tested with a GET request; status 300 or above, or
		    	// any exception, clears it so it is found again below.
		    	if (!local && track.urlResolved) {
			    	try {  
						httpClient = createHttpClient();
						HttpGet httpget = new HttpGet(Utilities.escapeUrl(track.url));  
						HttpResponse response = httpClient.execute(httpget);  

						int responseCode = response.getStatusLine().getStatusCode();
						if (responseCode >= 300) {
							track.urlResolved = false;
							track.url = null;
						}
			    	} catch (Exception ex) {
			    		track.urlResolved = false;
			    		track.url = null;
			    	} finally {
			    		if (null != httpClient) {
							httpClient.getConnectionManager().shutdown();
			    		}
			    	}
		    	}
				
				if (!track.urlResolved) {
					if (!local) {
						// The resolver runs on its own thread, but join makes this step wait for
						// it.
						SongUrlResolver resolver = new SongUrlResolver(track.name, track.artist, track.zhangmenUrl);
						resolver.start();
						try {
							resolver.join();
						} catch (InterruptedException ex) {
						}
						track.url = resolver.getUrl();
					} else {
						// For local tracks, a metadata broadcast goes out only if the call
						// returned true and the track is still current.
						if (MusicUtils.loadLocalTrackInfo(MediaPlayerService.this, track) && getCurrentTrack() == track) {
				    		notifyChange(ACTION_META_CHANGED);
						}
					}
					track.urlResolved = !TextUtils.isEmpty(track.url);
				}

				// With no usable URL, the error path runs only if this track is still the current
				// one.
				if (!track.urlResolved) {
					if (getCurrentTrack() == track) {
						mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR_OCCUERED));
					}
					return;
				}

				if (getCurrentTrack() == track) {
					mPlayer.setDataSource(track.url);
				}
				// Lyrics: a local lyrics file first, with its encoding detected. Remote tracks
				// with no file fall back to a download keyed by lyricsId.
				if (local) {
					File file = MusicUtils.tryFindLocalLyricsFile(MediaPlayerService.this, track);
					if (null != file && file.exists()) {
						track.lyricsLocalPath = file.getAbsolutePath();
						byte[] data = Utilities.dataOfFile(file);
						String charsetName = Utilities.detectEncoding(data);
						lyric = Utilities.getString(data, charsetName);
					}
				} else {
					File file = MusicUtils.tryFindLocalLyricsFile(MediaPlayerService.this, track);
					if (null != file && file.exists()) {
						track.lyricsLocalPath = file.getAbsolutePath();
						byte[] data = Utilities.dataOfFile(file);
						String charsetName = Utilities.detectEncoding(data);
						lyric = Utilities.getString(data, charsetName);
					}
			    	if (TextUtils.isEmpty(lyric)) {
			    		if (TextUtils.isEmpty(lyricsUrl) && track.lyricsId > 0) {
				    		String lid = String.valueOf(track.lyricsId);
				    		int len = lid.length();
				    		// The first path part is the id without its last two digits. Example:
				    		// lyricsId 12345 gives "123" and "12345", and 45 gives "" and "45".
				    		lyricsUrl = String.format(lyricsFormat, lid.substring(0, Math.max(0, len - 2)), lid);
			    		}
			    		if (!TextUtils.isEmpty(lyricsUrl)) {
					    	httpClient = createHttpClient();
					    	try {
					    		HttpGet httpget = new HttpGet(lyricsUrl);
					    		HttpResponse response = httpClient.execute(httpget);
								int responseCode = response.getStatusLine().getStatusCode();
								// Only status codes below 300 are read; a downloaded text is saved
								// and its local path recorded on the track.
								if (responseCode < 300) {
									HttpEntity entity = response.getEntity();
									byte[] data = getBodyAsBytes(entity);
									if (data != null) {
										String charsetName = Utilities.detectEncoding(data);
										lyric = Utilities.getString(data, charsetName);
										// write local file
										track.lyricsLocalPath = MusicUtils.saveLyrics(MediaPlayerService.this, lyric, track);
									}
								}
					    	} catch (Exception e) {
					    		Log.w("MusicGo", "Failed to get lyrics from baidu: " + e);
					    		lyric = null;
					    	} finally {
					    		if (null != httpClient) {
									httpClient.getConnectionManager().shutdown();
					    		}
					    	}
			    		}
			    	}
				}

				// a track skipped meanwhile leaves the lyrics and the state to the current one
				synchronized (MediaPlayerService.this) {
					// Checked under the service lock, so a track skipped meanwhile cannot
					// overwrite the current track's lyrics or flag.
					if (getCurrentTrack() != track) {
						return;
					}
					mLyric = lyric;
					mLyricPrepared = true;
				}
            	mHandler.removeMessages(MSG_TRACK_RESOLVED);
    			Message msg =  mHandler.obtainMessage(MSG_TRACK_RESOLVED);
    			msg.obj = track;
            	mHandler.sendMessage(msg);
            	if (getCurrentTrack() == track) {
            		notifyChange(ACTION_LYRICS_LOADED);
            	}
			};
		};
		t.start();
	}
	
	
    /**
     * Resets the minute count, so isAutoStopEnabled turns false.
     */
    public void cancelAutoStop()
    {
    	mAutoStopMinutes = 0;
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(mAutoStopIntent);
    }
    
    public boolean isAutoStopEnabled()
    {
    	return mAutoStopMinutes > 0;
    }

    /**
     * Wakes the device after the given minutes. Example: 30 gives 1,800,000 ms. Because the same
     * PendingIntent is reused, a new call replaces the earlier alarm. When it fires, the
     * SERVICECMD stop calls cancelAutoStop.
     */
    public void setAutoStopMinutes(int minutes)
    {
    	mAutoStopMinutes = minutes;
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 60 * 1000 * minutes, 
                mAutoStopIntent);
    }
}
