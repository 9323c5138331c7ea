/*
 * Edits the title, lead artist and album of an MP3 file's ID3v2.3 tag. The file comes either from
 * a MediaStore audio id, whose row also gives the starting values, or, when the id is -1, from a
 * path extra, in which case onPostCreate reads the current tag on a background thread. Saving runs
 * on a second background thread. It writes the tag into the open file, or builds a new tag and
 * saves it through MP3File when none is found, then asks the media scanner to read the file again.
 * Both threads report back on the UI thread only while mDestroyed is false, using managed dialogs
 * that are shown before the work and removed after it.
 */
package cn.velrovo.musicgo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.velrovo.musicgo.util.DialogUtil;
import cn.velrovo.musicgo.util.MusicUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.farng.mp3.MP3File;
import org.farng.mp3.TagNotFoundException;
import org.farng.mp3.id3.ID3v2_3;

/**
 * 编辑ID3
 * 
 */
public class EditID3 extends Activity implements View.OnClickListener {
    /**
     * These managed-dialog ids are passed to showDialog and removeDialog, and onCreateDialog
     * builds a dialog for each.
     */
    private static final int DIALOG_SAVING_ID3 = 1;
    private static final int DIALOG_LOADING_ID3 = 2;

    /**
     * Callers pass either a MediaStore audio id under track_id or, with no id, a file path under
     * track_file.
     */
    static final String EXTRA_IN_TRACK_ID = "track_id";
    static final String EXTRA_IN_TRACK_PATH = "track_file";

    // Views
    private EditText mNameText;
    private EditText mArtistText;
    private EditText mAlbumText;

    // Utils
    private String mName;
    /**
     * mName, mArtist and mAlbum hold the loaded values. Saving compares the trimmed edits against
     * them to decide which frames to replace.
     */
    private String mArtist;
    private String mAlbum;
    /**
     * This path comes from the MediaStore DATA column or the path extra, and both worker threads
     * open it.
     */
    private String mPath;
    /**
     * -1 means no MediaStore record is known.
     */
    private long mTrackId;

