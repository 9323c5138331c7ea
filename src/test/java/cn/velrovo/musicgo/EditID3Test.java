/*
 * Tests the ID3 tag editor on a tag-less MP3 written to external storage before each case. The
 * screen opens either on a file path, reading the fields from the file's tag, or on a MediaStore
 * track id, resolved through a test content provider registered under the "media" authority.
 * Saving writes the edited fields back, and the test reads the tag straight from the file. Failed
 * loads and saves are checked through the toasts and whether the screen finishes.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import cn.velrovo.musicgo.util.MusicUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import org.farng.mp3.MP3File;
import org.farng.mp3.id3.ID3v2_3;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Edit ID3: the phone opens it with a file path or a MediaStore track id. */
@RunWith(RobolectricTestRunner.class)
public class EditID3Test {
    /**
     * Rewritten in every setUp as ten bare frames, so each case starts from a file with no tag.
     */
    private File mFile;

    /** The phone's MediaStore: row 7 is the test's file, other rows are gone. */
    public static class Media extends ContentProvider {
        /**
         * Both fields are static because Robolectric creates the provider instance; cases set
         * sPath before opening the screen and read sDeleted afterwards.
         */
        static String sPath;
        static Uri sDeleted;

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            // Only id 7 yields a row, and any other id gives an empty cursor; the row's four
            // values fill the requested columns in order, whatever their names.
            if ("7".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[] {"Title", "Artist", "Album", sPath});
            }
            return c;
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            // Records the deleted uri and reports one row gone without removing anything, so a
            // non-null sDeleted shows the editor asked for a delete.
            sDeleted = uri;
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.phone();
        // ten MPEG-1 Layer III frames (128 kbps, 44.1 kHz) and no tag
        byte[] data = new byte[10 * 417];
        // Writes four header bytes at offsets 0, 417, 834 and so on, leaving the rest of each
        // 417-byte frame zero.
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = 0x64;
        }
        mFile = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        Files.write(mFile.toPath(), data);
    }

    private EditID3 open(Intent intent) {
        return Robolectric.buildActivity(EditID3.class,
                intent.setClass(RuntimeEnvironment.getApplication(), EditID3.class)).setup().get();
    }

    private static String text(EditID3 a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private ID3v2_3 tag() throws Exception {
        // Reads the tag directly from the file opened read-only, closing it once parsed.
        try (RandomAccessFile raf = new RandomAccessFile(mFile, "r")) {
            return new ID3v2_3(raf);
        }
    }

    private static void save(EditID3 a) throws Exception {
        a.findViewById(R.id.btn_save).performClick();
        // The save doesn't finish within the click, so the test waits for the screen to finish
        // before checking the toast.
        assertTrue(Host.waitFor(a::isFinishing));
        assertEquals("ID3 tag saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void byPathLoadsTheTagAndSavesTheEditedFields() throws Exception {
        MP3File mp3 = new MP3File(mFile);
        ID3v2_3 tag = new ID3v2_3();
        tag.setFrame(MusicUtils.createTextFrame("TIT2", "旧歌名"));
        tag.setFrame(MusicUtils.createTextFrame("TPE1", "孙海蓝"));
        tag.setFrame(MusicUtils.createTextFrame("TALB", "旧专辑"));
        mp3.setID3v2Tag(tag);
        mp3.save();

        EditID3 a = open(new Intent().putExtra("track_file", mFile.getPath()));
        // The fields fill in only after the tag has loaded, hence the wait.
        assertTrue(Host.waitFor(() -> "旧歌名".equals(text(a, R.id.et_name))));
        assertEquals("孙海蓝", text(a, R.id.et_artist));
        assertEquals("旧专辑", text(a, R.id.et_album));
        ((EditText) a.findViewById(R.id.et_name)).setText("海边的信");
        ((EditText) a.findViewById(R.id.et_album)).setText(" 潮汐 ");
        // The album typed with spaces around it is stored trimmed, and the untouched artist keeps
        // its value.
        save(a);
        tag = tag();
        assertEquals("海边的信", tag.getSongTitle());
        assertEquals("孙海蓝", tag.getLeadArtist());
        assertEquals("潮汐", tag.getAlbumTitle());
    }

    @Test
    public void missingFileToastsAndCloses() throws Exception {
        File gone = new File(mFile.getParentFile(), "gone.mp3");
        EditID3 a = open(new Intent().putExtra("track_file", gone.getPath()));
        assertTrue(Host.waitFor(() -> {
            // Each poll advances the main clock by 200 ms so delayed toasts and the finish get to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ShadowToast.showedToast("Failed to load the ID3 tag");
        }));
        // Both the missing-file toast and the load failure are shown, and the editor creates no
        // file.
        assertTrue(ShadowToast.showedToast("The file to edit does not exist"));
        assertTrue(a.isFinishing());
        assertFalse(gone.exists());
    }

    @Test
    public void byTrackIdTakesMediaStoreFieldsAndTagsAnUntaggedFile() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        Media.sPath = mFile.getPath();
        // The fields come from the MediaStore row and not from the file, which still has no tag.
        EditID3 a = open(new Intent().putExtra("track_id", 7L));
        assertEquals("Title", text(a, R.id.et_name));
        assertEquals("Artist", text(a, R.id.et_artist));
        ((EditText) a.findViewById(R.id.et_album)).setText("新专辑");
        save(a);
        assertEquals("新专辑", tag().getAlbumTitle());
        // the media store keeps its row and reads the file again
        assertNull(Media.sDeleted);
        // The saved path goes to the media scanner, and no media-mounted broadcast is sent.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mFile.getPath()));
        assertFalse(shadowOf(a.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())));

        // a file that is no MP3 can't take a tag: the edits stay on the screen
        Files.write(mFile.toPath(), new byte[0]);
        a = open(new Intent().putExtra("track_id", 7L));
        a.findViewById(R.id.btn_save).performClick();
        // Saving the empty file fails with a "Failed" toast, and the screen stays open.
        assertTrue(Host.waitFor(() -> "Failed".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(a.isFinishing());

        // a row that is gone from MediaStore
        a = open(new Intent().putExtra("track_id", 8L));
        // Id 8 gets an empty cursor; after 200 ms of main-thread time the load failure toast shows
        // and the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Failed to load the ID3 tag", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
