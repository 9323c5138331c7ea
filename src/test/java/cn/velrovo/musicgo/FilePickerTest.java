/*
 * Drives the FilePicker activity under Robolectric against a small tree built on the emulated SD
 * card. It checks listing order, extension filtering, path-stack navigation, Back handling and the
 * result the picker returns. setUp mounts storage and creates the tree. Each test then calls open
 * before rows, click or back, since those read mPicker.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** File picker: the phone opens it with a root, extensions and the folder-only flag. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    private File mRoot;
    private FilePicker mPicker;

    @Before
    public void setUp() throws Exception {
        // Host.phone must run first so external storage is mounted before the files below are
        // created.
        Host.phone();
        mRoot = new File(Environment.getExternalStorageDirectory(), "pick");
        // Entries ending in "/" become empty folders and the rest become empty files, with parent
        // folders made on the way, so "b/x/y.mp3" also yields folders b and b/x. Neither d.txt nor
        // .h.mp3 shows up in the listings asserted below.
        for (String p : new String[] {"b/x/y.mp3", "A/", "B.mp3", "a.MP3", "d.txt", ".h.mp3"}) {
            File f = new File(mRoot, p);
            if (p.endsWith("/")) {
                f.mkdirs();
            } else {
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
        }
    }

    private void open(boolean folderOnly) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FilePicker.class)
                .putExtra("root", mRoot.getPath()).putExtra("exts", new String[] {"mp3"})
                .putExtra("folder_only", folderOnly);
        // setup() runs create, start and resume, so the listing is filled before the test reads
        // it.
        mPicker = Robolectric.buildActivity(FilePicker.class, i).setup().get();
    }

    /** The path header, then the rows. */
    private String rows() {
        // Row 0 is the path header, so the first entry is row 1; in the root listing, row 2 is
        // folder b and row 4 is B.mp3.
        ListView list = mPicker.getListView();
        ListAdapter a = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            // Each row's view is built fresh through the adapter, which is assumed to give a
            // TextView per row; the separator is skipped before row 0, so "/ A b" has no leading
            // space.
            sb.append(i > 0 ? " " : "").append(((TextView) a.getView(i, null, list)).getText());
        }
        return sb.toString();
    }

    private void click(int position) {
        // The view argument is null, and the position doubles as the row id.
        mPicker.getListView().performItemClick(null, position, position);
    }

    private void back() {
        // Both halves of the press are sent, as a real key does.
        mPicker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mPicker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void foldersFirstCaseIgnoredFilteredAndThePathStackClimbs() {
        open(false);
        // Folders come before files, and names sort ignoring case (A before b, a.MP3 before
        // B.mp3); the mp3 match also ignores case.
        assertEquals("/ A b a.MP3 B.mp3", rows());
        // Row 2 opens b, and then row 1 opens its only entry x, so the header reads "/b/x".
        click(2);
        click(1);
        assertEquals("/b/x y.mp3", rows());
        // Clicking the header opens a dialog that lists the path from the deepest folder up to the
        // root.
        click(0);
        AlertDialog stack = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = stack.getListView().getAdapter();
        assertEquals("x b /", items.getItem(0) + " " + items.getItem(1) + " " + items.getItem(2));
        // Item 2 is "/", so the picker jumps straight back to the root rather than one level up.
        shadowOf(stack).clickOnItem(2);
        assertEquals("/ A b a.MP3 B.mp3", rows());
        // Picking a file finishes with RESULT_OK and the file's full path under "selected_file".
        click(4);
        assertEquals(Activity.RESULT_OK, shadowOf(mPicker).getResultCode());
        assertEquals(new File(mRoot, "B.mp3").getPath(),
                shadowOf(mPicker).getResultIntent().getStringExtra("selected_file"));
    }

    @Test
    public void backClimbsThenClosesAtTheRoot() {
        open(false);
        // Back first climbs from b to the root; a second Back at the root closes the picker with
        // no result intent.
        click(2);
        back();
        assertEquals("/ A b a.MP3 B.mp3", rows());
        back();
        assertTrue(mPicker.isFinishing());
        assertNull(shadowOf(mPicker).getResultIntent());
    }

    @Test
    public void folderOnlyReturnsTheLongPressedFolder() {
        open(true);
        // In folder-only mode the picker shows this hint and lists folders alone.
        assertEquals("Long-press a folder to select it", ShadowToast.getTextOfLatestToast());
        assertEquals("/ A b", rows());
        // Child 2 is folder b. Its long press opens a dialog whose item 0 selects the folder and
        // finishes the picker.
        mPicker.getListView().getChildAt(2).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Activity.RESULT_OK, shadowOf(mPicker).getResultCode());
        assertEquals(new File(mRoot, "b").getPath(),
                shadowOf(mPicker).getResultIntent().getStringExtra("selected_file"));
        assertTrue(mPicker.isFinishing());
    }
}
