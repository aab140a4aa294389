/*
 * A background service that handles task reminders by branching on the action of each start
 * intent. createNotif sets an alarm that restarts this service with "Notify", which posts a
 * notification with "+1 Day" and "Complete" buttons; those buttons come back as "POSTPONE" and
 * "COMPLETE", and dismissing the notification sends "DELETE". "Reboot" reschedules incomplete
 * tasks that have not been notified yet, and "SAVE_USER" saves the current user. All state lives
 * in the "com.android.organize" preferences. "NotificationIDs" holds "-taskID*code&" segments,
 * "Notified" holds "-taskID" entries, and "currNotifIDs" holds the "-id-" notification IDs in use.
 */
package change.com.puddl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class NotifService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) throws IndexOutOfBoundsException {
        // A null intent throws here, so the service returns the default start result without
        // handling any action.
        try {
            intent.getAction();
        } catch (NullPointerException e) {
            return super.onStartCommand(intent, flags, startId);
        }
        if(intent.getAction().equals("SAVE_USER")) {
            if (isConnected()) ParseUser.getCurrentUser().saveInBackground();
            else ParseUser.getCurrentUser().saveEventually();
        }
        if(intent.getAction().equals("Notify")) {
            try {
                SharedPreferences prefs = getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
                String currIDs = prefs.getString("NotificationIDs", "");
                // Appending "-" plus the task ID marks the task as shown, so the Reboot branch
                // will not schedule it again.
                prefs.edit().putString("Notified", prefs.getString("Notified", "") + "-" + intent.getStringExtra("OBJECT_ID")).apply();

                // Finds this task's "-taskID*code&" segment, cuts it through the "&", and removes
                // it from the string. For example, "-a*12&-b*7&" with task "b" becomes "-a*12&".
                // If the segment is absent, indexOf gives -1, substring throws, and the catch
                // below ends the handling with no notification posted.
                String searchString = currIDs.substring(currIDs.indexOf("-" + intent.getStringExtra("OBJECT_ID")));
                String replace = searchString.substring(0, searchString.indexOf("&") + 1);
                currIDs = currIDs.replace(replace, "");

                int id;
                String currNotifIDs = prefs.getString("currNotifIDs", "");
                Random r = new Random();

                //Updating identification number
                do {
                    // Picks a notification ID from 0 to 999999 that is not yet listed. Dashes on
                    // both sides keep 12 from matching inside "-123-".
                    id = r.nextInt(1000000);
                } while (currNotifIDs.contains("-" + id + "-"));

                // The ID stays listed until a POSTPONE, COMPLETE or DELETE for this notification
                // removes it.
                prefs.edit().putString("currNotifIDs", currNotifIDs + "-" + id + "-").apply();

                // Each action intent carries the notification ID, so its handler can cancel the
                // notification and free the ID. It also carries the task ID, which the handler
                // uses to find the task.
                Intent completeIntent = new Intent(getApplicationContext(), NotifService.class);
                completeIntent.setAction("COMPLETE");
                completeIntent.putExtra("NotifID", id);
                completeIntent.putExtra("OBJECT_ID", intent.getStringExtra("OBJECT_ID"));
                Intent postponeIntent = new Intent(getApplicationContext(), NotifService.class);
                postponeIntent.setAction("POSTPONE");
                postponeIntent.putExtra("NotifID", id);
                postponeIntent.putExtra("OBJECT_ID", intent.getStringExtra("OBJECT_ID"));

                prefs.edit().putString("NotificationIDs", currIDs).apply();
                // The request codes are drawn from separate ranges: 200001–400000 for postpone,
                // 400001–600000 for complete and 600001–800000 for delete. Extras do not count
                // when PendingIntents are matched, so distinct codes keep each notification's
                // buttons from reusing another notification's extras.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notif_pic).setContentTitle(intent.getExtras().getString("SUMMARY"))
                        .setContentText("Due at " + intent.getStringExtra("TIME"))
                        .addAction(R.drawable.ic_clock_white_24dp, "+1 Day", PendingIntent.getService(getApplicationContext(), 200001 + (int) (Math.random() * 200000), postponeIntent, 0))
                        .addAction(R.drawable.ic_check_white_24dp, "Complete", PendingIntent.getService(getApplicationContext(), 400001 + (int) (Math.random() * 200000), completeIntent, 0));

                // Tapping the notification opens MainActivity, with its parent stack built so Back
                // navigates as it would inside the app.
                Intent resultIntent = new Intent(this, MainActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification n = mBuilder.build();
                // Priority and vibration are set on the built Notification object itself, after
                // build().
                n.priority = Notification.PRIORITY_MAX;
                n.defaults |= Notification.DEFAULT_VIBRATE;

                // The delete intent fires when the user dismisses the notification, so the DELETE
                // branch can free its ID.
                Intent deleteIntent = new Intent(getApplicationContext(), NotifService.class);
                deleteIntent.setAction("DELETE");
                deleteIntent.putExtra("NotifID", id);
                n.deleteIntent = PendingIntent.getService(getApplicationContext(), 600001 + (int) (Math.random() * 200000), deleteIntent, 0);
                mNotificationManager.notify(id, n);
                stopSelf();
            }
            catch(Exception e) {

            }
        }
        else if(intent.getAction().equals("Reboot")) {
            // Loads every task not yet completed. When offline, it reads only the local "Tasks"
            // pin.
            ParseQuery<ParseObject> query=new ParseQuery<>("Task");
            query.whereEqualTo("Completed", false);
            if(!isConnected()) {
                query.fromLocalDatastore();
                query.fromPin("Tasks");
            }
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> tasks, ParseException e) {
                    if (e == null) for(ParseObject t: tasks) {
                        SharedPreferences prefs = NotifService.this.getSharedPreferences("com.android.organize", MODE_PRIVATE);
                        String currIDs = prefs.getString("Notified", "");
                        // This is a substring test on the "Notified" string. Matching tasks are
                        // skipped, and createNotif itself ignores due times that are too close or
                        // already past.
                        if (!currIDs.contains(t.getString("ID")))
                            createNotif(t.getString("Summary"), t.getDate("DueDate"), t.getString("ID"));
                    }
                }
            });
        }
        else if(intent.getAction().equals("POSTPONE")) {
            // If the extra is missing, the ID defaults to 1.
            int id = intent.getIntExtra("NotifID", 1);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
            SharedPreferences prefs = getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
            // Frees this notification's ID so a later "Notify" can reuse it.
            prefs.edit().putString("currNotifIDs", prefs.getString("currNotifIDs", "").replace("-" + id + "-", "")).apply();

            ParseQuery<ParseObject> query = new ParseQuery<>("Task");
            query.whereEqualTo("ID", intent.getStringExtra("OBJECT_ID"));
            // The task is looked up only in the local "Tasks" pin, whether or not a network is
            // connected.
            query.fromLocalDatastore();
            query.fromPin("Tasks");
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> parseObjects, ParseException e) {
                    if (e == null && parseObjects.size() != 0) {
                        // Moves the due date forward one calendar day, for example from Tuesday
                        // 9:00 to Wednesday 9:00.
                        TaskObject t = new TaskObject(parseObjects.get(0));
                        Date d = t.getDueDate();
                        Calendar c = Calendar.getInstance();
                        c.setTime(d);
                        c.add(Calendar.DATE, 1);
                        d = c.getTime();
                        t.setDueDate(d);

                        // Sets a new alarm for the shifted date. createNotif also zeroes the
                        // seconds of d.
                        createNotif(t.getSummary(), d, t.getTaskID());
                        // The task is no longer in Notified, so a Reboot pass schedules the new
                        // reminder again.
                        prefs.edit().putString("Notified", prefs.getString("Notified", "").replace("-" + t.getTaskID(), "")).apply();
                        // When online, the task is saved straight away. When offline, it is
                        // pinned, and saveEventually queues the server update.
                        if (isConnected()) {
                            t.task.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    // These steps run whether or not the save failed. They
                                    // broadcast a widget update for every Widget instance, bring
                                    // MainActivity to the front, and close system dialogs such as
                                    // the notification shade.
                                    Intent intentB = new Intent(NotifService.this, Widget.class);
                                    intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                    int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), Widget.class));
                                    intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                                    sendBroadcast(intentB);

                                    Intent intent1 = new Intent(NotifService.this, MainActivity.class);
                                    intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent1);
                                    Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                                    NotifService.this.sendBroadcast(it);
                                }
                            });
                        } else {
                            // The same follow-up as in the online branch runs once the local pin
                            // finishes.
                            t.task.pinInBackground("Tasks", new SaveCallback() {
                                public void done(ParseException e) {
                                    Intent intentB = new Intent(NotifService.this, Widget.class);
                                    intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                    int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), Widget.class));
                                    intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                                    sendBroadcast(intentB);

                                    Intent intent1 = new Intent(NotifService.this, MainActivity.class);
                                    intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent1);
                                    Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                                    NotifService.this.sendBroadcast(it);
                                }
                            });
                            // Queues the server save so it is sent once a network is available.
                            t.task.saveEventually();
                        }
                    }
                }
            });
        }
        else if(intent.getAction().equals("COMPLETE")) {
            // Frees the ID the same way POSTPONE does, then marks the task done. A Completed task
            // no longer matches the Reboot query, so it is not rescheduled.
            int id = intent.getIntExtra("NotifID", 1);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
            SharedPreferences prefs = getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
            prefs.edit().putString("currNotifIDs", prefs.getString("currNotifIDs", "").replace("-" + id + "-", "")).apply();

            ParseQuery<ParseObject> query = new ParseQuery<>("Task");
            query.whereEqualTo("ID", intent.getStringExtra("OBJECT_ID"));
            query.fromLocalDatastore();
            query.fromPin("Tasks");
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> parseObjects, ParseException e) {
                    if (e == null && parseObjects.size() != 0) {
                        // Sets Completed on the pinned object in memory. It is written out by the
                        // save or the pin below.
                        parseObjects.get(0).put("Completed", true);
                        if (isConnected()) {
                            // Once the save finishes, this refreshes widgets, brings MainActivity
                            // forward and closes system dialogs, whether or not the save failed.
                            parseObjects.get(0).saveInBackground(new SaveCallback() {
                                    public void done(ParseException e) {
                                        Intent intentB = new Intent(NotifService.this, Widget.class);
                                        intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                        int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), Widget.class));
                                        intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                                        sendBroadcast(intentB);

                                        Intent intent1 = new Intent(NotifService.this, MainActivity.class);
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent1);
                                        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                                        NotifService.this.sendBroadcast(it);
                                    }
                            });
                        } else {
                            // When offline, the same follow-up runs after the local pin completes,
                            // and saveEventually then queues the server sync.
                            parseObjects.get(0).pinInBackground("Tasks", new SaveCallback() {
                                public void done(ParseException e) {
                                    Intent intentB = new Intent(NotifService.this, Widget.class);
                                    intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                    int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), Widget.class));
                                    intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                                    sendBroadcast(intentB);

                                    Intent intent1 = new Intent(NotifService.this, MainActivity.class);
                                    intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent1);
                                    Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                                    NotifService.this.sendBroadcast(it);
                                }
                            });
                            parseObjects.get(0).saveEventually();
                        }
                    }
                }
            });
        }
        else if(intent.getAction().equals("DELETE")) {
            // Dismissing a notification only frees its ID. The task stays in "Notified" and is not
            // rescheduled.
            int id = intent.getIntExtra("NotifID", 1);
            SharedPreferences prefs = getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
            prefs.edit().putString("currNotifIDs", prefs.getString("currNotifIDs", "").replace("-" + id + "-", "")).apply();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is used only through start intents.
        return null;
    }

    /**
     * Reports whether an active network exists and is connected. It returns false when no active
     * network info is available.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
            return true;
        else
            return false;
    }

    /**
     * Schedules a "Notify" alarm for one task and records the alarm under the task ID in
     * "NotificationIDs". The record is written even when the due time is too near and no alarm is
     * set.
     */
    public void createNotif(String summary, Date dateSelected, String id) {
        SharedPreferences prefs = getSharedPreferences("com.android.organize", MODE_PRIVATE);
        String currIDs = prefs.getString("NotificationIDs", "");

        // For example, 15:05 is formatted as "3:05 PM", which the notification shows as "Due at
        // 3:05 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        Intent myIntent = new Intent(getApplicationContext(), NotifService.class);
        myIntent.putExtra("SUMMARY", summary);
        myIntent.putExtra("OBJECT_ID", id);
        myIntent.putExtra("TIME", sdf.format(dateSelected));
        myIntent.setAction("Notify");

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Random r = new Random();
        int rndID;
        do {
            // Request codes range from 0 to 199999, below the button ranges. A code is rejected if
            // its digits appear anywhere in the stored string, so no listed code is ever reused.
            rndID = r.nextInt(200000);
        } while (currIDs.contains("" + rndID));

        prefs.edit().putString("NotificationIDs", currIDs + "-" + id + "*" + rndID + "&").apply();
        // Using rndID as the request code keeps alarms for different tasks as separate
        // PendingIntents, each with its own extras.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), rndID, myIntent, 0);

        // This changes the caller's Date in place. For example, a due time of 10:00:30 becomes
        // 10:00:00, so the alarm is set for 9:45 only if it is now earlier than 9:50.
        dateSelected.setSeconds(0);
        //Schedule only while more than ten minutes remain; the alarm fires fifteen minutes before the due time
        if (System.currentTimeMillis() < dateSelected.getTime() - 600000)
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateSelected.getTime() - 900000, pendingIntent);
    }
}
