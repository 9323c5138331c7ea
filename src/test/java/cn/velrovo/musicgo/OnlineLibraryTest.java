/*
 * Drives OnlineLibrary against the test server, reading list rows as joined TextView texts and the
 * title from the last SET_TITLE broadcast tagged "online". The library keeps a stack of levels:
 * the eight-row top menu, song, index, category and artist lists beneath it, and suggestions or
 * search results. Back pops one level and finishes only at the top. A row click may fetch its
 * level over HTTP, so click waits on the progress panel. Failures show a toast and leave the
 * current list as it was.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.velrovo.musicgo.html.Song;
import cn.velrovo.musicgo.stub.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The online library's lists, Back, titles and toasts; suggestions and MP3 search. */
@RunWith(RobolectricTestRunner.class)
public class OnlineLibraryTest {
    private OnlineLibrary lib;

    @Before
    public void open() throws Exception {
        Host.phone();
        Application app = RuntimeEnvironment.getApplication();
        // the Intent MusicGo's btn_online_library sends
        lib = Robolectric.buildActivity(OnlineLibrary.class, new Intent(app, OnlineLibrary.class)).setup().get();
    }

    /**
     * The progress panel is visible while a request is out, and its hiding is the sign that the
     * reply has been shown.
     */
    private boolean loading() {
        return lib.findViewById(R.id.ll_progress_panel).getVisibility() == View.VISIBLE;
    }

    /** Clicks a row and waits until the request it makes (if any) has been answered. */
    private void click(int position) throws Exception {
        ListView list = lib.getListView();
        // A real row view is passed, and the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // If the click sends no request, the panel is already hidden and the wait returns at once.
        assertTrue(Host.waitFor(() -> !loading()));
    }

