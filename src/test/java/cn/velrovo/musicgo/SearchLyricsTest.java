/*
 * Tests the lyrics search screen. setUp binds the player service and opens the screen with artist
 * and title extras. Each test fills the two search fields, clicks search, then uses Host.waitFor
 * to poll until the screen finishes or a toast appears. A success is judged four ways: the saved
 * .lrc file, the same text installed as the service's current lyric, RESULT_OK and the success
 * toast. A miss must hand the controls back so another search can follow.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.velrovo.musicgo.util.PrefUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Search lyrics: the phone opens it for a track, as its callers did, with the player bound. */
@RunWith(RobolectricTestRunner.class)
public class SearchLyricsTest {
    private MediaPlayerService mService;
    private SearchLyrics mScreen;

    @Before
    public void setUp() throws Exception {
        Host.phone();
        Application app = RuntimeEnvironment.getApplication();
        // The service field keeps the bound instance, so assertions can read its current lyric
        // directly.
        mService = Host.bound(MediaPlayerService.class);
        Intent i = new Intent(app, SearchLyrics.class)
                .putExtra("artist", "林晓雨 & 陈默").putExtra("name", "晴天的风 (Live)");
        mScreen = Robolectric.buildActivity(SearchLyrics.class, i).setup().get();
    }

    /**
     * The fields are overwritten before the click, so a search uses what is typed here, not the
     * extras the screen opened with.
     */
    private void search(String artist, String name) {
        ((EditText) mScreen.findViewById(R.id.et_artist)).setText(artist);
        ((EditText) mScreen.findViewById(R.id.et_name)).setText(name);
        mScreen.findViewById(R.id.btn_search).performClick();
    }

    private void assertSavedAndHandedToThePlayer() throws Exception {
        assertTrue(Host.waitFor(mScreen::isFinishing));
        // The file is named from the intent extras as "artist - name.lrc", not from the typed
        // fields. So a search by title alone still saves under the track the screen was opened
        // for.
        File saved = new File(PrefUtil.getLyricsFolder(mScreen), "林晓雨 & 陈默 - 晴天的风 (Live).lrc");
        String lrc = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        assertTrue(lrc, lrc.contains("[00:04.50]吹过我们的街角"));
        // The service's current lyric must equal the whole saved text, not merely contain the
        // checked line.
        assertEquals(lrc, mService.getCurrentLyric());
        assertEquals(Activity.RESULT_OK, shadowOf(mScreen).getResultCode());
        assertEquals("Lyrics found and saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foundByArtistAndTitle() throws Exception {
        search("林晓雨", "晴天的风");
        assertSavedAndHandedToThePlayer();
    }

    @Test
    public void notFoundGivesTheControlsBackThenTitleAloneFinds() throws Exception {
        search("Nobody", "No Such Song");
        // Exactly one toast is expected, so a miss must not toast more than once.
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertEquals("No lyrics found", ShadowToast.getTextOfLatestToast());
        // After a miss the button bar is shown again and the progress panel hidden; both fields
        // are re-enabled too.
        assertEquals(View.VISIBLE, mScreen.findViewById(R.id.button_bar).getVisibility());
        assertEquals(View.GONE, mScreen.findViewById(R.id.progress_panel).getVisibility());
        assertTrue(mScreen.findViewById(R.id.et_artist).isEnabled() && mScreen.findViewById(R.id.et_name).isEnabled());
        // an artist the site doesn't know: the second look-up, by title alone, finds it
        search("Someone Else", "晴天的风");
        assertSavedAndHandedToThePlayer();
    }

    @Test
    public void aTitleWithAnAmpersandIsSearchedWhole() throws Exception {
        // cut at the '&', the search would find 晴天的风 and save its lyrics for this song
        search("林晓雨", "晴天&雨天");
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertEquals("No lyrics found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foundBeforeThePlayerIsBound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the service declared unbindable, the rebuilt screen cannot bind. It reuses the
        // first screen's intent, so its extras are the same.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaPlayerService.class));
        mScreen = Robolectric.buildActivity(SearchLyrics.class, mScreen.getIntent()).setup().get();
        search("林晓雨", "晴天的风");
        // Only finishing and the toast are checked here, since no service instance exists to hold
        // the lyric.
        assertTrue(Host.waitFor(mScreen::isFinishing));
        assertEquals("Lyrics found and saved", ShadowToast.getTextOfLatestToast());
    }
}
