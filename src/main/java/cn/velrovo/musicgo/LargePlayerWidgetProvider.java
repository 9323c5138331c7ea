/*
 * Drives the large home-screen player widget. Given the player service, performUpdate builds a
 * RemoteViews from the playback position, the current lyric line, the repeat and shuffle modes,
 * and the track title and artwork. It then attaches button PendingIntents through linkViews and
 * pushes the result with pushUpdate. System update requests and the service-started broadcast
 * become a SERVICECMD broadcast asking the service to refresh, and an artwork-downloaded broadcast
 * redraws the widget when the file matches the current track. While music plays with the screen
 * on, a Handler re-runs performUpdate about once a second, and the parsed lyric, last service and
 * artwork file name are kept in fields between updates.
 */
package cn.velrovo.musicgo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.velrovo.musicgo.util.Lyric;
import cn.velrovo.musicgo.util.MusicUtils;
import cn.velrovo.musicgo.util.PrefUtil;
import cn.velrovo.musicgo.util.Utilities;

import java.io.File;

public class LargePlayerWidgetProvider extends AppWidgetProvider {
    /**
     * Identifies this provider when looking up placed widget ids in hasInstances and pushUpdate.
     */
    static final ComponentName THIS_APPWIDGET = new ComponentName("cn.velrovo.musicgo",
            "cn.velrovo.musicgo.LargePlayerWidgetProvider");

    public static final String CMDAPPWIDGETUPDATE = "large_widget_update";

    private static LargePlayerWidgetProvider sInstance;

    /**
     * Lazily created shared instance; keeping one object keeps the cached lyric, service and
     * handler ticks across updates.
     */
    static synchronized LargePlayerWidgetProvider getInstance() {
        if (sInstance == null) {
            sInstance = new LargePlayerWidgetProvider();
        }
        return sInstance;
    }

    private MediaPlayerService mService;
    private String mTrackArtworkName;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("cn.velrovo.musicgo.ACTION_ARTWORK_DOWNLOADED".equals(action)) {
            if (MediaPlayerService.sService != null) {
                // With no artwork name recorded yet, any download triggers a redraw. Otherwise
                // only a file whose last path component equals the current track's artwork name
                // does.
                if (TextUtils.isEmpty(mTrackArtworkName)) {
                    performUpdate(MediaPlayerService.sService, null);
                } else {
                    String artworkPath = intent.getStringExtra("artwork_file");
                    String artworkName = Utilities.lastPathComponent(artworkPath);
                    if (mTrackArtworkName.equals(artworkName)) {
                        performUpdate(MediaPlayerService.sService, null);
                    }
                }
            }
        } else if ("cn.velrovo.musicgo.SERVICE_STARTED".equals(action)) {
            // Asks the now-running service to refresh the widget using the same command as
            // onUpdate. Registered-only delivery limits it to receivers registered at runtime.
            Intent i = new Intent("cn.velrovo.musicgo.SERVICECMD");
            i.putExtra("command", CMDAPPWIDGETUPDATE);
            i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            context.sendBroadcast(i);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        requestUpdate(context, CMDAPPWIDGETUPDATE, appWidgetIds);
    }

    static void requestUpdate(Context context, String command, int[] appWidgetIds) {
        // The service is started first because only runtime-registered receivers can get the
        // registered-only command.
        MediaPlayerService.startService(context);

        Intent i = new Intent("cn.velrovo.musicgo.SERVICECMD");
        i.putExtra("command", command);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(i);
    }

    void notifyChange(MediaPlayerService service, String what) {
        // Skips all work when no widget of this provider is placed. Change types other than the
        // four listed are ignored.
        if (hasInstances(service, THIS_APPWIDGET)) {
            if ("cn.velrovo.musicgo.PLAYBACK_COMPLETE".equals(what)
                    || "cn.velrovo.musicgo.STATE_CHANGED".equals(what)) {
                performUpdate(service, null);
            } else if ("cn.velrovo.musicgo.LYRICS_LOADED".equals(what)
                    || "cn.velrovo.musicgo.META_CHANGED".equals(what)) {
                // Drop the cached lyric so that performUpdate parses the newly loaded text, or
                // the new track's, which has none until its lyrics are loaded.
                mLyric = null;
                performUpdate(service, null);
            }
        }
    }

