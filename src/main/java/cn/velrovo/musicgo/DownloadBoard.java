/*
 * Shows the progress of the download service's current job and lets the user skip it, abort or
 * stop and save. onPostCreate starts and binds DownloadService. Once it connects, the titles are
 * filled and a task on the title view starts polling the progress once a second until onDestroy
 * sets mDestroyed. A receiver registered in onCreate refreshes the titles and resets the bar when
 * a file starts or the whole queue completes, and onDestroy unregisters it before unbinding. Each
 * button makes one service call and then closes the board.
 */
package cn.velrovo.musicgo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 下载面板
 * 
 */
public class DownloadBoard extends Activity implements ServiceConnection, View.OnClickListener {
    // Views
    private TextView mTitleText;
    private TextView mSubtitleText;
    private MGProgressBar mProgressBar;

    // Utils
    private IDownloadService mService;
    /**
     * Set in onDestroy and read by the polling runnable, so the runnable stops posting itself
     * again once the activity is gone.
     */
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_download_board);
        // init registers the broadcast receiver here, and onDestroy unregisters it.
        init();
        initViews();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        DownloadService.startService(this);
        // BIND_AUTO_CREATE creates the service if needed, and the binder arrives later through
        // onServiceConnected on the main thread.
        bindService(new Intent(this, DownloadService.class), this, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onDestroy() {
        mDestroyed = true;
        unregisterReceiver(mReceiver);
        unbindService(this);
        super.onDestroy();
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Polling starts only from postServiceConnected. Titles and buttons do nothing until this
        // assignment.
        mService = IDownloadService.Stub.asInterface(service);
        postServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // From here on, updateTitles and onClick see null and do nothing.
        mService = null;
    }
    
    private void updateTitles() {
        // Before the service connects there is nothing to show yet; postServiceConnected shows it.
        if (mService == null) {
            return;
        }
        try {
            // The downloading layout shows while a file is active or anything is waiting. For
            // example, with no active file but 2 waiting, it still shows the current name and a
            // queue count of 2.
            if (mService.isDownloading() || mService.getWaitingDownloadCount() != 0) {
                mTitleText.setText(String.format(getString(R.string.title_downloading_x),
                                                 mService.getCurrentName()));
                mSubtitleText.setText(String.format(getString(R.string.subtitle_x_in_queue),
                                                    mService.getWaitingDownloadCount()));
            } else {
                // This branch runs only when nothing is downloading and the waiting count just
                // read was 0, so it shows the finished title.
                mTitleText.setText(R.string.title_all_downloaded);
                mSubtitleText.setText(String.format(getString(R.string.subtitle_x_in_queue),
                                                    mService.getWaitingDownloadCount()));
            }
        } catch (RemoteException e) {
            // Ignored
        }
    }
    
    private void postServiceConnected() {
        updateTitles();

        // 启动周期更新任务，每秒更新一次当前任务的进度
        mTitleText.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int progress = mService.getCurrentProgress();
                    mProgressBar.setProgress(progress);
                    // The progress is shown as a percentage, so a value of 42 is displayed as
                    // "42%".
                    mProgressBar.setText(String.format("%d%%", progress));
                } catch (RemoteException e) {
                    // Ignored
                }
                // The destroyed check comes after the update, so it only stops the next run from
                // being scheduled.
                if (!mDestroyed) {
                    mTitleText.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }
    
    /**
     * 初始化数据
     */
    private void init() {
        // These two action strings must match the ones the download side broadcasts. Nothing else
        // reaches this receiver.
        IntentFilter filter = new IntentFilter("cn.velrovo.musicgo.FILE_START_DOWNLOADING");
        filter.addAction("cn.velrovo.musicgo.DOWNLOAD_QUEUE_COMPLETE");
        registerReceiver(mReceiver, filter);
    }

    /**
     * 查找并且初始化界面视图
     */
    private void initViews() {
        mTitleText = (TextView) findViewById(R.id.tv_title);
        mSubtitleText = (TextView) findViewById(R.id.tv_subtitle);
        mProgressBar = (MGProgressBar) findViewById(R.id.mpb_download);
        
        Button btnAbort = (Button) findViewById(R.id.btn_abort);
        btnAbort.setOnClickListener(this);
        Button btnStop = (Button) findViewById(R.id.btn_stop);
        btnStop.setOnClickListener(this);
        Button btnSkip = (Button) findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(this);
    }
    
    /**
     * 某首歌曲开始下载或下载队列全部完成时，更新标题并重置进度条。
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A new file resets the bar to "0%". Queue completion, below, also zeroes the bar but
            // clears its text.
            if ("cn.velrovo.musicgo.FILE_START_DOWNLOADING".equals(action)) {
                updateTitles();
                mProgressBar.setProgress(0);
                mProgressBar.setText("0%");
            } else if ("cn.velrovo.musicgo.DOWNLOAD_QUEUE_COMPLETE".equals(action)) {
                updateTitles();
                mProgressBar.setProgress(0);
                mProgressBar.setText(null);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Each button finishes the board only if the service call returns. On RemoteException, or
        // before the service connects, the board stays open.
        if (mService == null) {
            return;
        }
        // Skip calls skipCurrent, abort calls abort, and stop calls saveAndExit. A view id outside
        // these three does nothing.
        switch (v.getId()) {
            case R.id.btn_skip:
                try {
                    mService.skipCurrent();
                    finish();
                } catch (RemoteException e) {
                    // Ignored
                }
                break;
            case R.id.btn_abort:
                try {
                    mService.abort();
                    finish();
                } catch (RemoteException e) {
                    // Ignored
                }
                break;
            case R.id.btn_stop:
                try {
                    mService.saveAndExit();
                    finish();
                } catch (RemoteException e) {
                    // Ignored
                }
                break;
        }
    }
}
