/*
 * Lists the outcome of each download passed in by intent and lets the user queue failed or aborted
 * entries again. The list and its heading come from intent extras in onCreate and are replaced in
 * onNewIntent when the running activity gets a new intent. onPostCreate cancels the queue-complete
 * notification, then starts and binds DownloadService, whose binder is used only to re-queue a
 * tapped entry. ResultAdapter reads mResults directly, so replacing the field and notifying the
 * adapter redraws the rows.
 */
package cn.velrovo.musicgo;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * 下载结果列表
 * 
 */
public class DownloadResults extends ListActivity implements ServiceConnection {
    // Intent extras
    static final String EXTRA_IN_RESULT_LIST = "results";
    /**
     * Callers put a Serializable List of DownloadEntry under "results" and the heading under
     * "title". Both init and onNewIntent read them.
     */
    static final String EXTRA_IN_TITLE = "title";

    private TextView mTitleText;
    
    /**
     * The adapter holds no copy of this list and indexes it by row position.
     */
    private List<DownloadService.DownloadEntry> mResults;
    private String mTitle;

    private IDownloadService mService;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_download_results);
        init();
        initViews();
    }
    
    @Override
    protected void onDestroy() {
        // This matches the bindService call in onPostCreate.
        unbindService(this);
        super.onDestroy();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 去掉下载队列完成的通知
        clearQueueNotification();

        DownloadService.startService(this);
        bindService(new Intent(this, DownloadService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Because the adapter has no copy, swapping mResults and calling notifyDataSetChanged is
        // enough to show the new results.
        mResults = (List<DownloadService.DownloadEntry>) intent.getSerializableExtra(EXTRA_IN_RESULT_LIST);
        mTitle = intent.getStringExtra(EXTRA_IN_TITLE);
        // Result list adapter
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        mTitleText.setText(mTitle);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Kept for onListItemClick. Until it is set, taps on rows do nothing.
        mService = IDownloadService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }
    
    private void init() {
        Intent intent = getIntent();
        mResults = (List<DownloadService.DownloadEntry>) intent.getSerializableExtra(EXTRA_IN_RESULT_LIST);
        mTitle = intent.getStringExtra(EXTRA_IN_TITLE);
    }
    
    private void initViews() {
        mTitleText = (TextView) findViewById(R.id.tv_title);
        mTitleText.setText(mTitle);
        // The adapter is set after init, so mResults is already filled when the list first asks
        // for its count.
        setListAdapter(new ResultAdapter());
    }

    private void clearQueueNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id used here is the layout resource id. cancel only removes a
        // notification posted with this same id and no tag.
        nm.cancel(R.layout.notification_download_queue_complete);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Entries with E_OK or E_SAVED are ignored. A re-queued entry keeps its row and its old
        // result here, since the list is not changed.
        DownloadService.DownloadEntry entry = mResults.get(position);
        // 失败或中止的条目重新加入下载队列
        if ((entry.result == DownloadService.E_FAILED
                || entry.result == DownloadService.E_ABORTED)
                && mService != null) {
            try {
                // The entry's stored name, artist, album, lyrics id and URL are passed back to the
                // service unchanged.
                mService.addDownload(entry.name,
                                     entry.artist,
                                     entry.album,
                                     entry.lyricsId,
                                     entry.zhangmenUrl);
            } catch (RemoteException e) {
                // Ignored
            }
        }
    }
    
    /**
     * Caches a row's three text views in the row view's tag, so a recycled row skips findViewById.
     */
    private static final class ViewHolder {
        TextView track;
        TextView result;
        TextView hint;
    }
    
    private class ResultAdapter extends BaseAdapter {
        public int getCount() {
            return mResults.size();
        }

        public Object getItem(int position) {
            return mResults.get(position);
        }

        public long getItemId(int position) {
            // The row's position doubles as its id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(DownloadResults.this).inflate(
                        R.layout.list_item_download_result, null);
                ViewHolder vh = new ViewHolder();
                vh.track = (TextView) convertView.findViewById(R.id.tv_track);
                vh.result = (TextView) convertView.findViewById(R.id.tv_result);
                vh.hint = (TextView) convertView.findViewById(R.id.tv_hint);
                convertView.setTag(vh);
            }
            // New rows and recycled rows both carry the holder, so this works for either.
            ViewHolder vh = (ViewHolder) convertView.getTag();
            DownloadService.DownloadEntry entry = (DownloadService.DownloadEntry) getItem(position);
            
            vh.track.setText(entry.name);
            // The hint is hidden first because a recycled row may still show it from an earlier
            // failed or aborted entry. Only those two results show it again.
            vh.hint.setVisibility(View.GONE);
            // White means ok, red failed, cyan aborted and green saved. A value outside these four
            // leaves the result view as it was.
            switch (entry.result) {
                case DownloadService.E_OK:
                    vh.result.setTextColor(Color.WHITE);
                    vh.result.setText(R.string.success);
                    break;
                case DownloadService.E_FAILED:
                    vh.result.setTextColor(Color.RED);
                    vh.result.setText(R.string.failed);
                    vh.hint.setVisibility(View.VISIBLE);
                    break;
                case DownloadService.E_ABORTED:
                    vh.result.setTextColor(Color.CYAN);
                    vh.result.setText(R.string.aborted);
                    vh.hint.setVisibility(View.VISIBLE);
                    break;
                case DownloadService.E_SAVED:
                    vh.result.setTextColor(Color.GREEN);
                    vh.result.setText(R.string.saved);
                    break;
            }
            
            return convertView;
        }
    }
}