    void performUpdate(MediaPlayerService service, int[] appWidgetIds) {
        mService = service;

        final RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.widget_player_large);
        Resources res = service.getResources();

        boolean isPlaying = service.isPlaying();

        // Splits both times into minutes and seconds, e.g. a position of 125000 ms and a duration
        // of 245000 ms show as 02:05 / 04:05.
        int position = (int) service.position();
        long milliSeconds = service.duration();
        int second = position / 1000;
        int minute = second / 60;
        second = second % 60;
        long duration = milliSeconds / 1000;
        long durationMin = duration / 60;
        duration = milliSeconds / 1000 % 60;
        views.setTextViewText(R.id.tv_time, String.format("%02d:%02d / %02d:%02d", minute, second, durationMin,
                duration));

        if (isPlaying) {
            views.setImageViewResource(R.id.btn_toggle, R.drawable.btn_widget_pause);
            // The next tick is queued only while playing with the screen on. Removing pending
            // ticks first keeps at most one queued, however often updates arrive.
            if (service.isScreenOn()) {
                // Refresh the progress once a second while playing
                mHandler.removeMessages(UPDATE_UI);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_UI), 1000);
            }
        } else {
            views.setImageViewResource(R.id.btn_toggle, R.drawable.btn_widget_playing);
        }

        // The lyric is parsed once and reused until LYRICS_LOADED or META_CHANGED clears it.
        if (mLyric == null) {
            String rawLyric = service.getCurrentLyric();
            if (!TextUtils.isEmpty(rawLyric)) {
                // An empty or missing lyric leaves mLyric null, so each later update tries again
                // until text is available.
                mLyric = new Lyric(rawLyric.getBytes());
            }
        }

        if (mLyric != null && mLyric.getLineCount() > 0) {
            // Moves the lyric cursor to the playback position so the line shown follows the song;
            // a null line shows as blank.
            mLyric.seekByTime(position);
            String lyricLine = mLyric.getCurrentLine();
            if (lyricLine == null)
                lyricLine = "";
            views.setTextViewText(R.id.tv_widget_lyric, lyricLine);
        } else {
            views.setTextViewText(R.id.tv_widget_lyric, res.getText(R.string.no_lyrics_widget));
        }

        // Mode values other than the listed constants leave the button image from the layout.
        switch (service.getRepeatMode()) {
            case MediaPlayerService.REPEAT_NONE:
                views.setImageViewResource(R.id.btn_repeat_mode, R.drawable.btn_repeat_none);
                break;
            case MediaPlayerService.REPEAT_CURRENT:
                views.setImageViewResource(R.id.btn_repeat_mode, R.drawable.btn_repeat_one);
                break;
            case MediaPlayerService.REPEAT_ALL:
                views.setImageViewResource(R.id.btn_repeat_mode, R.drawable.btn_repeat);
                break;
        }

        switch (service.getShuffleMode()) {
            case MediaPlayerService.SHUFFLE_NONE:
                views.setImageViewResource(R.id.btn_shuffle_mode, R.drawable.btn_sequential);
                break;
            case MediaPlayerService.SHUFFLE_NORMAL:
                views.setImageViewResource(R.id.btn_shuffle_mode, R.drawable.btn_shuffle);
                break;
        }

        // With no track, the widget shows the unknown-album image and the app name.
        Track track = service.getCurrentTrack();
        if (track == null) {
            views.setImageViewResource(R.id.artwork, R.drawable.albumart_mp_unknown);
            views.setTextViewText(R.id.tv_track, service.getString(R.string.app_name));
        } else {
            // Stored so onReceive can match a later artwork download to this track.
            mTrackArtworkName = track.getLocalArtworkFileName();
            Bitmap artwork = MusicUtils.getArtwork(service, track.id, track.albumId);
            // Falls back in order: artwork from MusicUtils, then the file in the artwork folder,
            // then a download request plus a copy of the default artwork.
            if (artwork == null) {
                File f = new File(PrefUtil.getArtworkFolder(service), mTrackArtworkName);
                if (f.exists()) {
                    // A bitmap too large to decode leaves artwork null, so the default-artwork
                    // branch below still runs.
                    try {
                        artwork = BitmapFactory.decodeFile(f.getAbsolutePath());
                    } catch (OutOfMemoryError e) {
                    }
                }
                if (artwork == null) {
                    String localTrack = null;
                    // Only a local path supplies a file name to the downloader; http and content
                    // URLs send null alongside the name, artist and album.
                    if (track.url != null && !track.url.startsWith("http://") && !track.url.startsWith("content://")) {
                        localTrack = Utilities.lastPathComponent(track.url);
                    }
                    if (MediaPlayerService.sArtworkDownloader != null) {
                        MediaPlayerService.sArtworkDownloader
                                .addDownload(localTrack, track.name, track.artist, track.album);
                    }
                    artwork = Bitmap.createBitmap(MusicUtils.getDefaultArtwork(service));
                }
            }
            views.setImageViewBitmap(R.id.artwork, artwork);
            views.setTextViewText(R.id.tv_track, track.name == null ? "" : track.name);
        }

        linkViews(service, views);
        pushUpdate(service, THIS_APPWIDGET, appWidgetIds, views, isPlaying);
    }

    private Lyric mLyric = null;

    /**
     * Message code for the once-a-second refresh queued by performUpdate.
     */
    private final int UPDATE_UI = 0;
    private final int SECOND = 60;

    /**
     * Each tick redraws with the last service seen. Ticks stop once performUpdate no longer queues
     * the next, that is when playback stops or the screen is off.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mService != null && hasInstances(mService, THIS_APPWIDGET)) {
                performUpdate(mService, null);
            }
        }

    };

    /**
     * True when at least one widget of the given provider is placed.
     */
    static boolean hasInstances(Context context, ComponentName provider) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = gm.getAppWidgetIds(provider);
        return (appWidgetIds.length > 0);
    }

    static void linkViews(Context context, RemoteViews views) {
        PendingIntent pendingIntent;

        /* Go to the main */
        Intent mainIntent = new Intent(context, Dummy.class);
        // Tapping the artwork starts the Dummy activity.
        pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
        views.setOnClickPendingIntent(R.id.artwork, pendingIntent);

        /* Next song */
        Intent nextIntent = new Intent("cn.velrovo.musicgo.SERVICECMD.next");
        nextIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        // Each button Intent has its own action, so the shared request code 0 still yields a
        // separate PendingIntent per button.
        pendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
        views.setOnClickPendingIntent(R.id.btn_next_song, pendingIntent);

        /* Previous song */
        Intent prevIntent = new Intent("cn.velrovo.musicgo.SERVICECMD.previous");
        prevIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        pendingIntent = PendingIntent.getBroadcast(context, 0, prevIntent, 0);
        views.setOnClickPendingIntent(R.id.btn_prev_song, pendingIntent);

        /* Play and pause */
        Intent playIntent = new Intent("cn.velrovo.musicgo.SERVICECMD.toggle");
        playIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        pendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, 0);
        views.setOnClickPendingIntent(R.id.btn_toggle, pendingIntent);

        /* Repeat */
        Intent repeatIntent = new Intent("cn.velrovo.musicgo.SERVICECMD.repeat");
        repeatIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        pendingIntent = PendingIntent.getBroadcast(context, 0, repeatIntent, 0);
        views.setOnClickPendingIntent(R.id.btn_repeat_mode, pendingIntent);

        /* Shuffle */
        Intent shuffleIntent = new Intent("cn.velrovo.musicgo.SERVICECMD.shuffle");
        shuffleIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        pendingIntent = PendingIntent.getBroadcast(context, 0, shuffleIntent, 0);
        views.setOnClickPendingIntent(R.id.btn_shuffle_mode, pendingIntent);

    }

    /**
     * Null ids mean every placed instance of the provider, and an empty id list skips the update.
     */
    static void pushUpdate(Context context, ComponentName provider, int[] appWidgetIds, RemoteViews views,
            boolean isPlaying) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        if (appWidgetIds == null) {
            appWidgetIds = gm.getAppWidgetIds(provider);
        }
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            gm.updateAppWidget(appWidgetIds, views);
        }
    }

}
