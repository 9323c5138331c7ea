/*
 * Tracks whether Wi-Fi is connected, for the whole process, through one shared instance. setup()
 * creates that instance once, registers a receiver for network state broadcasts and seeds the
 * state from Utilities. The receiver calls the callback only when the state flips. release()
 * undoes the registration and clears the instance. Until setup() runs, or after release(),
 * isWifiConnected() reports false.
 */
package cn.velrovo.musicgo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import org.apache.http.HttpHost;

public class NetworkWatcher {
    public interface NetworkWatcherCallback {
        public void onWifiConnected();

        public void onWifiDisconnected();
    }

    /**
     * Sole instance; its presence is what setup(), release() and isWifiConnected() check.
     */
    private static NetworkWatcher sInstance;

    private Context mContext;
    private boolean mWifiConnected;
    private NetworkWatcherCallback mCallback;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Fires only on a real change, so repeated broadcasts with the same state do nothing. A
        // null network info counts as disconnected.
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            final boolean wifiConnected = (info != null) && info.isConnected();
            if (mWifiConnected != wifiConnected) {
                mWifiConnected = wifiConnected;
                if (mWifiConnected) {
                    if (mCallback != null) {
                        mCallback.onWifiConnected();
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onWifiDisconnected();
                    }
                }
            }
        }
    };

    private NetworkWatcher(Context context, NetworkWatcherCallback callback) {
        // The application context outlives any activity passed in, so the registration made below
        // stays valid until release().
        mContext = context.getApplicationContext();
        mCallback = callback;
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, filter);
        mWifiConnected = Utilities.isWifiConnected(context);
    }

    /**
     * Only the first call takes effect; later calls keep the existing instance and ignore their
     * callback.
     */
    public static void setup(Context context, NetworkWatcherCallback callback) {
        if (sInstance == null) {
            sInstance = new NetworkWatcher(context, callback);
        }
    }

    /**
     * Unregisters through the same context used for registration, then drops references so the
     * next setup() starts fresh.
     */
    public static void release() {
        if (sInstance != null) {
            Context context = sInstance.mContext;
            context.unregisterReceiver(sInstance.mReceiver);
            sInstance.mContext = null;
            sInstance.mCallback = null;
            sInstance = null;
        }
    }

    public static boolean isWifiConnected() {
        return sInstance != null && sInstance.mWifiConnected;
    }

    /**
     * True when the platform reports a non-empty default proxy host.
     */
    public static boolean hasProxy() {
        return !TextUtils.isEmpty(Proxy.getDefaultHost());
    }

    public static HttpHost getProxy() {
        return new HttpHost(Proxy.getDefaultHost(),
                Proxy.getDefaultPort());
    }
}
