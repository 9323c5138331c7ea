/*
 * Tests the screen that shifts a lyrics file's timing. Each case writes an .lrc file, opens the
 * screen on its path, picks a direction and a number of seconds, and checks the rewritten file,
 * the lyric the bound player service holds, the result code and the toast. setUp binds the service
 * before any screen opens, so a case that must run without it declares the component unbindable
 * first.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Adjust timeline: the phone opens it with a lyrics file's path, the player bound. */
@RunWith(RobolectricTestRunner.class)
public class AdjustTimelineTest {
    private MediaPlayerService mService;
    private File mFile;

    @Before
    public void setUp() throws Exception {
        Host.phone();
        Application app = RuntimeEnvironment.getApplication();
        mService = Host.bound(MediaPlayerService.class);
        // The file is only named here and never created, so a case that writes nothing meets a
        // missing file.
        mFile = new File(app.getExternalFilesDir(null), "Artist - Name.lrc");
    }

    /**
     * Clicks the direction button before typing the seconds and pressing OK; every call, failing
     * ones included, expects the screen to finish.
     */
    private AdjustTimeline adjust(int feel, String seconds) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AdjustTimeline.class)
                .putExtra("path", mFile.getPath());
        AdjustTimeline a = Robolectric.buildActivity(AdjustTimeline.class, i).setup().get();
        a.findViewById(feel).performClick();
        ((EditText) a.findViewById(R.id.et_second)).setText(seconds);
        a.findViewById(R.id.btn_ok).performClick();
        assertTrue(a.isFinishing());
        return a;
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(mFile.toPath()), "UTF-8");
    }

    @Test
    public void fastThenSlowShiftTheOffset() throws Exception {
        Files.write(mFile.toPath(), "[ti:Name]\n[offset:200]\n[00:01.00]one\n[00:02.50]two\n".getBytes("UTF-8"));
        // Fast lowers the offset by the seconds in milliseconds and writes it as the first line,
        // 200 - 1500 = -1300, dropping the old offset line from its place.
        AdjustTimeline a = adjust(R.id.rb_fast, "1.5");
        assertEquals("Lyrics will show 1.5 seconds later", ((TextView) a.findViewById(R.id.tv_hint)).getText());
        String fast = read();
        assertEquals("[offset:-1300]\n[ti:Name]\n[00:01.00]one\n[00:02.50]two\n", fast);
        assertEquals(fast, mService.getCurrentLyric());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Lyrics timeline adjusted", ShadowToast.getTextOfLatestToast());

        // Slow adds the same amount back: -1300 + 1500 = 200.
        adjust(R.id.rb_slow, "1.5");
        assertEquals("[offset:200]\n[ti:Name]\n[00:01.00]one\n[00:02.50]two\n", read());

        // OK before the player is bound
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaPlayerService.class));
        // Without the service the file is still rewritten and the result is still OK: 200 - 1000 =
        // -800.
        assertEquals(Activity.RESULT_OK, shadowOf(adjust(R.id.rb_fast, "1")).getResultCode());
        assertEquals("[offset:-800]\n[ti:Name]\n[00:01.00]one\n[00:02.50]two\n", read());
    }

    @Test
    public void unreadableFileToasts() throws Exception {
        AdjustTimeline a = adjust(R.id.rb_fast, "1");
        assertEquals("Failed to load the lyrics", ShadowToast.getTextOfLatestToast());
        assertNotEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The player keeps no lyric when loading fails.
        assertEquals(null, mService.getCurrentLyric());
    }
}
