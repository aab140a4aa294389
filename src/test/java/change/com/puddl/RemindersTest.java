/*
 * Drives NotifService through Robolectric and checks the alarms it schedules, the notifications it
 * posts and the preference strings it keeps, against a live Parse session. Each test signs a new
 * user up, builds tasks with task(), and stores them on the server, in the "Tasks" pin or both. It
 * then starts the service with an intent: "Reboot" schedules alarms, and an alarm's saved intent
 * posts a reminder. remind() chains those two steps, and a notification's action or delete intent
 * is fed back into start() to act on it. Server results are polled with await(), because Parse
 * answers on background threads.
 */
package change.com.puddl;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RemindersTest extends ParseTestCase {

    /**
     * Both are in milliseconds. They serve for due offsets and for the 15-minute alarm lead that
     * plusOneDayPostponesTask expects.
     */
    static final long MIN = 60000, HOUR = 60 * MIN;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The same preferences file that SettingsTest reads COLORS from. The "Notified",
     * "NotificationIDs" and "currNotifIDs" strings checked below are kept in it.
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
    }

    /**
     * The shadows expose what the service registered with AlarmManager and NotificationManager, so
     * the tests can read alarms and notifications back.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    /** An open task of the current user due dueIn ms from now (whole minute), not yet stored. */
    static ParseObject task(String summary, long dueIn) {
        ParseObject t = ParseObject.create("Task");
        t.put("ID", unique("id"));
        t.put("Summary", summary);
        t.put("Course", "No Class");
        // Long division drops the seconds. For example, if now + dueIn is 125,400 ms, then 125,400
        // / 60000 = 2, and 2 * 60000 = 120,000, so the due date lands on a whole minute.
        t.put("DueDate", new Date((System.currentTimeMillis() + dueIn) / MIN * MIN));
        t.put("Completed", false);
        t.put("Notes", "");
        // ParseACL(user) grants read and write to that user alone, so the task is seen only
        // through this user's session.
        t.setACL(new ParseACL(ParseUser.getCurrentUser()));
        return t;
    }

    static void start(Intent intent) {
        // Each call builds a new service instance, runs onCreate, then runs onStartCommand on the
        // intent with flags 0 and start id 1.
        Robolectric.buildService(NotifService.class, intent).create().startCommand(0, 1);
    }

    static Intent action(String action) {
        return new Intent(app(), NotifService.class).setAction(action);
    }

    /** Task IDs of the scheduled Notify alarms. */
    static List<String> alarmed() {
        // Reads the OBJECT_ID extra from each scheduled alarm's PendingIntent. The list keeps
        // getScheduledAlarms' order, so a test can compare it with an exact expected list.
        List<String> ids = new ArrayList<>();
        for (ScheduledAlarm a : alarms().getScheduledAlarms())
            ids.add(shadowOf(a.operation).getSavedIntent().getStringExtra("OBJECT_ID"));
        return ids;
    }

    /** Reschedules as after a reboot, then fires the task's alarm: its notification. */
    static Notification remind(ParseObject t) throws Exception {
        // Waits until this task's ID is among the alarms, then fires the earliest alarm. In every
        // test that calls this, t is the user's only task, so that alarm and the first
        // notification are t's.
        start(action("Reboot"));
        await(() -> alarmed().contains(t.getString("ID")));
        start(shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent());
        return notifications().getAllNotifications().get(0);
    }

    static boolean onServer(ParseObject t, String key, Object value) throws Exception {
        // The count is 1 only once a task with this ID holds the given value on the server, so
        // await() keeps polling until the service's save has landed.
        return ParseQuery.getQuery("Task").whereEqualTo("ID", t.getString("ID"))
                .whereEqualTo(key, value).count() == 1;
    }

    @Test
    public void createdTaskAlarmShowsNotification() throws Exception {
        signUpUser("pw");
        // setup() runs the activity through create, start and resume, so its views can be found
        // and clicked.
        CreateTask activity = Robolectric.buildActivity(CreateTask.class).setup().get();
        ((EditText) activity.findViewById(R.id.taskDescription)).setText("Essay");
        click(activity, R.id.dateTV);
        // Idling commits the date picker dialog, so it can be found by its "DATE_PICKER" tag.
        shadowOf(getMainLooper()).idle();
        CalendarDatePickerDialog picker = (CalendarDatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("DATE_PICKER");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 2); // the due time stays on the hour after now
        picker.onDayOfMonthSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        picker.getView().findViewById(R.id.done).performClick();
        // Choosing the finish item saves the task; the alarm for it appears later, hence the
        // await.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.finish_task));
        await(() -> alarms().peekNextScheduledAlarm() != null);

        Intent alarm = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        // Starts the service with the alarm's saved intent, as AlarmManager would when the alarm
        // goes off.
        start(alarm);
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Essay", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Due at "));
        assertEquals("+1 Day", n.actions[0].title);
        assertEquals("Complete", n.actions[1].title);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        String id = alarm.getStringExtra("OBJECT_ID");
        // "Notified" holds "-" followed by the task ID for each notified task. One task with ID
        // "abc" gives "-abc".
        assertEquals("-" + id, prefs().getString("Notified", ""));
        assertEquals("", prefs().getString("NotificationIDs", ""));
    }

    @Test
    public void plusOneDayPostponesTask() throws Exception {
        signUpUser("pw");
        ParseObject t = task("Lab", 2 * HOUR);
        t.save();
        t.pin("Tasks");
        Calendar due = Calendar.getInstance();
        due.setTime(t.getDate("DueDate"));
        // Adding a calendar day, not 24 hours, gives the due date that "+1 Day" is expected to
        // store.
        due.add(Calendar.DATE, 1);
        // actions[0] is the "+1 Day" action, as createdTaskAlarmShowsNotification asserts.
        start(shadowOf(remind(t).actions[0].actionIntent).getSavedIntent());
        await(() -> onServer(t, "DueDate", due.getTime()));
        assertEquals(0, notifications().size());
        // A new alarm is expected 15 minutes before the new due time. A task now due at 10:00
        // tomorrow gets an alarm at 9:45.
        assertTrue(alarms().getScheduledAlarms().stream()
                .anyMatch(a -> a.triggerAtTime == due.getTimeInMillis() - 15 * MIN));
        assertEquals("", prefs().getString("Notified", ""));
    }

    @Test
    public void completeMarksTaskCompleted() throws Exception {
        signUpUser("pw");
        ParseObject t = task("Lab", 2 * HOUR);
        t.save();
        t.pin("Tasks");
        // actions[1] is the "Complete" action. Once the server has Completed set to true, no
        // notification may remain.
        start(shadowOf(remind(t).actions[1].actionIntent).getSavedIntent());
        await(() -> onServer(t, "Completed", true));
        assertEquals(0, notifications().size());
    }

    @Test
    public void dismissFreesNotificationId() throws Exception {
        signUpUser("pw");
        ParseObject t = task("Lab", 2 * HOUR);
        t.save();
        Notification n = remind(t);
        // While the reminder shows, "currNotifIDs" is non-empty and starts with "-". Firing the
        // delete intent, as a swipe-away would, must empty it.
        assertTrue(prefs().getString("currNotifIDs", "").startsWith("-"));
        start(shadowOf(n.deleteIntent).getSavedIntent());
        assertEquals("", prefs().getString("currNotifIDs", ""));
    }

    /** Boot: open tasks not yet notified get a reminder, unless due in 10 minutes or less. */
    @Test
    public void rebootReschedulesOpenTasks() throws Exception {
        signUpUser("pw");
        // All due times are rounded down to the minute. Open (about 12 to 13 minutes away) passes
        // the 10-minute cutoff; Soon (7 to 8 minutes) does not; Done is completed; Told is listed
        // in "Notified".
        ParseObject open = task("Open", 13 * MIN), soon = task("Soon", 8 * MIN),
                done = task("Done", 2 * HOUR), notified = task("Told", 2 * HOUR);
        done.put("Completed", true);
        ParseObject.saveAll(Arrays.asList(open, soon, done, notified));
        prefs().edit().putString("Notified", "-" + notified.getString("ID")).apply();

        // The broadcast reaches the app's boot receiver on the main looper. The service intent it
        // starts is then run by hand with start().
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        start(shadowOf(app()).getNextStartedService());
        await(() -> !alarmed().isEmpty());
        assertEquals(Arrays.asList(open.getString("ID")), alarmed());

        // With the session ended, the server refuses the second Reboot's query. runLooperFor gives
        // it time, and the alarm list must come out unchanged: Open's alarm is neither lost nor
        // duplicated.
        endSession();
        start(action("Reboot"));
        runLooperFor(1000);
        assertEquals(Arrays.asList(open.getString("ID")), alarmed());
    }

    @Test
    public void rebootOfflineReadsPin() throws Exception {
        signUpUser("pw");
        ParseObject pinned = task("Pinned", 2 * HOUR), server = task("Server", 2 * HOUR);
        pinned.pin("Tasks");
        server.save();
        // With no active network, the service is expected to read the "Tasks" pin. So only the
        // pinned task gets an alarm, although the other one is saved on the server.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(action("Reboot"));
        await(() -> !alarmed().isEmpty());
        assertEquals(Arrays.asList(pinned.getString("ID")), alarmed());
    }

    @Test
    public void saveUserSavesCurrentUser() throws Exception {
        ParseUser user = signUpUser("pw");
        // The field is set only on the local user. The server query matches only after the
        // SAVE_USER start has saved the current user.
        user.put("schedule", "x");
        start(action("SAVE_USER"));
        await(() -> ParseUser.getQuery().whereEqualTo("objectId", user.getObjectId())
                .whereEqualTo("schedule", "x").count() == 1);
    }
}
