package change.com.puddl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * The home-screen widget: a list of open tasks filled by RemoteService, whose rows open
 * TaskActivity, and a control that opens DialogActivity to choose the widget's sort.
 */
public class Widget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            Intent service = new Intent(context, RemoteService.class);
            service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // The data makes each widget's intent distinct, so each gets its own factory.
            service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setRemoteAdapter(R.id.widget_list, service);
            views.setEmptyView(R.id.widget_list, R.id.widget_empty);
            // RemoteViewAdapter fills in each row's task extras.
            views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, 0,
                    new Intent(context, TaskActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.widget_sort, PendingIntent.getActivity(context, id,
                    new Intent(context, DialogActivity.class), 0));
            appWidgetManager.updateAppWidget(id, views);
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
    }
}