    /**
     * Set in onDestroy. The worker threads check it before posting UI work.
     */
    private boolean mDestroyed;
    /**
     * This is set when the MediaStore query in init() throws or finds no row. onPostCreate then
     * toasts and finishes.
     */
    private boolean mLoadFailed;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_id3);
        // init must run before initViews, because initViews copies the loaded values into the
        // fields.
        init();
        initViews();
    }
    
    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        if (mLoadFailed) {
            // Errors are posted 200 ms later on the name field, which runs the toast and finish on
            // the UI thread.
            mNameText.postDelayed(new Runnable() {
                public void run() {
                    Toast.makeText(EditID3.this, R.string.toast_failed_to_load_id3, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }, 200);
        } else {
            // The path is only checked after a successful load. A missing file also toasts and
            // then finishes.
            File file = new File(mPath);
            if (!file.exists()) {
                mNameText.postDelayed(new Runnable() {
                    public void run() {
                        Toast.makeText(EditID3.this, R.string.toast_editing_file_doesnot_exist, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }, 200);
            }
        }
        
        // A failed MediaStore load still has an id other than -1, so no loading thread starts for
        // it.
        if (mTrackId == -1) {
            // 只有用户是手动编辑时才漫游本地文件读取ID3，因为如果是从数据库读取的
            //  那么在初始化时去读取就OK了
            showDialog(DIALOG_LOADING_ID3);
            Thread t = new Thread() {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    File file = new File(mPath);
                    RandomAccessFile rac = null;
                    boolean success = false;
                    try {
                        rac = new RandomAccessFile(file, "r");
                        // A file with no ID3v2.3 tag throws TagNotFoundException. That or any
                        // other exception leaves success false, which leads to a toast and finish.
                        ID3v2_3 tag = new ID3v2_3(rac);
                        mName = tag.getSongTitle();
                        mArtist = tag.getLeadArtist();
                        mAlbum = tag.getAlbumTitle();
                        success = true;
                    } catch (TagNotFoundException e) {
                        // Ignored
                    } catch (Exception e) {
                        // I/O error
                    } finally {
                        if (rac != null) {
                            try {
                                rac.close();
                            } catch (IOException e) {
                                // Ignored
                            }
                        }
                    }
                    
                    if (success) {
                        if (!mDestroyed) {
                            // The fields are filled on the UI thread, because views may only be
                            // touched there. The loading dialog is removed only on this success
                            // path.
                            runOnUiThread(new Runnable() {
                                
                                public void run() {
                                    mNameText.setText(mName);
                                    mArtistText.setText(mArtist);
                                    mAlbumText.setText(mAlbum);
                                    removeDialog(DIALOG_LOADING_ID3);
                                }
                            });
                        }
                    } else {
                        if (!mDestroyed) {
                            mNameText.postDelayed(new Runnable() {
                                public void run() {
                                    Toast.makeText(EditID3.this, R.string.toast_failed_to_load_id3, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }, 200);
                        }
                    }
                }
            };
            t.setName("Loading ID3 Thread");
            // As a daemon, this thread does not keep the process's VM alive, and its name
            // identifies it in thread dumps.
            t.setDaemon(true);
            t.start();
        }
    }
    
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dg;
        // Both ids get the same kind of indeterminate progress dialog from DialogUtil and differ
        // only in their message. Any other id falls back to the default.
        switch (id) {
            case DIALOG_SAVING_ID3:
                dg = DialogUtil.createIndeterminateProgressDialog(this,
                                                                  id,
                                                                  getString(R.string.hint_saving_id3),
                                                                  false,
                                                                  null);
                break;
            case DIALOG_LOADING_ID3:
                dg = DialogUtil.createIndeterminateProgressDialog(this,
                        id,
                        getString(R.string.hint_loading_id3),
                        false,
                        null);
                break;
            default:
                dg = super.onCreateDialog(id);
                break;
        }
        return dg;
    }
    
    private void init() {
        Intent intent = getIntent();
        // A missing extra gives -1, which selects the path extra.
        mTrackId = intent.getLongExtra(EXTRA_IN_TRACK_ID, -1);
        if (mTrackId == -1) {
            mPath = intent.getStringExtra(EXTRA_IN_TRACK_PATH);
        } else {
            ContentResolver cr = getContentResolver();
            Cursor c = null;
            try {
                String[] cols = new String[] {
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.DATA,
                };
                c = cr.query(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(mTrackId)),
                             cols,
                             null,
                             null,
                             null);
                // With no matching row, there is no file to edit and the load has failed.
                if (c.moveToFirst()) {
                    // Columns are read by index in the order of cols: title, artist, album, then
                    // the file path.
                    mName = c.getString(0);
                    mArtist = c.getString(1);
                    mAlbum = c.getString(2);
                    mPath = c.getString(3);
                } else {
                    mLoadFailed = true;
                }
            } catch (Exception e) {
                // A query that throws lands here. So does a null cursor, whose moveToFirst call
                // throws a NullPointerException.
                mLoadFailed = true;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * 查找并且初始化界面视图
     */
    private void initViews() {
        mNameText = (EditText) findViewById(R.id.et_name);
        mArtistText = (EditText) findViewById(R.id.et_artist);
        mAlbumText = (EditText) findViewById(R.id.et_album);

        // With id -1 these values are still null, so the fields start empty until the loading
        // thread fills them.
        mNameText.setText(mName);
        mArtistText.setText(mArtist);
        mAlbumText.setText(mAlbum);
        
        Button btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                // The dialog is shown before the thread starts, and the finally block below
                // removes it.
                showDialog(DIALOG_SAVING_ID3);
                Thread t = new Thread() {
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        File file = new File(mPath);
                        RandomAccessFile rac = null;
                        boolean success = false;
                        try {
                            // The file is opened "rw" so that an existing tag can be rewritten in
                            // the same open file.
                            rac = new RandomAccessFile(file, "rw");
                            ID3v2_3 tag;
                            MP3File mp3file = null;
                            try {
                                // If no tag is found, a fresh tag is built and later saved through
                                // MP3File. Otherwise tag.write puts it back through rac.
                                tag = new ID3v2_3(rac);
                            } catch (TagNotFoundException e) {
                                tag = new ID3v2_3();
                                mp3file = new MP3File(file);
                            }
                            
                            // Song title
                            String v = mNameText.getText().toString().trim();
                            // Values are trimmed, and only fields that differ from the loaded
                            // values are set. A loaded "Foo" edited to " Foo " trims to "Foo", so
                            // the setter is not called. An unchanged field keeps the tag's own
                            // text, framed anew so that a non-ASCII text is written back whole.
                            if (!v.equals(mName)) {
                                tag.setFrame(MusicUtils.createTextFrame("TIT2", v));
                            } else if (tag.hasFrame("TIT2")) {
                                tag.setFrame(MusicUtils.createTextFrame("TIT2", tag.getSongTitle()));
                            }
                            // Lead artist
                            v = mArtistText.getText().toString().trim();
                            // The same rule as for the title applies to the TPE1 lead artist frame
                            // and, below, to the TALB album frame.
                            if (!v.equals(mArtist)) {
                                tag.setFrame(MusicUtils.createTextFrame("TPE1", v));
                            } else if (tag.hasFrame("TPE1")) {
                                tag.setFrame(MusicUtils.createTextFrame("TPE1", tag.getLeadArtist()));
                            }
                            // Album title
                            v = mAlbumText.getText().toString().trim();
                            if (!v.equals(mAlbum)) {
                                tag.setFrame(MusicUtils.createTextFrame("TALB", v));
                            } else if (tag.hasFrame("TALB")) {
                                tag.setFrame(MusicUtils.createTextFrame("TALB", tag.getAlbumTitle()));
                            }
                            // mp3file is set only when no tag was found, so this picks between the
                            // two write paths chosen above.
                            if (mp3file != null) {
                                mp3file.setID3v2Tag(tag);
                                mp3file.save();
                            } else {
                                tag.write(rac);
                            }
                            // Reached only after a write returns, so any exception from parsing,
                            // framing or writing leaves success false.
                            success = true;
                        } catch (Exception e) {
                            // I/O error
                        } finally {
                            if (rac != null) {
                                try {
                                    rac.close();
                                } catch (IOException e) {
                                    //Ignored
                                }
                            }
                            
                            // Scanning the file again makes the media store re-read it and pick
                            // up the new tag, in its own row or a new one.
                            if (success) {
                                // 通知媒体库重新扫描该文件，使其重新加载新的ID3
                                MediaScannerConnection.scanFile(getApplicationContext(), new String[] { mPath }, null, null);
                            }
                            
                            // This sits in finally, so the saving dialog is dismissed even when
                            // the write throws. Only a saved tag finishes the activity; after a
                            // failure the edits stay on the screen.
                            if (!mDestroyed) {
                                // success is not final, so its value is copied into a final local
                                // that the anonymous Runnable can read.
                                final boolean saved = success;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_SAVING_ID3);
                                        // On success the saved message is shown; otherwise the
                                        // generic failed string.
                                        Toast.makeText(EditID3.this, saved ? R.string.toast_id3_saved : R.string.failed, Toast.LENGTH_SHORT).show();
                                        if (saved) {
                                            finish();
                                        }
                                    }
                                });
                            }
                        }
                    }
                };
                t.setName("Saving ID3 Thread");
                t.setDaemon(true);
                t.start();
                break;
        }
    }
}
