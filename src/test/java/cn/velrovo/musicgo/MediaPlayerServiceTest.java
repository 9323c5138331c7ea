/*
 * Exercises MediaPlayerService through its binder, IMediaPlayerService, and through the broadcasts
 * it listens for. Robolectric's media player reports a fixed duration for every source, and the
 * test server answers song pages, MP3s and lyrics. setUp creates the service without starting it.
 * Tests then open lists, move between tracks, and drive the main looper so that posted work runs.
 * The helpers online and local build tracks the two ways the app does. Preferences, saved lyrics
 * files and WiGame's achievement list carry state across steps, so the test that counts plays
 * resets them first.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.velrovo.musicgo.stub.StubServer;
import cn.velrovo.musicgo.util.PrefUtil;
import cn.velrovo.musicgo.util.Utilities;

import com.wiyun.game.WiGame;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<MediaPlayerService> mController;
    private IMediaPlayerService mService;

    @Before
    public void setUp() throws Exception {
        // Host.phone points the app at the test server and mounts the SD card before the service
        // exists.
        Host.phone();
        mController = Robolectric.buildService(MediaPlayerService.class).create();
        // The binder from onBind is the same interface the app's screens bind to; calling onBind
        // directly skips bindService.
        mService = (IMediaPlayerService) mController.get().onBind(null);
    }

    /** A track as SongBoard builds it. */
    static Track online(String name, String artist, String album, int lyricsId) {
        // The page URL is built from the lyrics id, and the service resolves it to an MP3 itself.
        // For example, id 1203401 gives page 1203401.html, which the test later finds playing as
        // MP3_URL + "1203401.mp3".
        return new Track(name, StubServer.SONG_PAGE_URL + lyricsId + ".html", artist, album, lyricsId, -1L, -1L);
    }

    static Track local(long id) {
        // The id names both the track and its file, so local(2) is "t2" at /sdcard/Music/t2.mp3
        // with artist "a"; that artist is why t1's lyrics file is named "a - t1.lrc".
        Track t = new Track("t" + id, null, "a", "b", 0, id, 0);
        t.url = "/sdcard/Music/t" + id + ".mp3";
        return t;
    }

    /** Lets the service's delayed open run, then waits until the track plays. */
    static boolean playing(IMediaPlayerService s) throws Exception {
        // Host.waitFor then keeps idling the looper between real sleeps, because resolving a track
        // and fetching its lyrics go through the app's worker threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return Host.waitFor(() -> s.isPlaying());
    }

    private void command(String cmd) {
        // Idling delivers the SERVICECMD broadcast to the service's receiver before the caller
        // asserts.
        mApp.sendBroadcast(new Intent(MediaPlayerService.SERVICECMD).putExtra("command", cmd));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void append(Track... tracks) {
        // The tracks go as a parcelable ArrayList under "track_list"; idling lets the receiver
        // append them before returning.
        mApp.sendBroadcast(new Intent(MediaPlayerService.SERVICECMD).putExtra("command", "append_tracks")
                .putParcelableArrayListExtra("track_list", new ArrayList<Track>(Arrays.asList(tracks))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> names() throws Exception {
        List<String> names = new ArrayList<String>();
        // getCurrentList yields untyped rows, hence the cast for each one.
        for (Object t : mService.getCurrentList()) {
            names.add(((Track) t).name);
        }
        return names;
    }

    @Test
    public void playsOnlineList() throws Exception {
        // Lyrics already saved for the second song must take precedence over the server, as the
        // later check for "local line" shows.
        File lrc = new File(PrefUtil.getLyricsFolder(mApp), "陈默 - 夜航船.lrc");
        Utilities.saveFile("[00:01.00]local line".getBytes("utf-8"), lrc, true);
        mService.openList(Arrays.asList(online("晴天的风", "林晓雨", "雨季", 1203401),
                online("夜航船", "陈默", "夜航", 2310455)), 0);
        // Index 0 starts the first song: its page resolves to an MP3 named by the lyrics id, and
        // its lyrics are downloaded and saved.
        assertTrue(playing(mService));
        assertEquals(StubServer.MP3_URL + "1203401.mp3", mService.getCurrentUrl());
        // lyrics downloaded by lyrics id and saved as "artist - name.lrc"
        assertTrue(mService.getCurrentLyric().contains("[00:04.50]吹过我们的街角"));
        assertTrue(new File(PrefUtil.getLyricsFolder(mApp), "林晓雨 - 晴天的风.lrc").exists());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(MediaPlayerService.PLAYBACKSERVICE_STATUS);
        assertTrue(Host.texts(n.contentView.apply(mApp, null)).contains("晴天的风"));

        mService.pause();
        assertEquals(MediaPlayerService.STATE_PAUSE, mService.getState());
        assertFalse(mService.isPlaying());
        // Pausing removes the status notification; toggle then resumes playback.
        assertNull(shadowOf(nm).getNotification(MediaPlayerService.PLAYBACKSERVICE_STATUS));
        mService.toggle();
        assertTrue(mService.isPlaying());
        // seek returns the position it was given; idling lets the change reach position().
        assertEquals(5000, mService.seek(5000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, mService.position());

        // The "next" broadcast moves to the second song, whose lyrics come from the file saved
        // above.
        command("next");
        assertEquals("夜航船", mService.getCurrentName());
        assertTrue(playing(mService));
        assertEquals("[00:01.00]local line", mService.getCurrentLyric());
        mService.jump(0);
        assertEquals("晴天的风", mService.getCurrentName());
        assertTrue(playing(mService));
        command("stop");
        assertEquals(MediaPlayerService.STATE_IDLE, mService.getState());
        assertFalse(mService.isPlaying());

        // a one-digit lyrics id finds no lyrics, and the track still plays
        Track resolved = online("旧城南路", "林晓雨", "雨季", 7);
        // With urlResolved set, the service plays this URL as given instead of fetching the song
        // page.
        resolved.url = StubServer.MP3_URL + "1203402.mp3";
        resolved.urlResolved = true;
        mService.openList(Arrays.asList(resolved), 0);
        assertTrue(playing(mService));
        assertNull(mService.getCurrentLyric());
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndCountsPlays() throws Exception {
        // One-second tracks let each idleFor(1000) below carry a playing track to its end.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The stored count starts at 97. Two track ends unlock nothing, and the third unlocks
        // exactly one achievement.
        PrefUtil.setEncryptedIntPref(mApp, "pref.total.played", 97);
        WiGame.sUnlockedAchievements.clear();
        // Start at index 1 (t2), the last track, so that the wrap and stop cases below happen at
        // list end.
        mService.openList(Arrays.asList(local(1), local(2)), 1);
        mService.setRepeatMode(MediaPlayerService.REPEAT_CURRENT);
        assertTrue(playing(mService));
        // With REPEAT_CURRENT, the ended track at index 1 is played again rather than moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, mService.getCurrentPosition());
        // the service keeps the phone awake from the end of a track until the next one plays
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Switching to REPEAT_ALL while the replay is pending: once it plays, the wake lock is
        // released.
        mService.setRepeatMode(MediaPlayerService.REPEAT_ALL);
        assertTrue(playing(mService));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Under REPEAT_ALL the end of the last track wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, mService.getCurrentPosition());
        assertTrue(WiGame.sUnlockedAchievements.isEmpty());
        mService.jump(1);
        mService.setRepeatMode(MediaPlayerService.REPEAT_NONE);
        assertTrue(playing(mService));
        // Under REPEAT_NONE the end of the last track stops the service, and that third end
        // unlocks the single asserted achievement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MediaPlayerService.STATE_IDLE, mService.getState());
        assertEquals(Arrays.asList("21a0d084b5f44078"), WiGame.sUnlockedAchievements);

        // forced moves wrap whatever the repeat mode
        mService.next();
        // From index 1, next wraps to 0, and "previous" from 0 wraps back to 1.
        assertEquals(0, mService.getCurrentPosition());
        command("previous");
        assertEquals(1, mService.getCurrentPosition());
    }

    @Test
    public void shuffleAppendRemoveAndRestart() throws Exception {
        // Four local tracks, with index 2 (t3) current.
        mService.openList(Arrays.asList(local(1), local(2), local(3), local(4)), 2);
        // One shuffle and one repeat broadcast leave shuffle at SHUFFLE_NORMAL and repeat at
        // REPEAT_ALL, both stored in preferences, while t3 stays current.
        mApp.sendBroadcast(new Intent(MediaPlayerService.SHUFFLE_ACTION));
        mApp.sendBroadcast(new Intent(MediaPlayerService.REPEAT_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t3", mService.getCurrentName());
        assertEquals(MediaPlayerService.SHUFFLE_NORMAL, PrefUtil.getIntPref(mApp, "pref.shuffle.mode", 0));
        assertEquals(MediaPlayerService.REPEAT_ALL, PrefUtil.getIntPref(mApp, "pref.repeat.mode", 0));

        // append as SongBoard sends it, after moving on: the known id 2 is skipped, the current track kept
        for (int i = 5; i < 8; i++) {
            // Each round appends local(2), already queued by id, plus a new local and an online
            // track. Three rounds therefore add t5, s5, t6, s6, t7, s7 after t4, whichever track
            // shuffle has made current.
            mService.next();
            String current = mService.getCurrentName();
            append(local(2), local(i), online("s" + i, "陈默", "夜航", 2310455));
            assertEquals(current, mService.getCurrentName());
        }
        assertEquals(Arrays.asList("t1", "t2", "t3", "t4", "t5", "s5", "t6", "s6", "t7", "s7"), names());

        String removed = mService.getCurrentName();
        // Removing the current row leaves 9 of the 10 tracks and makes another track current.
        mService.removeTracksAt(new int[] {mService.getCurrentPosition()});
        assertFalse(names().contains(removed));
        assertEquals(9, names().size());
        assertNotNull(mService.getCurrentName());
        // a row before the current one goes: the current track stays
        mService.jump(4);
        String current = mService.getCurrentName();
        // Row 1 lies before row 4, so the current index moves down by one while the track itself
        // stays.
        mService.removeTracksAt(new int[] {1});
        assertEquals(current, mService.getCurrentName());
        // and by id, as the remove_tracks command sends them
        List<?> rows = mService.getCurrentList();
        mApp.sendBroadcast(new Intent(MediaPlayerService.SERVICECMD).putExtra("command", "remove_tracks")
                .putExtra("track_id_array", new long[] {((Track) rows.get(0)).id, ((Track) rows.get(1)).id}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(current, mService.getCurrentName());
        assertEquals(6, names().size());
        List<String> kept = names();

        mController.destroy();
        // the phone restarts the sticky service with no intent
        mController = Robolectric.buildService(MediaPlayerService.class).create();
        // A null intent with start id 1 is what a sticky restart delivers; the new service must
        // reload the queue and both modes it saved.
        mController.get().onStartCommand(null, 0, 1);
        mService = (IMediaPlayerService) mController.get().onBind(null);
        assertEquals(kept, names());
        assertEquals(MediaPlayerService.SHUFFLE_NORMAL, mService.getShuffleMode());
        assertEquals(MediaPlayerService.REPEAT_ALL, mService.getRepeatMode());

        // emptied, the queue takes new tracks, with none current, and a restart finds it empty
        mService.setShuffleMode(MediaPlayerService.SHUFFLE_NONE);
        // Removing all six rows empties the queue, which getCurrentListUrl reports as a
        // zero-length array.
        mService.removeTracksAt(new int[] {0, 1, 2, 3, 4, 5});
        assertEquals(0, mService.getCurrentListUrl().length);
        append(local(8), local(9));
        assertEquals(Arrays.asList("t8", "t9"), names());
        mService.removeTracksAt(new int[] {0, 1});
        mController.destroy();
        mController = Robolectric.buildService(MediaPlayerService.class).create();
        // A fresh service that never got onStartCommand after the queue was emptied reports null,
        // not an empty list.
        mService = (IMediaPlayerService) mController.get().onBind(null);
        assertNull(mService.getCurrentList());

        // the SD card goes while a track deep in the list plays: the tracks appended next have none current
        mService.openList(Arrays.asList(local(1), local(2), local(3), local(4)), 3);
        // Ejecting the card while index 3 plays drops the old list, so the two appended tracks
        // become the whole queue.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        shadowOf(Looper.getMainLooper()).idle();
        append(local(5), local(6));
        assertNull(mService.getCurrentUrl());
        assertEquals(Arrays.asList("t5", "t6"), names());
    }

    /** The phone's MediaStore, whose look-up of t1 waits for the test. */
    public static class SlowMedia extends EditID3Test.Media {
        /**
         * sEntered signals that a look-up has reached t1's query. sGate holds it there until the
         * test releases it, or for at most ten seconds.
         */
        static final CountDownLatch sEntered = new CountDownLatch(1), sGate = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // args[0] is the file path. Only t1's look-up blocks, and every query returns null.
            if ("/sdcard/Music/t1.mp3".equals(args[0])) {
                sEntered.countDown();
                try {
                    sGate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }
    }

    @Test
    public void skippedTrackStillResolvingLeavesTheNextOneAlone() throws Exception {
        // Registering under the "media" authority routes the service's MediaStore queries to
        // SlowMedia.
        Robolectric.setupContentProvider(SlowMedia.class, "media");
        // Saved lyrics for t1 would show up on t2 if t1's late look-up were applied to whatever
        // track is current.
        Utilities.saveFile("[00:01.00]t1 line".getBytes("utf-8"), new File(PrefUtil.getLyricsFolder(mApp), "a - t1.lrc"), true);
        mService.openList(Arrays.asList(local(1), local(2)), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At this point t1's resolution is blocked inside the query.
        assertTrue(SlowMedia.sEntered.await(10, TimeUnit.SECONDS));
        mService.next();
        assertTrue(playing(mService));
        // After opening the gate, joining each thread with this name makes sure t1's delayed
        // result has been handled before the checks.
        SlowMedia.sGate.countDown();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("Resolve track HTTP thread".equals(t.getName())) {
                t.join(10000);
            }
        }
        assertEquals("t2", mService.getCurrentName());
        assertNull(mService.getCurrentLyric());
    }

    @Test
    public void autoStopAndPhoneCall() throws Exception {
        mService.openList(Arrays.asList(local(1)), 0);
        assertTrue(playing(mService));
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        mService.setAutoStopMinutes(30);
        assertTrue(mService.isAutoStopEnabled());
        // The alarm is set on the elapsed-realtime clock 30 minutes ahead. The check reads the
        // same clock, which Robolectric holds still unless the looper is advanced.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        mService.next(); // a change of track keeps the alarm
        assertTrue(playing(mService));
        assertNotNull(alarms.peekNextScheduledAlarm());
        mService.cancelAutoStop();
        assertNull(alarms.peekNextScheduledAlarm());
        mService.setAutoStopMinutes(1);
        // Firing the one-minute alarm by hand, then idling, stops playback, clears auto-stop and
        // leaves no alarm queued.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaPlayerService.STATE_IDLE, mService.getState());
        assertFalse(mService.isAutoStopEnabled());
        assertNull(alarms.peekNextScheduledAlarm());

        mService.play();
        assertTrue(playing(mService));
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // The service registered this listener with the TelephonyManager. Calling it as the phone
        // would, ringing pauses playback and idle resumes it.
        PhoneStateListener listener = shadowOf(tm).getListener();
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
        assertEquals(MediaPlayerService.STATE_PAUSE, mService.getState());
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(mService.isPlaying());
    }
}
