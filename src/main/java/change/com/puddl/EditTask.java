/*
 * Lets the user edit an existing task. The form is filled from intent extras (summary, notes,
 * course and due date), and the matching Parse "Task" is loaded from the local "Tasks" pin in the
 * background. On the finish action, the form values are written back to that object and it is
 * saved, at once when online or queued when offline. If the task is not completed and its due date
 * differs from the one passed in, its reminder alarm is cancelled and a new one is scheduled.
 * Reminder alarms are tracked in the "NotificationIDs" preference string as "-taskId*requestCode&"
 * entries, so a later edit can find and cancel them. Both saving and going back restart
 * TaskActivity with the task's extras and close this screen.
 */
package change.com.puddl;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class EditTask extends ActionBarActivity {

    private EditText summaryET;
    private EditText notesET;
    private TextView timeTV;
    private TextView dateTV;
    private TextView classTV;
    private Spinner classSpinner;
    private Date dateSelected;
    private AlertDialog dialog;
    /**
     * The spinner reports its initial selection once. This flag swallows that first call so the
     * course set from the intent is not overwritten.
     */
    private boolean first;
    private Toolbar toolbar;
    private Toast mToast;
    private View toastView;
    /**
     * Null until the background query returns a match. Until then, saveTask saves nothing.
     */
    private TaskObject task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_task);
        first = true;
        // DUEDATE must be present: it is formatted below. The pickers change a copy of it in place,
        // so saveTask can tell a changed due date from the extra.
        dateSelected = (Date) ((Date) getIntent().getSerializableExtra("DUEDATE")).clone();

        // Matches on the task's "ID" field, using only the local datastore and the "Tasks" pin.
        // Only the first result is used. If there is an error or no match, task stays null.
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Task");
        query.whereEqualTo("ID", getIntent().getStringExtra("OBJECT_ID"));
        query.fromLocalDatastore();
        query.fromPin("Tasks");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> taskList, ParseException e) {
                if (e == null && taskList.size() != 0) {
                    task = new TaskObject(taskList.get(0));

                }
            }
        });


        // A single toast with a custom view, shown 120 pixels above the bottom. toast() only swaps
        // its text before showing it.
        mToast = new Toast(EditTask.this);
        mToast.setGravity(Gravity.BOTTOM, 0, 120);
        mToast.setDuration(Toast.LENGTH_SHORT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        toastView = inflater.inflate(R.layout.my_toast, null);
        toastView.setBackgroundResource(R.color.toastBack);
        mToast.setView(toastView);


        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);


        // Only on API levels 19 and 20, the status bar is made translucent and tinted with the
        // primary dark colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.colorPrimaryDark));
            tintManager.setStatusBarAlpha(1f);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        notesET = (EditText) findViewById(R.id.notesET);
        // Goes through the overridden setTitle below, which renders the title in Roboto-Regular.
        setTitle("Edit");

        timeTV = (TextView) findViewById(R.id.timeTV);
        dateTV = (TextView) findViewById(R.id.dateTV);
        classTV = (TextView) findViewById(R.id.classTV);

        summaryET = (EditText) findViewById(R.id.taskDescription);
        classSpinner = (Spinner) findViewById(R.id.class_spinner);

        notesET.setText(getIntent().getStringExtra("NOTES"));
        summaryET.setText(getIntent().getStringExtra("SUMMARY"));


        classTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                classSpinner.performClick();
            }
        });
        //SETTING STANDARD VALUE
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        // The "h:mm a" pattern shows 14:05 as "2:05 PM".
        timeTV.setText(sdf.format(dateSelected));
        final SimpleDateFormat df =
                new SimpleDateFormat("EEEE, MMM d, yyyy");
        dateTV.setText(df.format(dateSelected));

        final MyArrayAdapter classes = new MyArrayAdapter(this, R.layout.spinner_item);
        // Assumes the current user has a "Courses" list. It is copied, and each entry is cut to
        // its name part, so "Math~#3F51B5" becomes "Math".
        ArrayList<String> userCourses = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
        ArrayList<String> courses = new ArrayList<String>();
        for (int i = 0; i < userCourses.size(); i++) {
            courses.add(userCourses.get(i));
        }
        for (int i = 0; i < courses.size(); i++) {
            String c = courses.get(i);
            if (c.contains("~")) {
                c = c.substring(0, c.indexOf("~"));
            }
            courses.set(i, c);
        }
        classes.addAll(courses);
        classSpinner.setAdapter(classes);


        dateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(new CalendarDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        // The Date constructor and setters take the year minus 1900 and a 0-based
                        // month, which match the picker's monthOfYear. Only the date fields
                        // change, so the picked time is kept.
                        dateTV.setText(df.format(new Date(year - 1900, monthOfYear, dayOfMonth)));
                        dateSelected.setYear(year - 1900);
                        dateSelected.setMonth(monthOfYear);
                        dateSelected.setDate(dayOfMonth);
                    }
                }, dateSelected.getYear() + 1900, dateSelected.getMonth(), dateSelected.getDate());
                calendarDatePickerDialog.show(getSupportFragmentManager(), "DATE_PICKER");

            }
        });

        timeTV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RadialTimePickerDialog timePicker =
                        RadialTimePickerDialog.newInstance(new RadialTimePickerDialog.OnTimeSetListener() {
                                                               @Override
                                                               public void onTimeSet(RadialTimePickerDialog dialog, int
                                                                       hourOfDay, int minute) {
                                                                   timeTV.setText(parseTime(hourOfDay, minute));
                                                                   // Only hours and minutes are set. Seconds are zeroed
                                                                   // later in createNotif.
                                                                   dateSelected.setHours(hourOfDay);
                                                                   dateSelected.setMinutes(minute);
                                                               }
                                                           }, dateSelected.getHours(), dateSelected.getMinutes(),
                                false);
                timePicker.show(getSupportFragmentManager(), "TIME_PICKER");
            }
        });
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback is the spinner's own initial selection. Only later picks by
                // the user update the course text.
                if (first) {
                    first = false;
                } else {
                    classTV.setText(classes.getItem(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Set last, so the shown course comes from the intent rather than from the spinner's first
        // item.
        classTV.setText(getIntent().getStringExtra("COURSE"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.finish_task) {
            saveTask();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveTask() {
        // If the query has not returned yet, the tap only prints a line. Nothing is saved, and the
        // screen stays open.
        if (task == null) {
            System.out.println("NULL");
        } else {
            task.setSummary(summaryET.getText().toString());
            // Notes are written straight to the "Notes" key of the ParseObject.
            task.task.put("Notes", notesET.getText().toString());
            task.setDueDate(dateSelected);
            task.setCourse(classTV.getText().toString());
            // When online, the task is saved in the background. When offline, it is pinned locally
            // and saveEventually queues the upload.
            if (isConnected()) {
                task.task.saveInBackground();
            } else {
                task.task.pinInBackground();
                task.task.saveEventually();
            }
            // The DUEDATE extra is untouched because onCreate edits a clone, so this compares the
            // saved due date against the original. Reminders are rescheduled only for open tasks
            // whose due date changed.
            if(!task.isCompleted() && !task.getDueDate().equals(getIntent().getSerializableExtra("DUEDATE"))) {
                removeNotif(task.getTaskID());
                createNotif(task.getSummary(), task.getDueDate(), task.getTaskID());
            }

            Intent intent = new Intent(EditTask.this, TaskActivity.class);
            intent.putExtra("OBJECT_ID", task.getTaskID());
            intent.putExtra("SUMMARY", task.getSummary());
            intent.putExtra("NOTES", task.getNotes());
            intent.putExtra("COURSE", task.getCourse());
            intent.putExtra("DUEDATE", task.getDueDate());
            intent.putExtra("DUESTRING", task.getDueString());
            intent.putExtra("COMPLETED", task.isCompleted());
            intent.putExtra("CHANGED", true);
            startActivity(intent);

            // Finishing keeps this edit screen off the back stack behind the new TaskActivity.
            finish();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The custom typeface span covers the whole title, from 0 to its length.
        SpannableString s = new SpannableString(title);
        Typeface myTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        s.setSpan(new CustomTypefaceSpan(myTypeFace), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.setTitle(s);
    }

    public boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    public void toast(String message) {
        TextView toastText = (TextView) toastView.findViewById(R.id.toastText);
        toastText.setText(message);
        mToast.show();
    }

    /**
     * Builds a Date for today with the given hours and minutes only so it can be formatted. For
     * example, (9, 30) gives "9:30 AM".
     */
    public String parseTime(int hrs, int mins) {
        Date d = new Date();
        d.setHours(hrs);
        d.setMinutes(mins);
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        String dateString = sdf.format(d);

        return dateString;
    }

    @Override
    public void onBackPressed() {
        // Rebuilds TaskActivity from the original extras, so unsaved edits are dropped. Animation
        // is suppressed both by the flag and by overridePendingTransition(0, 0).
        final Intent intent = new Intent(EditTask.this, TaskActivity.class);
        intent.putExtra("OBJECT_ID", getIntent().getStringExtra("OBJECT_ID"));
        intent.putExtra("SUMMARY", getIntent().getStringExtra("SUMMARY"));
        intent.putExtra("NOTES", getIntent().getStringExtra("NOTES"));
        intent.putExtra("COURSE", getIntent().getStringExtra("COURSE"));
        intent.putExtra("DUEDATE", getIntent().getSerializableExtra("DUEDATE"));
        intent.putExtra("DUESTRING", getIntent().getStringExtra("DUESTRING"));
        intent.putExtra("COMPLETED", getIntent().getBooleanExtra("COMPLETED", false));
        intent.putExtra("CHANGED", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        this.overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Builds a spinner_item row that shows the name part before "~" of the item at a given
     * position.
     */
    public class MyArrayAdapter extends ArrayAdapter<String> {
        public MyArrayAdapter(Context context, int
                resource) {
            super(context, resource);
        }


        public View getCustomView(int position, View convertView,
                                  ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.spinner_item, parent, false);
            String name = getItem(position);
            if (name.contains("~")) {
                name = name.substring(0, name.indexOf("~"));

            }
            TextView tv = (TextView) row.findViewById(R.id.main_text);
            tv.setText(name);
            return row;
        }
    }

    /**
     * Finds the entry starting with "-id", deletes it through its "&", then cancels the alarm
     * whose request code sits between "*" and "&". For example, "-abc*123&-def*456&" with id "def"
     * removes "-def*456&" and cancels code 456. If the id is absent, indexOf gives -1,
     * substring(-1) throws, and the catch leaves everything unchanged.
     */
    public void removeNotif(String id) {
        try {
            SharedPreferences prefs = getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
            String currIDs = prefs.getString("NotificationIDs", "");
            String searchString = currIDs.substring(currIDs.indexOf("-" + id));
            String replace = searchString.substring(0, searchString.indexOf("&") + 1);
            currIDs = currIDs.replace(replace, "");
            prefs.edit().putString("NotificationIDs", currIDs).apply();
            String intentID = replace.substring(replace.indexOf("*") + 1).replace("&", "");

            // Uses the same component, action and request code as createNotif, so getService
            // returns a matching pending intent for the cancel.
            Intent myIntent = new Intent(getApplicationContext(), NotifService.class);
            myIntent.setAction("Notify");
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent
                    .getService(getApplicationContext(), Integer.parseInt(intentID), myIntent, 0);

            alarmManager.cancel(pendingIntent);
        } catch (IndexOutOfBoundsException e) {
        }
    }

    /**
     * Schedules a reminder for one task and records its request code so removeNotif can cancel it
     * later.
     */
    public void createNotif(String summary, Date dateSelected, String id) {
        SharedPreferences prefs = getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
        String currIDs = prefs.getString("NotificationIDs", "");
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        Intent myIntent = new Intent(getApplicationContext(), NotifService.class);
        myIntent.putExtra("SUMMARY", summary);
        myIntent.putExtra("OBJECT_ID", id);
        myIntent.putExtra("TIME", sdf.format(dateSelected));

        myIntent.setAction("Notify");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Random r = new Random();
        // Retries until the random code does not appear anywhere in the stored string as a
        // substring. This also rejects codes that occur inside other codes or ids.
        int rndID = r.nextInt(200000);
        while (currIDs.contains(rndID + "")) {
            rndID = r.nextInt(200000);
        }

        // Appends an entry such as "-abc*123&", the format removeNotif parses.
        prefs.edit().putString("NotificationIDs", currIDs + "-" + id + "*" + rndID + "&").apply();
        PendingIntent pendingIntent = PendingIntent
                .getService(getApplicationContext(), rndID, myIntent, 0);
        // Seconds are zeroed on the Date passed in, before the alarm time is computed.
        dateSelected.setSeconds(0);
        // An alarm is set only if now is more than 10 minutes before the due time, and it fires 15
        // minutes before. For example, a task due at 10:00 gets an alarm at 9:45 only if this runs
        // before 9:50.
        if (System.currentTimeMillis() < dateSelected.getTime() - 1000 * 60 * 10) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateSelected.getTime() - 1000 * 60 * 15, pendingIntent);

        }
    }


}
