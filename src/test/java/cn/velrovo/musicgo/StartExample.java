/*
 * Walks through the app's first screens rather than checking them: it asserts nothing and prints
 * what each screen shows. The launcher intent opens Dummy, whose next started activity is replayed
 * to build MusicGo. The online library button's intent is then replayed to build OnlineLibrary,
 * and every row view of its adapter is printed through Host.texts.
 */
package cn.velrovo.musicgo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README: `mvn test -Dtest=StartExample`): the phone launches Dummy, follows
 * it into MusicGo, prints the main screen, then opens the online library and prints its top menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Host.phone();
        // The intent matches a launcher start, with ACTION_MAIN and CATEGORY_LAUNCHER.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Dummy dummy = Robolectric.buildActivity(Dummy.class, launch).setup().get();
        // Each screen's next started intent is taken from its shadow and handed to the next
        // buildActivity, so the chain follows the app's own navigation.
        Intent next = shadowOf(dummy).getNextStartedActivity();
        MusicGo main = Robolectric.buildActivity(MusicGo.class, next).setup().get();
        System.out.println("MusicGo main screen: " + Host.texts(main.getWindow().getDecorView()));

        main.findViewById(R.id.btn_online_library).performClick();
        Intent online = shadowOf(main).getNextStartedActivity();
        OnlineLibrary library = Robolectric.buildActivity(OnlineLibrary.class, online).setup().get();
        ListView list = library.getListView();
        ListAdapter adapter = list.getAdapter();
        System.out.println("Online library, " + adapter.getCount() + " top rows:");
        for (int i = 0; i < adapter.getCount(); i++) {
            // With a null convertView, getView builds a fresh row for each index; rows are
            // numbered from 1 in the printout.
            System.out.println("  " + (i + 1) + ". " + Host.texts(adapter.getView(i, null, list)));
        }
    }
}
