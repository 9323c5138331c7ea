/*
 * Fetches update info on a background thread and broadcasts it. doInBackground builds a fresh HTTP
 * client, requests a JSON document and parses it. If it holds a non-empty version, it sends an
 * intent carrying the version, a description picked by device language, and a link. Every failure
 * is logged and swallowed, and the client's connection manager is shut down after each run.
 * onPostExecute then drops the context.
 */
package cn.velrovo.musicgo.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateChecker extends AsyncTask<Void, Void, Void> {
    /**
     * Action of the result broadcast; the EXTRA_OUT_ keys below name its extras.
     */
    public static final String ACTION_UPDATE_INFO_RETRIEVED = "cn.velrovo.lockgo.UPDATE_INFO_RETRIEVED";
    public static final String EXTRA_OUT_VERSION = "version";
    public static final String EXTRA_OUT_DESCRIPTION = "desc";
    public static final String EXTRA_OUT_URI = "uri";

    private Context mContext;

    public UpdateChecker(Context context) {
        mContext = context;
    }

    /**
     * Runs off the main thread. Any error in the request or the parsing ends in the catch block,
     * so nothing is broadcast. A reply only counts when the status is 200 and the JSON has
     * version, link and the chosen description field, since getString throws for a missing key.
     */
    @Override
    protected Void doInBackground(Void... params) {
        Thread.currentThread().setName("Update Checker");
        DefaultHttpClient httpclient = createHttpClient();
        // Utilities.appendUserInfo adds the caller's info to the fixed update URL before the
        // request.
        String url = Utilities.appendUserInfo(mContext, "http://updates.example/update/android_app.json");
        HttpGet method = new HttpGet(url);
        HttpResponse response = null;

        try {
            response = httpclient.execute(method);
            int code = response.getStatusLine().getStatusCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String body = getBodyAsString(response.getEntity());
                JSONObject json = new JSONObject(new JSONTokener(body));
                String ver = json.getString("version");
                if (!TextUtils.isEmpty(ver)) {
                    Intent intent = new Intent(ACTION_UPDATE_INFO_RETRIEVED);
                    // Only receivers registered at runtime get this broadcast; manifest-declared
                    // receivers are skipped.
                    intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    intent.putExtra(EXTRA_OUT_VERSION, ver);

                    // Example: with a language of "zh" the field looked up is "desc_zh". If the
                    // JSON lacks it, the plain "desc" field is used instead. An empty language
                    // falls back to "en", giving "desc_en".
                    String lan = Locale.getDefault().getLanguage();
                    if(TextUtils.isEmpty(lan)) lan = "en";
                    final String descField = "desc_" + lan;
                    String desc = null;
                    if(json.has(descField)){
                        desc = json.getString(descField);
                    }else{
                        desc = json.getString(EXTRA_OUT_DESCRIPTION);
                    }
                    // Empty description or link values are left out of the intent rather than sent
                    // as empty extras.
                    if (!TextUtils.isEmpty(desc)) {
                        intent.putExtra(EXTRA_OUT_DESCRIPTION, desc);
                    }
                    String uri = json.getString("link");
                    if (!TextUtils.isEmpty(uri)) {
                        intent.putExtra(EXTRA_OUT_URI, uri);
                    }
                    mContext.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            if (e.getLocalizedMessage() != null) {
                Log.e("MusicGo", e.getLocalizedMessage());
            }
        } finally {
            // Each run creates its own client, so shutting its manager down here frees its
            // connections on every path, including errors.
            httpclient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Runs on the main thread after the background work and releases the context reference.
     */
    @Override
    protected void onPostExecute(Void result) {
        mContext = null;
    }

    /**
     * Only the http scheme on port 80 is registered, so this client cannot reach https URLs.
     * Connect and read timeouts are both 30000 ms. The retry handler retries up to 3 times but not
     * once a request has been fully sent.
     */
    private DefaultHttpClient createHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("http", sf, 80));
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                params, schemeRegistry);
        DefaultHttpClient httpclient = new DefaultHttpClient(ccm, params);
        httpclient
                .setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
                        3, false)); // retry 3 times
        // The default proxy is used only when Wi-Fi is not connected. If NetworkWatcher was never
        // set up, isWifiConnected() is false, so any default proxy is applied.
        if (!NetworkWatcher.isWifiConnected() && NetworkWatcher.hasProxy()) {
            HttpHost proxy = NetworkWatcher.getProxy();
            if (proxy != null) {
                httpclient.getParams().setParameter(
                        ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }

        return httpclient;
    }

    /**
     * Reads the whole entity in 2048-byte chunks and decodes the bytes as UTF-8. The first loop
     * pass writes zero bytes, since count starts at 0. If reading throws, r is never assigned and
     * "" is returned, which the JSON parser then rejects.
     */
    private String getBodyAsString(HttpEntity entity) {
        String r = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            InputStream is = entity.getContent();
            int count = 0;
            while (count != -1) {
                baos.write(buf, 0, count);
                count = is.read(buf);
            }
            r = Utilities.getUTF8String(baos.toByteArray());
        } catch (Exception e) {
        }

        return r;
    }
}
