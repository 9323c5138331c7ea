/*
 * Tests the Settings list together with the picker activities it launches for result, plus the
 * volume picker. pick clicks a row, checks which activity was started for result, and builds that
 * activity from the same request intent. The test then drives the picker, and answer feeds the
 * picker's result code and data back into Settings as if the picker had returned. Settings is
 * expected to store each value and to report the changed preference keys in its own result. size
 * builds a SizePicker straight from a byte count, so its unit formatting is checked without
 * Settings.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import cn.velrovo.musicgo.util.PrefUtil;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings and the pickers it opens, and the volume picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() throws Exception {
        Host.phone();
    }

    /** Clicks the settings row, runs the picker it opens, hands the picker's result back. */
    private static <T extends Activity> T pick(Settings s, int row, Class<T> picker) {
        // The row index is passed as both position and id, with no view.
        s.getListView().performItemClick(null, row, row);
        ShadowActivity.IntentForResult req = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(picker.getName(), req.intent.getComponent().getClassName());
        // Building the picker from req.intent makes picker.getIntent() that same request, which
        // answer hands back to receiveResult.
        return Robolectric.buildActivity(picker, req.intent).setup().get();
    }

    private static void answer(Settings s, Activity picker) {
        shadowOf(s).receiveResult(picker.getIntent(),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static SizePicker size(long bytes) {
        return Robolectric.buildActivity(SizePicker.class, new Intent().putExtra("size_in", bytes)).setup().get();
    }

    @Test
    public void folderAndSizePickedAreStoredAndReturnedAsChanged() {
        // The Music folder is created before Settings opens so that the folder picker can list it.
        // The test expects it as child 1 of that list.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();

        FilePicker folders = pick(s, 0, FilePicker.class);
        assertEquals("Long-press the folder for downloaded songs", Host.texts(folders.findViewById(R.id.tv_hint)));
        folders.getListView().getChildAt(1).performLongClick();
        // Item 0 of the dialog opened by the long press picks the folder. Its path must then be
        // stored as the download folder.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answer(s, folders);
        assertEquals(music.getPath(), PrefUtil.getDownloadFolder(s));

        SizePicker sizes = pick(s, 3, SizePicker.class);
        ((EditText) sizes.findViewById(R.id.et_size)).setText("2");
        sizes.findViewById(R.id.rb_mb).performClick();
        sizes.findViewById(R.id.btn_ok).performClick();
        answer(s, sizes);
        // "2" with the MB unit is stored as bytes: 2 << 20 = 2097152 under "pref.minimum.size".
        assertEquals(2L << 20, PrefUtil.getLongPref(s, "pref.minimum.size", 0));

        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The changed keys keep the order in which the pickers answered: folder first, then size.
        assertEquals(Arrays.asList("pref.download.folder", "pref.minimum.size"),
                shadowOf(s).getResultIntent().getStringArrayListExtra("changed_settings"));
        // the size picker opens on the stored size
        sizes = pick(s, 3, SizePicker.class);
        // Reopening row 3 passes the stored 2097152 bytes back in, shown as "2.0 MB".
        assertEquals("2.0 MB", ((TextView) sizes.findViewById(R.id.tv_size)).getText().toString());
    }

    @Test
    public void sizePickerUnitAndBytes() {
        // The units are binary. 1000 stays "1000.0 bytes" because it is under 1024, 1024 gives
        // "1.0 KB", 5242880 = 5 × 2^20 gives "5.0 MB", and 3 << 30 gives "3.0 GB". Zero shows as
        // "0.0 KB", not as bytes.
        long[] in = {0, 1000, 1024, 5242880, 3L << 30};
        String[] shown = {"0.0 KB", "1000.0 bytes", "1.0 KB", "5.0 MB", "3.0 GB"};
        SizePicker p = null;
        for (int i = 0; i < in.length; i++) {
            p = size(in[i]);
            assertEquals(shown[i], ((TextView) p.findViewById(R.id.tv_size)).getText().toString());
        }
        ((EditText) p.findViewById(R.id.et_size)).setText("1.5");
        p.findViewById(R.id.rb_mb).performClick();
        p.findViewById(R.id.btn_ok).performClick();
        // A fractional entry is accepted: 1.5 × 1048576 = 1572864 bytes, returned under the "size"
        // extra.
        assertEquals(1572864L, shadowOf(p).getResultIntent().getLongExtra("size", -1));

        p = size(1000);
        p.findViewById(R.id.btn_cancel).performClick();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
    }

    @Test
    public void volumePickerRaisesLowersAndCloses() {
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The music stream starts at 5 and each click moves it by one: raise gives 6, then two
        // lowers give 4.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        VolumnPicker v = Robolectric.buildActivity(VolumnPicker.class).setup().get();
        v.findViewById(R.id.btn_raise).performClick();
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        v.findViewById(R.id.btn_lower).performClick();
        v.findViewById(R.id.btn_lower).performClick();
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        v.findViewById(R.id.btn_close).performClick();
        assertTrue(v.isFinishing());
    }
}
