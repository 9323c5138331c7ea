/*
 * Tests the song board screen, which resolves a song's playable MP3 address and lyrics id and
 * returns them as its result. It also covers the board's play, add-to-playlist and download
 * buttons. The song helper builds the Song extra with or without a page URL on the stub content
 * server, open launches the board with it, and result waits until the board has set RESULT_OK. The
 * play intent is replayed into a Player to check that the bound MediaPlayerService ends up on the
 * resolved MP3 URL. line flattens a Track into one pipe-joined string, so all its fields compare
 * in one assertion.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import cn.velrovo.musicgo.html.Song;
import cn.velrovo.musicgo.stub.StubServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The song board, opened with the Song extra as OnlineLibrary sends it. */
@RunWith(RobolectricTestRunner.class)
public class SongBoardTest {

    /** A song of the content server's lists; withPage: its zhangmen page, as the lists carry it. */
    static Song song(String name, String artist, String album, int lyricsId, boolean withPage) {
        Song s = new Song();
        s.name = name;
        s.artist = artist;
        s.album = album;
        // Without a page the lyrics id is zeroed and the page URL empty. The address and id that
        // the board returns must then come from the server look-up, not from the extra.
        s.lyricsId = withPage ? lyricsId : 0;
        s.zhangmenUrl = withPage ? StubServer.SONG_PAGE_URL + lyricsId + ".html" : "";
        return s;
    }

    static SongBoard open(Song song) {
        return Robolectric.buildActivity(SongBoard.class, new Intent().putExtra("song", song)).setup().get();
    }

    private static Intent result(SongBoard board) throws Exception {
        // The result may not be set yet when setup returns, so waitFor polls the shadow's result
        // code until it reads RESULT_OK.
        assertTrue(Host.waitFor(() -> shadowOf(board).getResultCode() == Activity.RESULT_OK));
        return shadowOf(board).getResultIntent();
    }

    @Test
    public void handsBackUrlAndLyricsIdThenPlays() throws Exception {
        Host.phone();
        // from the zhangmen page
        SongBoard board = open(song("夜航船", "陈默", "夜航", 2310455, true));
        Intent data = result(board);
        assertEquals(StubServer.MP3_URL + "2310455.mp3", data.getStringExtra("song_url"));
        assertEquals(2310455, data.getIntExtra("song_lyrics_id", 0));
        // Play finishes the board and starts Player, and the test takes that started intent to
        // replay below.
        board.findViewById(R.id.btn_play).performClick();
        assertTrue(board.isFinishing());
        Intent play = shadowOf(board).getNextStartedActivity();
        assertEquals(Player.class.getName(), play.getComponent().getClassName());
        // the player plays that track, its URL resolved from its zhangmen page
        MediaPlayerService player = Host.bound(MediaPlayerService.class);
        Robolectric.buildActivity(Player.class, play).setup();
        // One simulated second of main-looper time lets the player act on the intent before the
        // URL is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.waitFor(() -> (StubServer.MP3_URL + "2310455.mp3").equals(player.getCurrentUrl())));
        List<Track> list = player.getCurrentList();
        assertEquals(1, list.size());
        // The one-track list keeps the song's name, artist, album, lyrics id and page URL exactly
        // as the board received them.
        assertEquals("夜航船|陈默|夜航|2310455|" + StubServer.SONG_PAGE_URL + "2310455.html", line(list.get(0)));

        // without a page: x?op=12 gives the URL and the lyrics id
        data = result(open(song("Paper Boats", "Northern Lane", "Harbour", 6630042, false)));
        assertEquals(StubServer.MP3_URL + "6630042.mp3", data.getStringExtra("song_url"));
        assertEquals(6630042, data.getIntExtra("song_lyrics_id", 0));
    }

    @Test
    public void unknownSongOrBrokenPageToastsAndCloses() throws Exception {
        Host.phone();
        // No id, no page and an unknown name: the look-up finds nothing, so the board must toast,
        // cancel and finish.
        SongBoard board = open(song("No Such Song", "Nobody", "", 0, false));
        assertTrue(Host.waitFor(board::isFinishing));
        assertEquals("Failed to get the song's address", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(board).getResultCode());
        // a name with '&' is asked for whole: cut there, it would be given Paper Boats
        board = open(song("Paper Boats&Co", "", "", 0, false));
        assertTrue(Host.waitFor(board::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(board).getResultCode());

        // Toasts are reset so that the latest toast read below can only come from the failed page
        // fetch.
        ShadowToast.reset();
        // The stub is told to answer the next request for the page URL with a 404.
        Host.server().failNext(StubServer.SONG_PAGE_URL, 404);
        board = open(song("夜航船", "陈默", "夜航", 2310455, true));
        assertTrue(Host.waitFor(board::isFinishing));
        assertEquals("Failed to get the song's address", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToPlaylistAppendsToRunningPlayer() throws Exception {
        Host.phone();
        // The service is only created, neither bound nor started, and the add-to-playlist click
        // must still give it a one-track list.
        MediaPlayerService player = Robolectric.buildService(MediaPlayerService.class).create().get();
        SongBoard board = open(song("Summer Letter", "Aoi Hoshino", "Blue Hour", 4410021, true));
        board.findViewById(R.id.btn_add_to_playlist).performClick();
        assertTrue(board.isFinishing());
        assertTrue(Host.waitFor(() -> player.getCurrentList() != null));
        List<Track> list = player.getCurrentList();
        assertEquals(1, list.size());
        assertEquals("Summer Letter|Aoi Hoshino|Blue Hour|4410021|" + StubServer.SONG_PAGE_URL + "4410021.html",
                line(list.get(0)));
    }

    @Test
    public void downloadSaysQueuedAlreadyOrNoSdCard() throws Exception {
        Host.phone();
        DownloadService service = Host.bound(DownloadService.class);
        // The latch goes onto the stub server before the download is added and is counted down
        // only in finally. After that the test waits for the service to stop downloading.
        CountDownLatch gate = new CountDownLatch(1);
        StubServer.sMp3Gate = gate;
        try {
            service.addDownload("旧城南路", "林晓雨", "雨季", 1203402, StubServer.SONG_PAGE_URL + "1203402.html");
            SongBoard board = open(song("旧城南路", "林晓雨", "雨季", 1203402, true));
            View download = board.findViewById(R.id.btn_download);
            // The download button is only clicked once it is visible, which the test waits for.
            assertTrue(Host.waitFor(() -> download.getVisibility() == View.VISIBLE));
            download.performClick();
            // The song already queued under the same name must give the "already" toast and close
            // the board.
            assertEquals("\"旧城南路\" is in the download queue already", ShadowToast.getTextOfLatestToast());
            assertTrue(board.isFinishing());

            // With storage removed, the click must toast "No SD card", keep the board open and
            // queue nothing.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            board = open(song("夜航船", "陈默", "夜航", 2310455, true));
            View other = board.findViewById(R.id.btn_download);
            assertTrue(Host.waitFor(() -> other.getVisibility() == View.VISIBLE));
            other.performClick();
            assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
            assertFalse(board.isFinishing());
            assertFalse(service.isQueued("夜航船", "陈默"));
        } finally {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            StubServer.sMp3Gate = null;
            gate.countDown();
        }
        assertTrue(Host.waitFor(() -> !service.isDownloading()));
    }

    static String line(Track t) {
        // Fields are joined by '|' in the order name, artist, album, lyrics id, page URL, as the
        // expected strings above assume.
        return t.name + "|" + t.artist + "|" + t.album + "|" + t.lyricsId + "|" + t.zhangmenUrl;
    }
}
