/*
 * Robolectric tests of the task screens (the MainActivity list, CreateTask, EditTask and
 * TaskActivity) against Parse, both online and after offline() removes the network. Each test
 * signs up a user, builds tasks with localTask or serverTask at times from day(), then drives the
 * activities through clicks and started intents. The list is read back with rows(), which binds
 * every adapter position into a fresh holder. Reminders are checked in two places: the
 * "NotificationIDs" string in the "com.android.organize" preferences and the AlarmManager shadow.
 * Background Parse work is waited out with await and idle, and offline() is called before building
 * the activity whose loading should see no network.
 */
package change.com.puddl;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TasksTest extends ParseTestCase {

    /** Online, the list shows the server's tasks and re-pins them; offline it shows the pin. */
    @Test
    public void listLoadsServerTasksOnlineAndThePinOffline() throws Exception {
        // A current user is needed, because localTask builds each task's ACL from
        // ParseUser.getCurrentUser().
        signUpUser("pw");
        // "Stale" is only pinned, never saved, so it exists in the "Tasks" pin but not on the
        // server, and the online list must drop it.
        localTask("Stale", day(1, 9)).pin("Tasks");
        serverTask("Essay", day(3, 12), false);
        serverTask("Reading", day(0, 12), false);
        // Reminder entries are written as dash, task ID, star, request code, ampersand. This one
        // names an ID no task has, with request code 88.
        prefs().edit().putString("NotificationIDs", "-goneID*88&").apply();
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // An alarm under request code 88 matches the orphan entry, so the test can see the list
        // cancel it.
        alarms.set(AlarmManager.RTC_WAKEUP, day(2, 9).getTime(), PendingIntent.getService(app, 88,
                new Intent(app, NotifService.class).setAction("Notify"), 0));
        MainActivity online = list();
        await(() -> rows(online).size() == 4);
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().noneMatch(a -> shadowOf(a.operation).getRequestCode() == 88));
        // Reading is due today at noon and falls under Today; Essay is three days out and falls
        // under Later. Stale is absent, giving two headers plus two tasks.
        List<String> shown = Arrays.asList("Today", "Reading", "Later", "Essay");
        assertEquals(shown, rows(online));
        // The online load leaves exactly the two server tasks in the pin, with Stale gone.
        await(() -> ParseQuery.getQuery("Task").fromPin("Tasks").count() == 2);

        // This task reaches the server after the pin was written, so the offline list below must
        // not show it, which proves that list reads the pin.
        serverTask("Not pinned", day(2, 12), false);
        offline();
        MainActivity off = list();
        await(() -> rows(off).size() == 4);
        assertEquals(shown, rows(off));
    }

    @Test
    public void createTaskOnlineAndOffline() throws Exception {
        ParseUser user = signUpUser("pw");
        // Each course entry is a name and a colour joined by a tilde. The test expects spinner
        // position 0 to give Math.
        user.put("Courses", new ArrayList<>(Arrays.asList("Math~#3F51B5", "No Class~#727272")));
        user.save();
        MainActivity main = list();
        CreateTask create = openCreateTask(main);
        // With no summary entered, finishing does not save and shows this toast instead.
        shadowOf(create).clickMenuItem(R.id.finish_task);
        assertEquals("Enter a Summary...", latestToast());

        ((EditText) create.findViewById(R.id.taskDescription)).setText("Lab report");
        ((EditText) create.findViewById(R.id.notesET)).setText("pages 4-6");
        ((Spinner) create.findViewById(R.id.class_spinner)).setSelection(0);
        Date due = day(3, 10);
        // Setting 30 minutes makes due match the 10:30 the radial picker is given below.
        due.setMinutes(30);
        // pickDate sets only the calendar day; the time comes from the TIME_PICKER dialog.
        pickDate(create, due);
        click(create, R.id.timeTV);
        DialogFragment time = fragment(create, "TIME_PICKER");
        ((RadialPickerLayout) time.getDialog().findViewById(R.id.time_picker)).setTime(10, 30);
        time.getDialog().findViewById(R.id.done_button).performClick();
        shadowOf(create).clickMenuItem(R.id.finish_task);
        await(create::isFinishing);

        Task saved = (Task) ParseQuery.getQuery("Task").whereEqualTo("Summary", "Lab report").getFirst();
        assertEquals("Math", saved.getCourse());
        assertEquals("pages 4-6", saved.getString("Notes"));
        // Both sides are divided by 60000, so only whole minutes are compared and seconds and
        // milliseconds are ignored.
        assertEquals(due.getTime() / 60000, saved.getDate("DueDate").getTime() / 60000);
        // The new reminder entry is put at the front of the string, so the string starts with this
        // task's ID.
        assertTrue(prefs().getString("NotificationIDs", "").startsWith("-" + saved.getString("ID") + "*"));
        // The reminder fires 15 minutes before the due time: due at 10:30 in three days gives an
        // alarm at 10:15 that day.
        assertEquals(due.getTime() / 60000 - 15, nextAlarm() / 60000);
        MainActivity back = Robolectric.buildActivity(MainActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
        await(() -> rows(back).contains("Lab report"));
        // After the refresh, the pin holds just the one task.
        await(() -> ParseQuery.getQuery("Task").fromPin("Tasks").count() == 1);

        offline();
        create = openCreateTask(back);
        ((EditText) create.findViewById(R.id.taskDescription)).setText("Quiz");
        // No date and no class are picked here; the assertion below expects the course to be "No
        // Class".
        shadowOf(create).clickMenuItem(R.id.finish_task);
        await(create::isFinishing);
        MainActivity off = Robolectric.buildActivity(MainActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
        // The offline list must show both the pinned earlier task and the new one.
        await(() -> rows(off).contains("Quiz") && rows(off).contains("Lab report"));
        assertEquals("No Class", ParseQuery.getQuery("Task").fromPin("Tasks").whereEqualTo("Summary", "Quiz").getFirst().getString("Course"));
    }

    /** New Task starts at the next whole hour, which after 11 PM is on the next day. */
    @Test
    public void newTaskStartsAtTheNextHour() throws Exception {
        signUpUser("pw");
        TimeZone zone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // These are the minutes since midnight in UTC right now; for example, 14:10 UTC gives 850.
        int minutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // The offset is chosen so local time is 23:30 now. With 850, the offset is 1410 - 850 =
        // 560 minutes; at 23:50 UTC it is -20 minutes.
        TimeZone.setDefault(new SimpleTimeZone((23 * 60 + 30 - minutes) * 60000, "late"));
        try {
            CreateTask create = Robolectric.buildActivity(CreateTask.class).setup().get();
            // The next whole hour after 23:30 is midnight, shown as 12:00 AM.
            assertEquals("12:00 AM", text(create, R.id.timeTV));
            // day(1, 0) runs in the shifted default zone, so it gives the calendar day after
            // "today" in that zone.
            assertEquals(new SimpleDateFormat("EEEE, MMM d, yyyy").format(day(1, 0)), text(create, R.id.dateTV));
        } finally {
            // Restoring the zone keeps later tests from running in the "late" zone.
            TimeZone.setDefault(zone);
        }
    }

    /** When the server refuses the session, the list keeps the pin and a new task stays open. */
    @Test
    public void refusedSessionKeepsPinAndNewTask() throws Exception {
        signUpUser("pw");
        localTask("Pinned", day(1, 9)).pin("Tasks");
        endSession();
        MainActivity main = list();
        await(() -> rows(main).contains("Pinned"));
        // Running the main looper another second lets any late failure callback finish before the
        // pin is counted; the one pinned task must survive.
        runLooperFor(1000);
        assertEquals(1, ParseQuery.getQuery("Task").fromPin("Tasks").count());

        CreateTask create = openCreateTask(main);
        ((EditText) create.findViewById(R.id.taskDescription)).setText("Lab");
        shadowOf(create).clickMenuItem(R.id.finish_task);
        // The toast helper is shared from AccountsTest.
        AccountsTest.awaitToast("Could not save the task...");
        assertFalse(create.isFinishing());
        // A failed save must leave CreateTask open and write no reminder entry.
        assertEquals("", prefs().getString("NotificationIDs", ""));
    }

    /** A row opens TaskActivity, which offers the three searches and the way to EditTask. */
    @Test
    public void rowOpensTaskWithStudySuggestions() throws Exception {
        signUpUser("pw");
        Task task = serverTask("Read Hamlet quiz", day(2, 9), false);
        MainActivity main = list();
        await(() -> rows(main).contains("Read Hamlet quiz"));
        // Position 0 is the section header, so the one task sits at position 1.
        row(main, 1).itemView.performClick();
        // Advancing 300 ms of looper time lets the row's posted click work run before the started
        // intent is read.
        idle(300);
        TaskActivity view = Robolectric.buildActivity(TaskActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Read Hamlet quiz", text(view, R.id.task_summary));
        // Both values come from localTask, which sets course "No Class" and notes "notes".
        assertEquals("No Class", text(view, R.id.task_course));
        assertEquals("Due " + new TaskObject(task).getDueString(), text(view, R.id.task_due));
        assertEquals("notes", text(view, R.id.task_notes));
        // Every search uses only "hamlet", lowercased, from "Read Hamlet quiz"; "read" and "quiz"
        // are left out.
        String[] urls = {"http://www.quizlet.com/subject/hamlet/", "http://www.sparknotes.com/search?q=hamlet",
                "http://www.google.com/#q=hamlet"};
        int[] buttons = {R.id.quizlet_button, R.id.sparknotes_button, R.id.google_button};
        // The buttons and urls arrays are paired by index.
        for (int i = 0; i < 3; i++) {
            click(view, buttons[i]);
            Intent search = shadowOf(view).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, search.getAction());
            assertEquals(urls[i], search.getDataString());
        }
        click(view, R.id.edit_button);
        Intent edit = shadowOf(view).getNextStartedActivity();
        assertEquals(EditTask.class.getName(), edit.getComponent().getClassName());
        // EditTask receives the task's own "ID" field under OBJECT_ID, not the Parse object id.
        assertEquals(task.getString("ID"), edit.getStringExtra("OBJECT_ID"));
    }

    /** Study words go only as whole words, and the term is encoded into each search. */
    @Test
    public void suggestionsKeepOtherWordsAndEncodeTheTerm() {
        // TaskActivity takes the summary straight from the SUMMARY extra, so no Parse object is
        // needed here.
        Intent open = new Intent().putExtra("SUMMARY", "Read Protestant thread & Q/A test");
        TaskActivity view = Robolectric.buildActivity(TaskActivity.class, open).setup().get();
        click(view, R.id.sparknotes_button);
        // "Read" and "test" are dropped, but "Protestant" and "thread" are kept even though they
        // contain those words. The term is lowercased, and its space, ampersand and slash become
        // %20, %26 and %2F.
        assertEquals("http://www.sparknotes.com/search?q=protestant%20thread%20%26%20q%2Fa",
                shadowOf(view).getNextStartedActivity().getDataString());
    }

    @Test
    public void editTaskSavesAndMovesReminder() throws Exception {
        signUpUser("pw");
        Task task = serverTask("Essay", day(2, 9), false);
        task.pin("Tasks");
        String id = task.getString("ID");
        // A reminder entry for this task with request code 77.
        prefs().edit().putString("NotificationIDs", "-" + id + "*77&").apply();
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The matching alarm sits 900000 ms, that is 15 minutes, before the old due time.
        alarms.set(AlarmManager.RTC_WAKEUP, day(2, 9).getTime() - 900000, PendingIntent.getService(app, 77,
                new Intent(app, NotifService.class).setAction("Notify"), 0));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EditTask.class).putExtra("OBJECT_ID", id)
                .putExtra("SUMMARY", "Essay").putExtra("COURSE", "No Class").putExtra("DUEDATE", day(2, 9));
        // loadedEditTask waits until the background load has filled the private task field, so the
        // edits below apply to a loaded task.
        EditTask edit = loadedEditTask(open);

        ((EditText) edit.findViewById(R.id.taskDescription)).setText("Essay draft");
        Date due = day(4, 9);
        // Only the day moves, to four days out; the 9:00 time from day(4, 9) stays.
        pickDate(edit, due);
        shadowOf(edit).clickMenuItem(R.id.finish_task);
        // After saving, EditTask opens TaskActivity showing the new values.
        TaskActivity shown = Robolectric.buildActivity(TaskActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        assertEquals("Essay draft", text(shown, R.id.task_summary));
        assertEquals("Due " + new SimpleDateFormat("EEE, MMM d 'at' h:mm a").format(due), text(shown, R.id.task_due));
        await(() -> ParseQuery.getQuery("Task").whereEqualTo("Summary", "Essay draft").whereEqualTo("DueDate", due).count() == 1);
        String ids = prefs().getString("NotificationIDs", "");
        // The old entry with code 77 is removed, and a new entry for the same ID is put in front.
        assertFalse(ids.contains("*77&"));
        assertTrue(ids.startsWith("-" + id + "*"));
        assertEquals(due.getTime() / 60000 - 15, nextAlarm() / 60000);
        // Exactly one alarm remains, 15 minutes before the new due time, so the old one was
        // cancelled rather than kept alongside.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // The second edit is made offline, so the "Essay final" row can only come from the pin.
        offline();
        click(shown, R.id.edit_button);
        EditTask again = loadedEditTask(shadowOf(shown).getNextStartedActivity());
        ((EditText) again.findViewById(R.id.taskDescription)).setText("Essay final");
        shadowOf(again).clickMenuItem(R.id.finish_task);
        MainActivity off = list();
        await(() -> rows(off).contains("Essay final"));
    }

    /**
     * Complete from the list, first a task alone in its section above another section, Undo,
     * then the completed view and un-completing there.
     */
    @Test
    public void completeUndoAndCompletedView() throws Exception {
        signUpUser("pw");
        serverTask("Lab", day(1, 9), false);
        serverTask("Essay", day(2, 9), false);
        // Lab falls under Tomorrow and Essay under Later; Quiz starts out completed, so it is
        // hidden from the open list.
        serverTask("Quiz", day(3, 9), true);
        MainActivity main = list();
        await(() -> rows(main).contains("Essay"));
        // Position 1 is Lab, the only task under Tomorrow.
        CheckBox box = (CheckBox) row(main, 1).itemView.findViewById(R.id.checkBox);
        box.performClick();
        // Checking and then at once unchecking leaves both tasks in place after the 600 ms wait.
        box.performClick();
        idle(600);
        assertEquals(Arrays.asList("Tomorrow", "Lab", "Later", "Essay"), rows(main));
        box.performClick();
        idle(600);
        // One check removes Lab and its now empty Tomorrow header, leaving Later and Essay.
        assertEquals(Arrays.asList("Later", "Essay"), rows(main));
        // The holder must be fetched again after the list changed; position 1 is now Essay.
        box = (CheckBox) row(main, 1).itemView.findViewById(R.id.checkBox);
        box.performClick();
        idle(600);
        assertEquals("No Tasks!", rows(main).get(1));
        // Lab, Essay and the already completed Quiz make 3 completed tasks on the server.
        await(() -> completedOnServer() == 3);

        // Clicking the sb__action view undoes only the latest completion: Essay comes back and the
        // server count drops to 2.
        main.findViewById(R.id.sb__action).performClick();
        assertEquals(Arrays.asList("Later", "Essay"), rows(main));
        await(() -> completedOnServer() == 2);

        // toggleCompleted switches the list to completed tasks, under the Finished header.
        toggleCompleted(main);
        assertEquals(Arrays.asList("Finished", "Lab", "Quiz"), rows(main));
        row(main, 1).itemView.findViewById(R.id.check_layout).performClick();
        // Each tap at position 1 un-completes the task there; after the first tap, Quiz moves up
        // to position 1.
        row(main, 1).itemView.findViewById(R.id.check_layout).performClick();
        assertEquals("No Completed Tasks!", rows(main).get(1));
        await(() -> completedOnServer() == 0);
        toggleCompleted(main);
        // Back in the open list, Quiz (three days out) joins Later after Essay (two days out).
        assertEquals(Arrays.asList("Tomorrow", "Lab", "Later", "Essay", "Quiz"), rows(main));
    }

    /** Open tasks fall under Over Due / Today / Tomorrow / Later by due day; none gives one row. */
    @Test
    public void sectionsByDueDayAndNoTasksRow() throws Exception {
        signUpUser("pw");
        MainActivity main = list();
        await(() -> rows(main).contains("No Tasks!"));
        ArrayList<TaskObject> tasks = new ArrayList<>();
        String[] names = {"later", "today", "overdue2", "tomorrow", "overdue1"};
        // Day offsets are paired by index with names; -3 and -1 both count as overdue.
        int[] days = {5, 0, -1, 1, -3};
        for (int i = 0; i < names.length; i++) {
            // These tasks are never saved or pinned; setList hands them to the adapter directly.
            tasks.add(new TaskObject(localTask(names[i], day(days[i], 12))));
        }
        main.getTaskListAdapter().setList(tasks);
        // Within a section, tasks run by due date whatever the input order, so overdue1 (three
        // days ago) comes before overdue2 (yesterday).
        assertEquals(Arrays.asList("Over Due", "overdue1", "overdue2", "Today", "today", "Tomorrow",
                "tomorrow", "Later", "later"), rows(main));
        main.getTaskListAdapter().setList(new ArrayList<TaskObject>());
        // An empty list gives one header plus the "No Tasks!" row.
        assertEquals(2, rows(main).size());
        assertEquals("No Tasks!", rows(main).get(1));
    }

    /** Two tasks with one ID: one gets a new ID and the reminder entry follows it. */
    @Test
    public void duplicateIdIsReissuedAndReminderFollows() throws Exception {
        signUpUser("pw");
        for (String summary : new String[]{"A", "B"}) {
            Task t = localTask(summary, day(2, 9));
            // Both tasks are saved on the server with the same ID, "dupID".
            t.put("ID", "dupID");
            t.save();
        }
        prefs().edit().putString("NotificationIDs", "-dupID*123&").apply();
        list();
        // One of the pair gets a new ID and keeps "dupID" in "oldID"; a count of 1 shows only one
        // task was changed.
        await(() -> ParseQuery.getQuery("Task").whereEqualTo("oldID", "dupID").count() == 1);
        String newID = ParseQuery.getQuery("Task").whereEqualTo("oldID", "dupID").getFirst().getString("ID");
        // The entry with request code 123 now names the new ID.
        assertTrue(prefs().getString("NotificationIDs", "").contains("-" + newID + "*123&"));

        offline();
        Task c = localTask("C", day(2, 9));
        Task d = localTask("D", day(2, 9));
        d.put("ID", c.getString("ID"));
        // Offline, the duplicate pair exists only in the "Tasks" pin.
        ParseObject.pinAll("Tasks", Arrays.asList(c, d));
        String dup = c.getString("ID");
        prefs().edit().putString("NotificationIDs", "-" + dup + "*5&").apply();
        list();
        // The test waits until the two pinned objects no longer share an ID.
        await(() -> !c.getString("ID").equals(d.getString("ID")));
        // Either object may be the one reissued; moved is whichever no longer holds dup.
        String moved = dup.equals(c.getString("ID")) ? d.getString("ID") : c.getString("ID");
        // The whole preference string is now the single entry moved to the new ID.
        assertEquals("-" + moved + "*5&", prefs().getString("NotificationIDs", ""));
    }

    /**
     * Returns a local date the given number of days from today, at the given hour with zero
     * minutes, seconds and milliseconds, in the default zone. For example, day(0, 12) is today at
     * noon and day(-1, 12) is yesterday at noon; DAY_OF_MONTH arithmetic carries across month
     * ends.
     */
    private static Date day(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Builds an open task in memory only, with a fresh ID from IDMaker, course "No Class", notes
     * "notes" and an ACL for the current user. The caller decides whether to save it, pin it or
     * neither.
     */
    private static Task localTask(String summary, Date due) {
        Task t = new Task();
        t.put("ID", new IDMaker().create());
        t.setSummary(summary);
        t.setCourse("No Class");
        t.setDueDate(due);
        t.setCompleted(false);
        t.put("Notes", "notes");
        t.setACL(new ParseACL(ParseUser.getCurrentUser()));
        return t;
    }

    /** A task of the current user saved on the server, as CreateTask saves one. */
    private static Task serverTask(String summary, Date due, boolean completed) throws Exception {
        Task t = localTask(summary, due);
        t.setCompleted(completed);
        // DateCompleted is set even when the task is saved as open.
        t.put("DateCompleted", new Date());
        t.save();
        return t;
    }

    private static int completedOnServer() throws Exception {
        return ParseQuery.getQuery("Task").whereEqualTo("Completed", true).count();
    }

    /**
     * Returns the trigger time in milliseconds of the earliest alarm the AlarmManager shadow
     * holds.
     */
    private static long nextAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime;
    }

    /**
     * The tests read the app's values from this preferences file and write their own into it, such
     * as "NotificationIDs".
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
    }

    /** Parse needs ACCESS_NETWORK_STATE offline, which a device grants from the manifest. */
    private static void offline() {
        // The permission lets Parse read the connectivity state that the next line sets.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // A null active network makes connectivity report that no network is available.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void idle(long ms) {
        // Advances the main looper by ms, running every task posted for that span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MainActivity list() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static CreateTask openCreateTask(MainActivity main) {
        click(main, R.id.plusButton);
        return Robolectric.buildActivity(CreateTask.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static DialogFragment fragment(AppCompatActivity activity, String tag) {
        // The 100 ms idle lets the dialog's fragment transaction commit, so it can be found by
        // tag.
        idle(100);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void pickDate(AppCompatActivity activity, Date date) {
        click(activity, R.id.dateTV);
        CalendarDatePickerDialog picker = (CalendarDatePickerDialog) fragment(activity, "DATE_PICKER");
        // getYear counts from 1900, hence the added 1900; the month stays zero-based.
        picker.onDayOfMonthSelected(date.getYear() + 1900, date.getMonth(), date.getDate());
        picker.getDialog().findViewById(R.id.done).performClick();
    }

    /** EditTask loads its task from the pin in the background. */
    private static EditTask loadedEditTask(Intent intent) throws Exception {
        EditTask edit = Robolectric.buildActivity(EditTask.class, intent).setup().get();
        // The private field "task" is read by reflection, because it is the only sign that the
        // background load has finished.
        Field task = EditTask.class.getDeclaredField("task");
        task.setAccessible(true);
        await(() -> task.get(edit) != null);
        return edit;
    }

    private static void toggleCompleted(MainActivity main) {
        // The menu handler is called directly with the toolbar's completed item.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.app_bar)).getMenu().findItem(R.id.completed));
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView.ViewHolder row(MainActivity main, int position) {
        // The idle gives RecyclerView a layout pass, because findViewHolderForAdapterPosition only
        // finds rows that are laid out.
        idle(100);
        return ((RecyclerView) main.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position);
    }

    /** The text of every row, headers included, as the adapter binds them. */
    private static List<String> rows(MainActivity main) {
        RecyclerView parent = (RecyclerView) main.findViewById(R.id.recycler_view);
        TaskListAdapter adapter = main.getTaskListAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder for each position means every row is read, including rows off screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView header = (TextView) holder.itemView.findViewById(R.id.header_title);
            // Header rows carry header_title and task rows carry title, so each row yields exactly
            // one string.
            out.add((header != null ? header : (TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        return out;
    }
}
