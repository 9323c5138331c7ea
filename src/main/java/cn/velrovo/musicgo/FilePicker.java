/*
 * Lets the user browse folders below a root and returns the absolute path of a chosen file as a
 * RESULT_OK extra. In folder-only mode it instead returns a folder picked by long press. init
 * reads the root, hint, extension list and flags from the launching Intent, and onPostCreate then
 * lists the start folder through enter, which filters, sorts and publishes mChildren for the
 * adapter. A header row at list position 0 shows the relative path and opens a dialog for jumping
 * to ancestors, so each clicked position is shifted by one to index mChildren. A storage broadcast
 * receiver, registered in init and unregistered in onDestroy, switches between the file list and a
 * no-card panel.
 */
package cn.velrovo.musicgo;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velrovo.musicgo.util.DialogUtil;
import cn.velrovo.musicgo.util.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own list click listener, context menu creator and listener for the ancestor-path
 * dialog.
 */
public class FilePicker extends ListActivity implements
        AdapterView.OnItemClickListener, DialogUtil.ListDialogListener {

    // In boolean parameter
    static final String EXTRA_IN_FOLDER_ONLY = "folder_only";

    // In and out string parameter
    static final String EXTRA_IN_ROOT = "root";
    /**
     * Text put into the hint view above the list by initViews.
     */
    static final String EXTRA_IN_HINT = "hint";
    /**
     * String array of extensions matched case-insensitively against each file's extension by
     * mFilter; it is consulted only when folder-only mode is off.
     */
    static final String EXTRA_IN_EXTENSIONS = "exts";
    /**
     * Key of the absolute path placed in the result Intent, for both clicked files and
     * long-press-selected folders.
     */
    static final String EXTRA_OUT_SELECTED_FILE = "selected_file";

    // In and out boolean parameter
    static final String EXTRA_IN_SHOW_HIDDEN = "show_hidden";

    /**
     * Id given to showDialog; onCreateDialog and onListDialogOK both dispatch on it.
     */
    private static final int DIALOG_PATH_STACK = 1;

    private static final int CONTEXT_ITEM_SELECT = Menu.FIRST;

    private String[] mExtensions;

    /**
     * Filtered, sorted entries of the folder last entered, or null when listFiles fails, which the
     * adapter shows as an empty list. Entry i sits at list position i + 1 because of the header
     * row.
     */
    private File[] mChildren;
    /**
     * Upper bound of navigation: pressing back here finishes the activity instead of climbing
     * further.
     */
    private File mRoot;
    private File mCurrentDir;
    private String mHint;

    /**
     * Set on the first, non-repeated back key-down so that only a matching key-up runs doBack;
     * held-key repeats never trigger navigation.
     */
    private boolean mBackKeyTracking;
    private boolean mShowHidden;
    private boolean mFolderOnly;

    private View mFilePanel;
    private View mNoSDPanel;
    private ListView mListView;
    private TextView mSDCardText;
    private TextView mHeaderText;

    /**
     * Reacts to storage changes while the picker is open: mounting re-lists the current folder and
     * shows the list, while eject and shared both hide the list behind a message panel.
     */
    private BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                enter(mCurrentDir);
                showList();
            } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                showNoSDPanel();
                mSDCardText.setText(R.string.no_sd_card);
            } else if (Intent.ACTION_MEDIA_SHARED.equals(action)) {
                showNoSDPanel();
                mSDCardText.setText(R.string.sd_card_is_busy);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requesting no title must come before setContentView, which is why it is the first window
        // call here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file_picker);

        // init runs before initViews because initViews shows mHint, which init reads from the
        // Intent.
        init();

        initViews();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PATH_STACK:
                // The components between mRoot and mCurrentDir become the dialog items, and the
                // index the user chooses is what onListDialogOK receives.
                List<CharSequence> stack =
                        Utilities.getPathComponents(mCurrentDir, mRoot);
                dialog = DialogUtil.createListDialog(this, id,
                        getString(R.string.path_stack),
                        stack.toArray(new CharSequence[stack.size()]), null, 0, this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {

        // Pairs with registerReceiver in init, so the receiver lives exactly as long as the
        // activity.
        unregisterReceiver(mExternalStorageReceiver);

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mFolderOnly) {
            Toast.makeText(this, R.string.toast_long_press_to_select_folder, Toast.LENGTH_SHORT).show();
        }
        // The first listing happens here rather than in onCreate, since enter writes to
        // mHeaderText and the adapter, which initViews sets up.
        enter(mCurrentDir);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Only folder-only mode offers a menu, and only for directory rows. The select item
        // carries a ready result Intent, so onContextItemSelected can return it unchanged.
        if (mFolderOnly) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Position 0 is the path header row, which has no file behind it.
            if (acmi.position > 0) {
                File file = mChildren[acmi.position - 1];
                if (file.isDirectory()) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_OUT_SELECTED_FILE, file.getAbsolutePath());

                    MenuItem mi = menu.add(Menu.NONE, CONTEXT_ITEM_SELECT, Menu.NONE, R.string.context_item_select);
                    mi.setIntent(data);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case CONTEXT_ITEM_SELECT:
                onContextItemSelect(item.getIntent());
                handled = true;
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Returns the path stored in the menu item's Intent and closes the picker.
     */
    private void onContextItemSelect(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onListDialogCancel(int id, CharSequence[] items) {

    }

    @Override
    public void onListDialogOK(int id, CharSequence[] items, int selectedId, int selectedIndex) {
        switch (id) {
            case DIALOG_PATH_STACK:
                // Treats index n as n levels above the current folder: with mCurrentDir at /sd/a/b
                // and index 2 the loop ends at /sd, and index 0 just re-lists.
                while (selectedIndex-- > 0) {
                    mCurrentDir = mCurrentDir.getParentFile();
                }
                enter(mCurrentDir);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Consumes the back key-down so the default handler does not finish the activity before
        // doBack can decide.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            mBackKeyTracking = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && mBackKeyTracking) {
            mBackKeyTracking = false;
            doBack();
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    private void doBack() {
        // At the root, back closes the picker with no result. Anywhere else it climbs one level
        // and re-lists.
        if (mRoot.equals(mCurrentDir)) {
            finish();
        } else {
            mCurrentDir = mCurrentDir.getParentFile();
            enter(mCurrentDir);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The header row opens the ancestor dialog; any other row is shifted down by one to index
        // mChildren.
        if (position == 0) {
            showDialog(DIALOG_PATH_STACK);
        } else {
            File file = mChildren[position - 1];
            // Directories are entered in place; a file ends the picker with its path as the
            // result.
            if (file.isDirectory()) {
                mCurrentDir = file;
                enter(mCurrentDir);
            } else {
                Intent data = new Intent();
                data.putExtra(EXTRA_OUT_SELECTED_FILE, file.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    private void init() {
        final Intent intent = getIntent();

        String path = intent.getStringExtra(EXTRA_IN_ROOT);
        // A missing or empty root extra falls back to the external storage directory.
        if (TextUtils.isEmpty(path)) {
            mRoot = Environment.getExternalStorageDirectory();
        } else {
            mRoot = new File(path);
        }
        mCurrentDir = mRoot;

        mHint = intent.getStringExtra(EXTRA_IN_HINT);
        mShowHidden = intent.getBooleanExtra(EXTRA_IN_SHOW_HIDDEN, false);

        mExtensions = intent.getStringArrayExtra(EXTRA_IN_EXTENSIONS);
        mFolderOnly = intent.getBooleanExtra(EXTRA_IN_FOLDER_ONLY, false);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file: URI, so the filter needs this data scheme to match them.
        intentFilter.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, intentFilter);
    }

    private void initViews() {
        mSDCardText = (TextView) findViewById(R.id.tv_sd_hint);
        mFilePanel = findViewById(R.id.ll_file_panel);
        mNoSDPanel = findViewById(R.id.ll_no_sd_panel);

        TextView hintText = (TextView) findViewById(R.id.tv_hint);
        hintText.setText(mHint);

        mListView = getListView();
        mListView.setOnItemClickListener(this);
        mListView.setOnCreateContextMenuListener(this);

        // The header is inflated with a null parent and added before setListAdapter; positions 1
        // and up then map to the adapter.
        mHeaderText = (TextView) LayoutInflater.from(this).inflate(R.layout.list_item_path, null);
        mListView.addHeaderView(mHeaderText);

        setListAdapter(new FileAdatper());

        // Picks the initial panel from the storage state: shared shows busy, removed or unmounted
        // shows no card, and any other state shows the list.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_SHARED.equals(state)) {
            showNoSDPanel();
            mSDCardText.setText(R.string.sd_card_is_busy);
        } else if (Environment.MEDIA_REMOVED.equals(state) || Environment.MEDIA_UNMOUNTED.equals(state)) {
            showNoSDPanel();
            mSDCardText.setText(R.string.no_sd_card);
        } else {
            showList();
        }
    }

    private void showList() {
        mFilePanel.setVisibility(View.VISIBLE);
        mNoSDPanel.setVisibility(View.GONE);
    }

    private void showNoSDPanel() {
        mFilePanel.setVisibility(View.GONE);
        mNoSDPanel.setVisibility(View.VISIBLE);
    }

    private void reloadList() {
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    private void enter(File dir) {
        // listFiles returns null for an unreadable path or a non-directory. mChildren then stays
        // null, sorting is skipped and the adapter reports zero rows.
        mChildren = dir.listFiles(mFilter);
        if (mChildren != null)
            Arrays.sort(mChildren, mFileComparator);
        reloadList();

        // The header shows mCurrentDir relative to the root path, so it must be called after
        // mCurrentDir is updated.
        mHeaderText.setText(Utilities.getRelativePath(this, mRoot.getAbsolutePath(), mCurrentDir));
    }

    /**
     * Orders directories before files and compares names case-insensitively within each group,
     * e.g. [b.mp3, Album, a.mp3] sorts to Album, a.mp3, b.mp3.
     */
    private Comparator<File> mFileComparator = new Comparator<File>() {

        @Override
        public int compare(File object1, File object2) {
            int result = 0;
            boolean isDir1 = object1.isDirectory();
            boolean isDir2 = object2.isDirectory();
            if (isDir1 != isDir2) {
                result = isDir1 ? -1 : 1;
            } else {
                String name1 = object1.getName();
                String name2 = object2.getName();
                result = name1.compareToIgnoreCase(name2);
            }
            return result;
        }
    };

    /**
     * Hidden entries are dropped unless mShowHidden is set, and directories are kept so navigation
     * stays possible. A file passes only outside folder-only mode and when its extension matches
     * an entry of mExtensions, e.g. Song.MP3 with {"mp3"}.
     */
    private FileFilter mFilter = new FileFilter() {

        @Override
        public boolean accept(File file) {
            if (file.isHidden() && !mShowHidden) {
                return false;
            } else if (file.isDirectory()) {
                return true;
            } else if (!mFolderOnly) {
                String ext = Utilities.getExtension(file.getName());
                for (String item : mExtensions) {
                    if (ext.equalsIgnoreCase(item)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    };

    /**
     * Counts only mChildren; the ListView adds the header row itself, so the position given to
     * getView indexes mChildren directly.
     */
    private final class FileAdatper extends BaseAdapter {

        @Override
        public int getCount() {
            return mChildren == null ? 0 : mChildren.length;
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and only its text and icon are reset below.
            if (convertView == null) {
                convertView = LayoutInflater.from(FilePicker.this).inflate(R.layout.list_item_file, null);
            }

            File file = mChildren[position];
            TextView tv = (TextView) convertView;
            tv.setText(file.getName());
            // Rows show a folder or file icon on the left, picked by isDirectory at draw time.
            tv.setCompoundDrawablesWithIntrinsicBounds(file.isDirectory() ? getResources().getDrawable(
                    R.drawable.ic_folder) : getResources().getDrawable(R.drawable.ic_file), null, null, null);
            return convertView;
        }

    }

}
