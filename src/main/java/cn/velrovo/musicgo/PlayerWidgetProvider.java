package cn.velrovo.musicgo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Small home-screen widget showing the current track's name and the play/pause, previous and next
 * controls. It shares its helpers with LargePlayerWidgetProvider.
 */
public class PlayerWidgetProvider extends AppWidgetProvider {
    /**
     * Must match the manifest package and class name, or getAppWidgetIds finds no instances.
     */
    static final ComponentName THIS_APPWIDGET = new ComponentName("cn.velrovo.musicgo",
            "cn.velrovo.musicgo.PlayerWidgetProvider");

    public static final String CMDAPPWIDGETUPDATE = "widget_update";

    private static PlayerWidgetProvider sInstance;

    static synchronized PlayerWidgetProvider getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerWidgetProvider();
        }
        return sInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LargePlayerWidgetProvider.requestUpdate(context, CMDAPPWIDGETUPDATE, appWidgetIds);
    }

    void notifyChange(MediaPlayerService service, String what) {
        // Skip all work when no small widget is placed.
        if (LargePlayerWidgetProvider.hasInstances(service, THIS_APPWIDGET)) {
            // SERVICE_STARTED answers a first onUpdate whose command went out before the service
            // was there to receive it.
            if ("cn.velrovo.musicgo.PLAYBACK_COMPLETE".equals(what)
                    || "cn.velrovo.musicgo.STATE_CHANGED".equals(what)
                    || "cn.velrovo.musicgo.META_CHANGED".equals(what)
                    || "cn.velrovo.musicgo.SERVICE_STARTED".equals(what)) {
                performUpdate(service, null);
            }
        }
    }

    void performUpdate(MediaPlayerService service, int[] appWidgetIds) {
        final RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.widget_player);

        boolean isPlaying = service.isPlaying();
        if (isPlaying) {
            views.setImageViewResource(R.id.btn_toggle, R.drawable.btn_widget_pause);
        } else {
            views.setImageViewResource(R.id.btn_toggle, R.drawable.btn_widget_playing);
        }

        Track track = service.getCurrentTrack();
        if (track == null) {
            views.setTextViewText(R.id.tv_track, service.getString(R.string.app_name));
        } else {
            views.setTextViewText(R.id.tv_track, track.name == null ? "" : track.name);
        }

        // The tap that opens Dummy goes on R.id.artwork. The repeat and shuffle links find no
        // view in this layout and are skipped.
        LargePlayerWidgetProvider.linkViews(service, views);
        LargePlayerWidgetProvider.pushUpdate(service, THIS_APPWIDGET, appWidgetIds, views, isPlaying);
    }
}
