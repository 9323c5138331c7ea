/*
 * Runs UpdateChecker twice, with StubServer set as the HTTP proxy: once under a Chinese default
 * locale and once under a French one. It checks the intents broadcast with
 * ACTION_UPDATE_INFO_RETRIEVED, which a receiver on the application context collects in arrival
 * order. After each run the main looper is idled so that run's broadcast is delivered before the
 * locale changes.
 */
package cn.velrovo.musicgo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.velrovo.musicgo.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** UpdateChecker, which nothing in this version starts, run as its code sets out. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Test
    public void broadcastsVersionLinkAndDescriptionInDeviceLanguageElseDefault() throws Exception {
        StubServer server = StubServer.start();
        server.useAsProxy();
        Context ctx = RuntimeEnvironment.getApplication();
        List<Intent> got = new ArrayList<Intent>();
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(UpdateChecker.ACTION_UPDATE_INFO_RETRIEVED));
        Locale saved = Locale.getDefault();
        try {
            for (Locale locale : new Locale[] {Locale.CHINA, Locale.FRANCE}) {
                Locale.setDefault(locale);
                // get() blocks only until the background work returns, failing the test with a
                // timeout after 10 s; anything posted to the main thread, such as broadcast
                // delivery, still waits for the idle below.
                new UpdateChecker(ctx).execute().get(10, TimeUnit.SECONDS);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // The default locale and the proxy properties are JVM-wide, so both are restored even
            // if a run throws; otherwise they would leak into later tests.
            Locale.setDefault(saved);
            server.stop();
        }
        // One intent per run, in loop order: index 0 is the CHINA run and gets the Chinese text,
        // index 1 is the FRANCE run and gets a description starting with the English text.
        assertEquals(2, got.size());
        assertEquals("2.0.0", got.get(0).getStringExtra(UpdateChecker.EXTRA_OUT_VERSION));
        assertEquals("http://updates.example/update/android_app.apk", got.get(0).getStringExtra(UpdateChecker.EXTRA_OUT_URI));
        assertEquals("新版本发布：搜索更快，播放器全新。", got.get(0).getStringExtra(UpdateChecker.EXTRA_OUT_DESCRIPTION));
        assertTrue(got.get(1).getStringExtra(UpdateChecker.EXTRA_OUT_DESCRIPTION).startsWith("A new version is out"));
    }
}
