/*
 * Robolectric tests of the home-screen widget. The widget is placed through the AppWidgetManager
 * shadow, and its list is read from the RemoteViewsFactory that RemoteService returns, with each
 * row inflated by applying its RemoteViews. The sort choice travels through the "SortTypeWidget"
 * preference: DialogActivity writes it, and the factory reads it on onDataSetChanged. The app(),
 * prefs(), task() and HOUR helpers come from RemindersTest.
 */
package change.com.puddl;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static change.com.puddl.RemindersTest.app;
import static change.com.puddl.RemindersTest.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends ParseTestCase {

    /**
     * One day in milliseconds: 24 times RemindersTest.HOUR.
     */
    static final long DAY = 24 * RemindersTest.HOUR;

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Stores the tasks on the server and places a widget. */
    static int widgetWith(ParseObject... tasks) throws Exception {
        // The tasks are saved before the widget is placed, so the factory's first online query
        // finds them.
        ParseObject.saveAll(Arrays.asList(tasks));
        return widgets().createWidget(Widget.class, R.layout.widget);
    }

    static ParseObject task(String summary, long dueIn, String course) {
        // dueIn is an offset passed on to RemindersTest.task; the course is then set over whatever
        // that helper put there.
        ParseObject t = RemindersTest.task(summary, dueIn);
        t.put("Course", course);
        return t;
    }

    /** The widget's list, as the launcher gets it from RemoteService. */
    static RemoteViewsFactory factory(int widgetId) {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The service is created first and then asked for the factory; onCreate runs before any
        // count or row is read, as a launcher would call it.
        RemoteViewsFactory f = Robolectric.buildService(RemoteService.class).create().get().onGetViewFactory(intent);
        f.onCreate();
        return f;
    }

    static View row(RemoteViewsFactory f, int position) {
        RemoteViews rv = f.getViewAt(position);
        // The row is marked as a collection child, as list items are before a launcher applies
        // them.
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return rv.apply(app(), new FrameLayout(app()));
    }

    /** Task summaries, "[title]" for section headers, "_" for the closing shadow row. */
    static List<String> rows(RemoteViewsFactory f) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++) {
            View v = row(f, i);
            TextView title = v.findViewById(R.id.title), header = v.findViewById(R.id.header_title);
            // For example, a task row gives "Essay", a header with text Later gives "[Later]", and
            // a row with neither view gives "_".
            out.add(title != null ? title.getText().toString() : header != null ? "[" + header.getText() + "]" : "_");
        }
        return out;
    }

    /** Online by due date; offline from the "Tasks" pin, filtered to one class. */
    @Test
    public void widgetListsOpenTasks() throws Exception {
        signUpUser("pw");
        ParseObject done = task("Done", DAY, "Bio");
        done.put("Completed", true);
        RemoteViewsFactory f = factory(widgetWith(task("Essay", 5 * DAY, "Bio"),
                task("Read", -2 * DAY, "No Class"), task("Lab", 3 * DAY, "Bio"), done));
        // Done is left out as completed, and Read, two days past due, is Over Due. Lab (three
        // days) comes before Essay (five days) under Later.
        assertEquals(Arrays.asList("[Over Due]", "Read", "[Later]", "Lab", "Essay", "_"), rows(f));

        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // "Class:" followed by a class name limits the list to that one class.
        prefs().edit().putString("SortTypeWidget", "Class:Bio").apply();
        // onDataSetChanged is called again on every poll, because the offline read from the pin
        // may finish later. Only Bio tasks remain, so Read drops out.
        await(() -> {
            f.onDataSetChanged();
            return rows(f).equals(Arrays.asList("[Bio]", "Lab", "Essay", "_"));
        });
    }

    @Test
    public void sortControlChoosesClassSort() throws Exception {
        signUpUser("pw");
        int id = widgetWith(task("Essay", 2 * DAY, "Bio"), task("Read", 3 * DAY, "No Class"), task("Lab", 4 * DAY, "Bio"));
        RemoteViewsFactory f = factory(id);
        // The stored choice picks the "No Class" filter, which the dialog should show as checked
        // at position 2.
        prefs().edit().putString("SortTypeWidget", "Class:No Class").apply();

        widgets().getViewFor(id).findViewById(R.id.widget_sort).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertArrayEquals(new CharSequence[]{"Due Date", "Class", "No Class"}, shadowOf(dialog).getItems());
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        // Choosing "Class" at position 1 and confirming stores plain "Class", which groups all
        // tasks by class.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("Class", prefs().getString("SortTypeWidget", ""));
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The last broadcast is the update naming exactly this widget's ID.
        Intent update = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertArrayEquals(new int[]{id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        f.onDataSetChanged();
        // Class headers each hold their tasks in due order: Essay (two days) before Lab (four
        // days).
        assertEquals(Arrays.asList("[Bio]", "Essay", "Lab", "[No Class]", "Read", "_"), rows(f));
    }

    /** With no user logged in, the widget still draws its placeholder row. */
    @Test
    public void widgetRendersWithNoUser() throws Exception {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no tasks and no user, the list still holds a Today header, "No Tasks!" and the
        // closing row.
        assertEquals(Arrays.asList("[Today]", "No Tasks!", "_"), rows(factory(widgetWith())));
        Robolectric.buildActivity(DialogActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // With no user, the dialog offers only the two sort modes and no class entries.
        assertArrayEquals(new CharSequence[]{"Due Date", "Class"}, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getItems());
    }

    /** A tap on a row goes through the list's template, as the launcher sends it. */
    @Test
    public void rowOpensTask() throws Exception {
        signUpUser("pw");
        int id = widgetWith(task("Essay", 2 * DAY, "Bio"));
        final View row = row(factory(id), 1);
        ListView list = widgets().getViewFor(id).findViewById(R.id.widget_list);
        // A one-item adapter that serves the factory's row lets performItemClick run on the
        // widget's real ListView.
        list.setAdapter(new ArrayAdapter<String>(app(), 0, new String[]{""}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return row;
            }
        });
        // Measure and layout give the list a laid-out child at position 0, so the click can reach
        // it.
        list.measure(500, 800);
        list.layout(0, 0, 500, 800);
        list.performItemClick(row, 0, 0);

        Intent started = shadowOf(app()).getNextStartedActivity();
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, started).setup().get();
        assertEquals("Essay", ((TextView) activity.findViewById(R.id.task_summary)).getText().toString());
        assertEquals("Bio", ((TextView) activity.findViewById(R.id.task_course)).getText().toString());

        prefs().edit().putBoolean("COLORS", false).apply();
        // With COLORS false, a freshly built factory hides the side_bar view in each task row.
        assertEquals(View.GONE, row(factory(id), 1).findViewById(R.id.side_bar).getVisibility());
    }
}
