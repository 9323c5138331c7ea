/*
 * Follows the app's start-up on Robolectric. The launcher intent reaches Dummy, which finishes
 * after starting MusicGo. MusicGo starts MediaPlayerService, registers for Wi-Fi state broadcasts,
 * opens Player and OnlineLibrary from its buttons, and shows the title the library reports.
 * Destroying MusicGo must unregister the Wi-Fi receiver again.
 */
package cn.velrovo.musicgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher starts Dummy, Dummy starts MusicGo, MusicGo sets the app going. */
@RunWith(RobolectricTestRunner.class)
public class MusicGoTest {
    @Test
    public void launcherLeadsToMainScreenThatStartsServicesOpensScreensAndShowsTitles() throws Exception {
        Host.phone();
        MediaPlayerService.sService = null; // a fresh phone: no service left by an earlier test class
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Dummy dummy = Robolectric.buildActivity(Dummy.class, launch).setup().get();
        assertTrue(dummy.isFinishing());
        // The very intent Dummy started is used to build MusicGo, so whatever Dummy put on it
        // reaches the main screen.
        Intent next = shadowOf(dummy).getNextStartedActivity();
        assertEquals(MusicGo.class.getName(), next.getComponent().getClassName());

        ActivityController<MusicGo> controller = Robolectric.buildActivity(MusicGo.class, next).setup();
        MusicGo main = controller.get();
        assertEquals(MediaPlayerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A receiver for Wi-Fi network state is registered by the time setup returns.
        assertFalse(shadowOf(app).getReceiversForIntent(wifi).isEmpty());

        main.findViewById(R.id.btn_player).performClick();
        assertEquals(Player.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_online_library).performClick();
        Intent online = shadowOf(main).getNextStartedActivity();
        assertEquals(OnlineLibrary.class.getName(), online.getComponent().getClassName());

        // The library, on top, names its level; the main screen shows it.
        OnlineLibrary library = Robolectric.buildActivity(OnlineLibrary.class, online).setup().get();
        // Row 2 is the third top item. The library announces its level by broadcast, and waitFor
        // idles the looper until MusicGo's title shows the matching string from online_top_items.
        shadowOf(library.getListView()).performItemClick(2);
        String title = app.getResources().getStringArray(R.array.online_top_items)[2];
        assertTrue(Host.waitFor(() -> title.equals(
                ((TextView) main.findViewById(R.id.tv_title)).getText().toString())));

        controller.destroy();
        // Destroying the main screen must leave no receiver for the Wi-Fi broadcast.
        assertTrue(shadowOf(app).getReceiversForIntent(wifi).isEmpty());
    }
}
