/*
 * Drives the real download service against the stub server and reads each outcome back through the
 * notifications the service posts. Songs are queued from the song board or by direct addDownload
 * calls. The queue-complete notification's intent carries a title and a serialized list of
 * entries, which the test turns into "name:result" text and also hands to the results screen. The
 * downloading notification's intent opens the download board with its skip, stop and abort
 * buttons. Latches handed to the stub server hold downloads part-way while a board is inspected,
 * and finally blocks release them.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.velrovo.musicgo.DownloadService.DownloadEntry;
import cn.velrovo.musicgo.stub.StubServer;
import cn.velrovo.musicgo.util.PrefUtil;

import com.wiyun.game.WiGame;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The download queue, its board and its results, on the real bound DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The layout resource ids double as the notification ids, since opened() looks notifications
     * up by these values.
     */
    private static final int DOWNLOADING = R.layout.notification_downloading;
    private static final int COMPLETE = R.layout.notification_download_queue_complete;

    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The intent a notification opens, once it is posted. */
    private static Intent opened(int id) throws Exception {
        // A notification still showing from earlier satisfies this wait at once, so cases clear or
        // cancel it before waiting for a new one.
        assertTrue(Host.waitFor(() -> notifications().getNotification(id) != null));
        Notification n = notifications().getNotification(id);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** "name:result" for each entry of the queue-complete notification's results. */
    @SuppressWarnings("unchecked")
    private static String results(Intent complete) {
        // Entries are joined with single spaces, e.g. a failed song then a downloaded one give "No
        // Such Song:1 Seoul Rain:0"; across these cases 0 is downloaded, 1 failed, 2 skipped or
        // aborted and 3 left queued at a stop.
        StringBuilder sb = new StringBuilder();
        for (DownloadEntry e : (List<DownloadEntry>) complete.getSerializableExtra("results")) {
            sb.append(sb.length() > 0 ? " " : "").append(e.name).append(':').append(e.result);
        }
        return sb.toString();
    }

    private static String page(int lyricsId) {
        // For example page(1203401) is the stub's song page URL followed by "1203401.html".
        return StubServer.SONG_PAGE_URL + lyricsId + ".html";
    }

    @Test
    public void songFromBoardDownloadsWithTagLyricsAndAchievement() throws Exception {
        Host.phone();
        Context app = RuntimeEnvironment.getApplication();
        // The WiGame lists are static and outlive a case, so they are emptied before counting what
        // this download adds.
        WiGame.sUnlockedAchievements.clear();
        WiGame.sSubmittedScores.clear();
        // Starting the stored total at 49 lets one download bring it to 50, the number the
        // achievement and the submitted score are checked against.
        PrefUtil.setEncryptedIntPref(app, "pref.total.download", 49);
        Host.bound(DownloadService.class);
        SongBoard board = SongBoardTest.open(SongBoardTest.song("晴天的风", "林晓雨", "雨季", 1203401, true));
        View download = board.findViewById(R.id.btn_download);
        // The download button shows only once the board has loaded, so the click waits for it.
        assertTrue(Host.waitFor(() -> download.getVisibility() == View.VISIBLE));
        download.performClick();
        Intent complete = opened(COMPLETE);

        // The MP3 is named after the title alone while the lyrics file is "artist - title.lrc",
        // each in its own preference folder.
        File mp3 = new File(PrefUtil.getDownloadFolder(app), "晴天的风.mp3");
        AbstractID3v2 tag = new MP3File(mp3).getID3v2Tag();
        assertEquals("晴天的风|林晓雨|雨季", tag.getSongTitle() + "|" + tag.getLeadArtist() + "|" + tag.getAlbumTitle());
        File lrc = new File(PrefUtil.getLyricsFolder(app), "林晓雨 - 晴天的风.lrc");
        assertTrue(new String(Files.readAllBytes(lrc.toPath()), "utf-8").contains("[00:01.00]风从晴天里吹来"));

        // the count and the achievement follow the notification on the service's thread
        assertTrue(Host.waitFor(() -> !WiGame.sSubmittedScores.isEmpty()));
        assertEquals(50, PrefUtil.getEncrytedIntPref(app, "pref.total.download", 0));
        assertEquals(Collections.singletonList("ee9c5426d40dd186"), WiGame.sUnlockedAchievements);
        assertEquals(50, WiGame.sSubmittedScores.get(0).score);

        DownloadResults results = Robolectric.buildActivity(DownloadResults.class, complete).setup().get();
        ListView list = results.getListView();
        assertEquals("Total 1: 1 downloaded, 0 failed, 0 aborted | 晴天的风 | Downloaded",
                Host.texts(results.findViewById(R.id.tv_title)) + " | "
                        + Host.texts(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void unknownSongFailsAloneAndResultsRequeueOnlyFailures() throws Exception {
        Host.phone();
        Context app = RuntimeEnvironment.getApplication();
        List<String> failed = Collections.synchronizedList(new ArrayList<String>());
        // Records the title from every failure broadcast; the list is synchronized because the
        // test thread reads it while broadcasts keep arriving.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed.add(intent.getStringExtra("track_title"));
            }
        }, new IntentFilter("cn.velrovo.musicgo.FILE_FAILED_DOWNLOAD"));
        DownloadService service = Host.bound(DownloadService.class);
        service.addDownload("No Such Song", "Nobody", "", 0, null);
        service.addDownload("Seoul Rain", "Min Seo", "First Snow", 5520310, null); // found by the MP3 search
        Intent complete = opened(COMPLETE);
        // The unknown song fails without stopping the queue: the song after it still downloads.
        assertEquals("No Such Song:1 Seoul Rain:0", results(complete));
        assertTrue(new File(PrefUtil.getDownloadFolder(app), "Seoul Rain.mp3").exists());
        assertTrue(Host.waitFor(() -> failed.equals(Arrays.asList("No Such Song"))));

        DownloadResults screen = Robolectric.buildActivity(DownloadResults.class, complete).setup().get();
        // Runs the main-thread work the results screen posted, after which the complete
        // notification is gone, so the next opened(COMPLETE) waits for a fresh one.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications().getNotification(COMPLETE));
        ListView list = screen.getListView();
        assertEquals("No Such Song | Failed | Tap to download again",
                Host.texts(list.getAdapter().getView(0, null, list)));
        // Clicking the downloaded row at position 1 queues nothing; clicking the failed row at
        // position 0 queues it again.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        // only the failed song comes round again
        assertEquals("No Such Song:1", results(opened(COMPLETE)));
        // The second failure of the same song is broadcast again, making two titles.
        assertTrue(Host.waitFor(() -> failed.size() == 2));
    }

    @Test
    public void boardSkipsThenStopsAndSavesForTheNextRun() throws Exception {
        Host.phone();
        Context app = RuntimeEnvironment.getApplication();
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        // The first download is held on this latch while its board is read.
        StubServer.sMp3Gate = first;
        DownloadService service = Host.bound(DownloadService.class);
        try {
            service.addDownload("晴天的风", "林晓雨", "雨季", 1203401, page(1203401));
            service.addDownload("夜航船", "陈默", "夜航", 2310455, page(2310455));
            service.addDownload("1999", "周小北", "北方", 3320178, page(3320178));
            // Progress above zero means the first song has started and is now held part-way.
            assertTrue(Host.waitFor(() -> service.getCurrentProgress() > 0));
            DownloadBoard board = Robolectric.buildActivity(DownloadBoard.class, opened(DOWNLOADING)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Advances the main clock by a second so the board's delayed work runs before the bar
            // is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            MGProgressBar bar = board.findViewById(R.id.mpb_download);
            // The held song is part-way through, so progress lies strictly between 0 and 100 and
            // the bar's text is that percentage.
            assertTrue(bar.getProgress() > 0 && bar.getProgress() < 100);
            assertEquals(service.getCurrentProgress() + "%", bar.getText());
            assertEquals("Downloading 晴天的风 | 2 waiting in the queue", Host.texts(board.findViewById(R.id.tv_title))
                    + " | " + Host.texts(board.findViewById(R.id.tv_subtitle)));
            board.findViewById(R.id.btn_skip).performClick();
            assertTrue(board.isFinishing());
            // The second latch replaces the first before the first opens, so the next song is held
            // in turn.
            StubServer.sMp3Gate = second;
            first.countDown();
            // Skip drops the current song and the queue moves on to 夜航船.
            assertTrue(Host.waitFor(() -> "夜航船".equals(service.getCurrentName()) && service.getCurrentProgress() > 0));

            board = Robolectric.buildActivity(DownloadBoard.class, opened(DOWNLOADING)).setup().get();
            // Stop ends the run, leaving the current and waiting songs saved.
            board.findViewById(R.id.btn_stop).performClick();
            assertTrue(board.isFinishing());
        } finally {
            // Clearing the gate and counting both latches down frees any download still held, even
            // when an assertion above fails.
            StubServer.sMp3Gate = null;
            first.countDown();
            second.countDown();
        }
        Intent complete = opened(COMPLETE);
        // The skipped song counts as neither downloaded nor failed; the two others are saved for
        // later.
        assertEquals("Total 3: 0 downloaded, 0 failed, 2 saved for later", complete.getStringExtra("title"));
        assertEquals("晴天的风:2 夜航船:3 1999:3", results(complete));

        // the next run: the next download brings the saved queue back first
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(COMPLETE);
        // Cancelling the earlier notification above makes the next opened(COMPLETE) wait for the
        // new run's result.
        DownloadService next = Host.bound(DownloadService.class);
        next.addDownload("Summer Letter", "Aoi Hoshino", "Blue Hour", 4410021, page(4410021));
        // The two saved songs come back ahead of the new one and all three download.
        assertEquals("夜航船:0 1999:0 Summer Letter:0", results(opened(COMPLETE)));
        assertTrue(new File(PrefUtil.getDownloadFolder(app), "1999.mp3").exists());
    }

    @Test
    public void boardAbortsAll() throws Exception {
        Host.phone();
        CountDownLatch gate = new CountDownLatch(1);
        StubServer.sMp3Gate = gate;
        DownloadService service = Host.bound(DownloadService.class);
        try {
            service.addDownload("北方的北方", "周小北", "北方", 3320177, page(3320177));
            service.addDownload("First Snow", "Min Seo", "First Snow", 5520311, page(5520311));
            assertTrue(Host.waitFor(() -> service.getCurrentProgress() > 0));
            DownloadBoard board = Robolectric.buildActivity(DownloadBoard.class, opened(DOWNLOADING)).setup().get();
            // Abort ends both the held song and the waiting one, so each gets 2.
            board.findViewById(R.id.btn_abort).performClick();
            assertTrue(board.isFinishing());
        } finally {
            StubServer.sMp3Gate = null;
            gate.countDown();
        }
        Intent complete = opened(COMPLETE);
        assertEquals("Total 2: 0 downloaded, 0 failed, 2 aborted", complete.getStringExtra("title"));
        assertEquals("北方的北方:2 First Snow:2", results(complete));
    }

    @Test
    public void songWithNoArtistAndASingleDigitLyricsId() throws Exception {
        Host.phone();
        CountDownLatch gate = new CountDownLatch(1);
        StubServer.sMp3Gate = gate;
        DownloadService service = Host.bound(DownloadService.class);
        try {
            // The lyrics id 7 differs from the page's id 1203401, and the artist is null.
            service.addDownload("晴天的风", null, "雨季", 7, page(1203401));
            assertTrue(Host.waitFor(() -> service.getCurrentProgress() > 0));
            // Queue lookups match the null artist only; the same title under its real artist
            // counts as not queued.
            assertTrue(service.isQueued("晴天的风", null));
            assertFalse(service.isQueued("晴天的风", "林晓雨"));
        } finally {
            StubServer.sMp3Gate = null;
            gate.countDown();
        }
        assertEquals("晴天的风:0", results(opened(COMPLETE)));
    }

    @Test
    public void boardBeforeTheServiceConnects() throws Exception {
        Host.phone();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DownloadService.class));
        // The service can't bind, so the board opens with no service behind it.
        DownloadBoard board = Robolectric.buildActivity(DownloadBoard.class).setup().get();
        app.sendBroadcast(new Intent("cn.velrovo.musicgo.FILE_START_DOWNLOADING"));
        shadowOf(Looper.getMainLooper()).idle();
        MGProgressBar bar = board.findViewById(R.id.mpb_download);
        // With no service the start broadcast leaves the bar at 0%.
        assertEquals("0%", bar.getText());
        board.findViewById(R.id.btn_skip).performClick();
        // Skip with no service leaves the board open.
        assertFalse(board.isFinishing());

        // the bar taken off the window and put back measures and draws again
        ViewGroup parent = (ViewGroup) bar.getParent();
        int index = parent.indexOfChild(bar);
        parent.removeView(bar);
        parent.addView(bar, index);
        // Measures at most 480 px wide with no height limit, lays out at the measured size and
        // draws onto a canvas with no bitmap.
        bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
        bar.draw(new android.graphics.Canvas());
    }
}