    private List<String> rows() {
        ListView list = lib.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(Host.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private void back() {
        // Both halves of the key go straight to the activity's own handlers, where Back pops one
        // level.
        lib.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lib.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The title of the last SET_TITLE broadcast. */
    private String title() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks from newest to oldest so the current title wins; every such broadcast must carry
        // tag "online".
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("cn.velrovo.musicgo.SET_TITLE".equals(sent.get(i).getAction())) {
                assertEquals("online", sent.get(i).getStringExtra("tag"));
                return sent.get(i).getStringExtra("title");
            }
        }
        return null;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void topListsSongIndexSongBoardAndBack() throws Exception {
        assertEquals(8, rows().size());
        assertEquals("Top 100 new songs", rows().get(0));
        assertEquals("Artist index", rows().get(7));

        click(0);
        assertEquals("Top 100 new songs", title());
        List<String> top100 = rows();
        assertEquals(6, top100.size());
        // Song rows read "rank. name | artist", the two TextViews joined by Host.texts.
        assertEquals("1. 晴天的风 | 林晓雨", top100.get(0));

        // a song opens SongBoard for result; the URL and lyrics id it hands back stay with the song
        click(1);
        ShadowActivity.IntentForResult board = shadowOf(lib).getNextStartedActivityForResult();
        assertEquals(SongBoard.class.getName(), board.intent.getComponent().getClassName());
        Song song = (Song) board.intent.getSerializableExtra("song");
        assertEquals("夜航船", song.name);
        assertEquals("陈默", song.artist);
        assertEquals(2310455, song.lyricsId);
        // SongBoard's result carries a URL and lyrics id; clicking the same row again must send
        // the song with both.
        shadowOf(lib).receiveResult(board.intent, Activity.RESULT_OK,
                new Intent().putExtra("song_url", "http://files.example/mp3/x.mp3").putExtra("song_lyrics_id", 77));
        click(1);
        song = (Song) shadowOf(lib).getNextStartedActivityForResult().intent.getSerializableExtra("song");
        assertEquals("http://files.example/mp3/x.mp3", song.url);
        assertEquals(77, song.lyricsId);

        back();
        // Returning to the top menu broadcasts an empty title.
        assertEquals("", title());
        assertEquals(8, rows().size());
        click(1);
        assertEquals("Top 500 songs", title());
        assertEquals(12, rows().size());
        back();

        // song index: the number row is asked for as "0"; an index without songs toasts and stays
        click(2);
        assertEquals("Song index", title());
        // The 27 rows are Numbers followed by A to Z, so row 4 is D, row 19 is S and row 26 is Z.
        assertEquals(27, rows().size());
        click(0);
        assertEquals("Song index: Numbers", title());
        assertEquals(List.of("1. 1999 | 周小北"), rows());
        back();
        assertEquals(27, rows().size());
        click(4); // D
        assertEquals("No result", toast());
        assertEquals("Song index", title());
        assertEquals(27, rows().size());
        click(19); // S
        assertEquals("Song index: S", title());
        assertEquals(List.of("1. Summer Letter | Aoi Hoshino", "2. Seoul Rain | Min Seo"), rows());
        back();
        // Two Backs go from S's songs to the index and then to the top menu; only a third Back, at
        // the top, finishes the activity.
        back();
        assertEquals(8, rows().size());
        assertFalse(lib.isFinishing());
        back();
        assertTrue(lib.isFinishing());
    }

    @Test
    public void categoriesArtistsAndServerError() throws Exception {
        click(3);
        assertEquals("Song categories", title());
        assertEquals(List.of("流行", "摇滚", "民谣", "爵士"), rows());
        // Categories nest two deep: a genre lists sub-genres, and a sub-genre lists songs. Each
        // Back restores the level above as it was.
        click(1);
        assertEquals("摇滚", title());
        assertEquals(List.of("华语摇滚", "英伦摇滚"), rows());
        click(1);
        assertEquals("英伦摇滚", title());
        assertEquals(List.of("1. Paper Boats | Northern Lane", "2. Long Way Home | Northern Lane"), rows());
        back();
        assertEquals(List.of("华语摇滚", "英伦摇滚"), rows());
        back();
        assertEquals("Song categories", title());
        assertEquals(4, rows().size());
        back();

        // one artist list, then an artist's songs; Back returns to the filled artist list
        click(5);
        assertEquals("Japan and Korea artists", title());
        assertEquals(List.of("1. Aoi Hoshino", "2. Min Seo"), rows());
        click(1);
        assertEquals("Min Seo", title());
        assertEquals(List.of("1. Seoul Rain | Min Seo", "2. First Snow | Min Seo"), rows());
        back();
        assertEquals("Japan and Korea artists", title());
        assertEquals(List.of("1. Aoi Hoshino", "2. Min Seo"), rows());
        back();

        // artist index -> artists of a letter -> songs of a Chinese-named artist
        click(7);
        assertEquals("Artist index", title());
        click(26); // Z
        assertEquals("Artist index: Z", title());
        assertEquals(List.of("1. 周小北"), rows());
        click(0);
        assertEquals("周小北", title());
        assertEquals(List.of("1. 北方的北方 | 周小北", "2. 1999 | 周小北"), rows());
        back();
        back();
        // From the artist's songs, two Backs land on the 27-row index and a third on the top menu.
        assertEquals(27, rows().size());
        back();
        assertEquals(8, rows().size());

        // a server error toasts and leaves the list as it was
        Host.server().failNext(StubServer.CONTENT_URL + "top200", 500);
        click(4);
        assertEquals("Server error", toast());
        assertEquals(8, rows().size());
        click(4);
        assertEquals("Top 200 artists", title());
        assertEquals(7, rows().size());
    }

    @Test
    public void suggestionsAndSearch() throws Exception {
        View search = lib.findViewById(R.id.btn_search);
        EditText box = lib.findViewById(R.id.et_search);

        List<String> words = List.of("Suggestions", "北方的北方");
        // Typing asks for suggestions; the first idle runs whatever has been posted so far.
        box.setText("北");
        // the reply reaches the list only through the UI thread
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        List<String> loading = rows();
        // Sleeps while nothing is queued on the main looper, for up to five seconds. Once the
        // reply is queued but not yet run, the rows must still be the ones from before it.
        for (long end = System.currentTimeMillis() + 5000; main.isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(loading, rows());
        // The suggestion list is a "Suggestions" header row followed by one row per word.
        assertTrue(Host.waitFor(() -> rows().equals(words)));

        // a suggestion searches for its word
        click(1);
        assertEquals("Search results", title());
        List<String> found = rows();
        assertEquals(1, found.size());
        // A search result adds a third field, a number with one decimal followed by "K", hence the
        // pattern.
        assertTrue(found.get(0), found.get(0).matches("1\\. 北方的北方 \\| 周小北 \\| \\d+\\.\\d K"));
        back();
        // Back from search results returns to the suggestion list, not the top menu.
        assertEquals(words, rows());
        // a word with '&' is asked for whole: cut there, it would suggest words for 北
        box.setText("北&南");
        // An unmatched word shows "No suggestion" as the row after the header.
        assertTrue(Host.waitFor(() -> rows().get(1).equals("No suggestion")));

        // the button searches for the typed words
        box.setText("rain seoul");
        assertTrue(Host.waitFor(() -> rows().get(1).equals("No suggestion")));
        // The button searches the typed words; the row is matched by prefix because its last field
        // varies.
        search.performClick();
        assertTrue(Host.waitFor(() -> !loading()));
        assertTrue(rows().toString(), rows().get(0).startsWith("1. Seoul Rain | Min Seo | "));

        box.setText("nothing like it");
        search.performClick();
        assertTrue(Host.waitFor(() -> !loading()));
        // A search with no match toasts and falls back to the eight-row top menu.
        assertEquals("Search failed", toast());
        assertEquals(8, rows().size());

        box.setText("  ");
        // A box holding only spaces counts as empty: a toast appears and the list stays on the top
        // menu.
        search.performClick();
        assertEquals("Please enter a keyword", toast());
        assertEquals(8, rows().size());

        // Back from the suggestions clears the box and returns to the top menu
        box.setText("Se");
        assertTrue(Host.waitFor(() -> rows().get(1).equals("Seoul Rain")));
        back();
        assertEquals("", box.getText().toString());
        assertEquals(8, rows().size());
    }
}
