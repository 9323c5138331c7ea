/*
 * Drives the Player activity end to end under Robolectric, against a MediaPlayerService that is
 * bound before the activity is built. The activity is launched with a two-track playlist extra,
 * and after each button press the test reads the song, artist and status text views. It also asks
 * the service, through its binder interface, whether it is playing. Status labels are compared as
 * shown text, so any change to their wording breaks the string assertions.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    public void playsTheListItIsGiven() throws Exception {
        Host.phone();
        Application app = RuntimeEnvironment.getApplication();
        // onBind(null) yields the service's binder, cast to the interface that the
        // MediaPlayerServiceTest.playing helper queries.
        IMediaPlayerService service = (IMediaPlayerService) Host.bound(MediaPlayerService.class).onBind(null);
        ArrayList<Track> list = new ArrayList<Track>(Arrays.asList(
                MediaPlayerServiceTest.online("晴天的风", "林晓雨", "雨季", 1203401),
                MediaPlayerServiceTest.online("夜航船", "陈默", "夜航", 2310455)));
        // The playlist goes in as a parcelable ArrayList under the "playlist" key, and the first
        // entry is expected to start playing on setup.
        Player player = Robolectric.buildActivity(Player.class,
                new Intent(app, Player.class).putParcelableArrayListExtra("playlist", list)).setup().get();
        TextView name = player.findViewById(R.id.tv_song);
        TextView state = player.findViewById(R.id.tv_message);
        assertTrue(MediaPlayerServiceTest.playing(service));
        assertEquals("晴天的风 林晓雨 Playing", name.getText() + " " + ((TextView) player.findViewById(R.id.tv_artist)).getText() + " " + state.getText());

        // Next moves to the second track. Only the title and status are checked from here on, not
        // the artist view.
        player.findViewById(R.id.btn_next_song).performClick();
        assertTrue(MediaPlayerServiceTest.playing(service));
        assertEquals("夜航船 Playing", name.getText() + " " + state.getText());
        player.findViewById(R.id.btn_toggle).performClick();
        // The test drains the main looper before reading the status, so updates posted there are
        // counted before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("夜航船 Paused", name.getText() + " " + state.getText());
        player.findViewById(R.id.btn_prev_song).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after Prev, the expected label is "Preparing..." rather than "Playing", while the
        // service still reports that it is playing.
        assertEquals("晴天的风 Preparing...", name.getText() + " " + state.getText());
        assertTrue(MediaPlayerServiceTest.playing(service));
    }
}
