/*
 * Tests the home screen widgets and the artwork downloader. The first test starts
 * MediaPlayerService and creates one large and one small widget through the shadow
 * AppWidgetManager. It then plays, seeks and pauses through the service interface and reads the
 * widget views after idling the main looper; clicks on widget buttons must also reach the service.
 * Both tests register a receiver for the artwork-downloaded broadcast to record, in order, which
 * files were written. The second test checks the album, track and artist fallback by the colour of
 * each saved image.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velrovo.musicgo.util.ArtworkDownloader;
import cn.velrovo.musicgo.util.PrefUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so button state compares
     * against R.drawable ids.
     */
    private static int image(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetsShowTheTrackAndSendCommands() throws Exception {
        Host.phone();
        List<String> saved = new ArrayList<String>();
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent.getStringExtra(ArtworkDownloader.EXTRA_OUT_ARTWORK_FILE));
            }
        }, new IntentFilter(ArtworkDownloader.ACTION_ARTWORK_DOWNLOADED));
        // The service is created and started with startCommand(0, 0), and its binder is taken for
        // commands.
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class)
                .create().startCommand(0, 0);
        IMediaPlayerService service = (IMediaPlayerService) controller.get().onBind(null);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        int largeId = widgets.createWidget(LargePlayerWidgetProvider.class, R.layout.widget_player_large);
        int smallId = widgets.createWidget(PlayerWidgetProvider.class, R.layout.widget_player);
        // The widgets are only drawn once the looper is idled. With no track, the large widget
        // shows "00:00 / 00:00" and the small one shows "MusicGo" as its title.
        shadowOf(Looper.getMainLooper()).idle();
        View large = widgets.getViewFor(largeId);
        View small = widgets.getViewFor(smallId);
        assertEquals("00:00 / 00:00 MusicGo", text(large, R.id.tv_time) + " " + text(small, R.id.tv_track));

        Track track = MediaPlayerServiceTest.online("晴天的风", "林晓雨", "雨季", 1203401);
        service.openList(Arrays.asList(track), 0);
        assertTrue(MediaPlayerServiceTest.playing(service));
        // A seek to 5000 ms shows as "00:05". The "03:00" total is the stub track's length.
        service.seek(5000);
        shadowOf(Looper.getMainLooper()).idle();
        service.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:05 / 03:00", text(large, R.id.tv_time));
        assertEquals("吹过我们的街角", text(large, R.id.tv_widget_lyric));
        assertEquals("晴天的风", text(large, R.id.tv_track));
        assertEquals("晴天的风", text(small, R.id.tv_track));
        // While paused the small toggle shows btn_widget_playing, and the repeat button starts at
        // btn_repeat_none.
        assertEquals(R.drawable.btn_widget_playing, image(small, R.id.btn_toggle));
        assertEquals(R.drawable.btn_repeat_none, image(large, R.id.btn_repeat_mode));

        // One repeat click moves the mode from none to REPEAT_ALL. The toggle click then changes
        // the toggle to btn_widget_pause.
        large.findViewById(R.id.btn_repeat_mode).performClick();
        small.findViewById(R.id.btn_toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaPlayerService.REPEAT_ALL, service.getRepeatMode());
        assertEquals(R.drawable.btn_repeat, image(large, R.id.btn_repeat_mode));
        assertEquals(R.drawable.btn_widget_pause, image(small, R.id.btn_toggle));

        // the artwork the widget asked for is saved; its broadcast redraws the paused widget
        File artwork = new File(PrefUtil.getArtworkFolder(mApp), track.getLocalArtworkFileName());
        // The file is the track's getLocalArtworkFileName inside the artwork folder, and waitFor
        // polls until the broadcast has reported it.
        assertTrue(Host.waitFor(() -> saved.contains(artwork.getAbsolutePath())));
        // Pausing again, then clearing the image, means only the broadcast below can put the
        // bitmap back.
        service.pause();
        ImageView art = large.findViewById(R.id.artwork);
        art.setImageDrawable(null);
        mApp.sendBroadcast(new Intent(ArtworkDownloader.ACTION_ARTWORK_DOWNLOADED)
                .putExtra(ArtworkDownloader.EXTRA_OUT_ARTWORK_FILE, artwork.getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idle();
        // A width of 64 shows the redrawn image was loaded from the saved file.
        assertEquals(64, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());

        // the next track shows no lyrics until its own load, not the last track's
        service.openList(Arrays.asList(MediaPlayerServiceTest.online("无名", "无名", "无", 404)), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无名", text(large, R.id.tv_track));
        assertEquals("No lyrics", text(large, R.id.tv_widget_lyric));
        // Destroying the controller ends the started service at the end of the test.
        controller.destroy();
    }

    @Test
    public void artworkFallsBackFromAlbumToTrackToArtist() throws Exception {
        Host.phone();
        List<String> files = new ArrayList<String>();
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                files.add(intent.getStringExtra(ArtworkDownloader.EXTRA_OUT_ARTWORK_FILE));
            }
        }, new IntentFilter(ArtworkDownloader.ACTION_ARTWORK_DOWNLOADED));
        // the last field: the key whose hash colours the stand-in's image (album and track look-ups
        // give artist:album, the artist look-up the artist), none when nothing is found
        String[][] entries = {{"No Song", "Nobody", "No Album", null}, {"No Song", "林晓雨", "雨季", "林晓雨:雨季"},
                {"Paper Boats", "Northern Lane", "No Album", "Northern Lane:Harbour"},
                {"No Song", "Emma Grey", "No Album", "Emma Grey"}};
        // One downloader takes all four entries, and the test expects one broadcast per saved
        // file.
        ArtworkDownloader downloader = new ArtworkDownloader(mApp);
        for (String[] e : entries) {
            downloader.addDownload(null, e[0], e[1], e[2]);
        }
        // The first entry finds nothing, so three broadcasts arrive. They come in entry order,
        // which is why entry i is matched to files.get(i - 1) below.
        assertTrue(Host.waitFor(() -> files.size() == 3));
        for (int i = 0; i < entries.length; i++) {
            String[] e = entries[i];
            // A Track is built here only for its local artwork file name.
            File f = new File(PrefUtil.getArtworkFolder(mApp), new Track(e[0], null, e[1], e[2], 0, 0, 0)
                    .getLocalArtworkFileName());
            assertEquals(e[3] != null, f.exists());
            if (e[3] != null) {
                assertEquals(f.getAbsolutePath(), files.get(i - 1));
                BufferedImage image = ImageIO.read(f);
                assertEquals(64, image.getWidth()); // "large" is preferred
                // Only the low 24 bits are compared. The stub's image colour is the key's
                // String.hashCode() masked to RGB, e.g. "林晓雨:雨季".hashCode() & 0xffffff.
                assertEquals(e[3].hashCode() & 0xffffff, image.getRGB(0, 0) & 0xffffff);
            }
        }
        // a name with '&' is asked for whole (cut there, it would fetch 林晓雨's album), and an abort
        // while nothing downloads leaves the next track alone
        downloader.addDownload(null, "No Song", "林晓雨&陈默", "雨季");
        // Five broadcasts in all means these two tracks each saved a file while the ampersand
        // entry saved none, as the final check confirms.
        downloader.addDownload(null, "Summer Letter", "Aoi Hoshino", "Blue Hour");
        // A fresh downloader is aborted while it has nothing running, then must still download its
        // next track.
        ArtworkDownloader idle = new ArtworkDownloader(mApp);
        idle.abortAll();
        idle.addDownload(null, "First Snow", "Min Seo", "First Snow");
        assertTrue(Host.waitFor(() -> files.size() == 5));
        assertFalse(new File(PrefUtil.getArtworkFolder(mApp), new Track("No Song", null, "林晓雨&陈默", "雨季", 0, 0, 0)
                .getLocalArtworkFileName()).exists());
    }
}
