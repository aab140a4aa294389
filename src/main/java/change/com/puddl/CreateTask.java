/*
 * Screen that builds a new task and stores it with Parse. onCreate copies the current user's
 * course names, with any "~" suffix dropped, into a spinner and defaults the due date to the next
 * whole hour. The date and time pickers both change the shared dateSelected in place. The finish
 * menu item calls createTask, which checks the summary and builds a Task readable and writable
 * only by the current user. It then picks an ID not used by any locally stored task and either
 * saves to the server or, without a network, pins locally and queues an upload. On completion it
 * refreshes every widget, schedules a reminder through createNotif and returns to MainActivity.
 */
package change.com.puddl;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.gc.materialdesign.widgets.ProgressDialog;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class CreateTask extends ActionBarActivity{

    private Toolbar toolbar;
    private TextView classTV, timeTV, dateTV;
    private EditText summaryET, notesET;
    private Spinner classSpinner;
    /**
     * Used only to choose the spinner's starting row.
     */
    private String currClass;
    /**
     * The one due date shared by the pickers, createTask and createNotif; each of them reads or
     * changes this same object, and createNotif also zeroes its seconds.
     */
    private Date dateSelected;
    ProgressDialog dialogB;
    private View toastView;
    private Toast mToast;
    private boolean first;
    /**
     * Kept in a field so a row click in the class list can dismiss the dialog.
     */
    private AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currClass = "No Class";
        // Shown while a save runs and dismissed from the save callbacks.
        dialogB = new ProgressDialog(this, "Creating..");

        setContentView(R.layout.activity_create_task);
        dateSelected = new Date();
        // At 14:37 this becomes 15:00, with seconds taken from the current time; at 23:37 the hour
        // rolls over to midnight of the next day.
        dateSelected.setHours(dateSelected.getHours() + 1);
        dateSelected.setMinutes(0);
        first = true;
        // One Toast with a custom layout, reused by toast() for every message.
        mToast = new Toast(this);
        mToast.setGravity(Gravity.BOTTOM, 0, 120);
        mToast.setDuration(Toast.LENGTH_SHORT);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        toastView = inflater.inflate(R.layout.my_toast, null);
        toastView.setBackgroundResource(R.color.toastBack);

        mToast.setView(toastView);
        notesET = (EditText) findViewById(R.id.notesET);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Only on API 19 and 20: the status bar is made translucent and tinted with the dark
        // primary color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.colorPrimaryDark));

            //enable status bar tint
            tintManager.setStatusBarAlpha(1.0f);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("New Task");

        timeTV = (TextView) findViewById(R.id.timeTV);
        dateTV = (TextView) findViewById(R.id.dateTV);
        classTV = (TextView) findViewById(R.id.classTV);
        summaryET = (EditText) findViewById(R.id.taskDescription);

        classSpinner = (Spinner) findViewById(R.id.class_spinner);
        MyArrayAdapter classes = new MyArrayAdapter(this, R.layout.spinner_item);

        // Expects a logged-in user whose Courses field holds strings; names are trimmed on a copy,
        // so the user's stored list keeps its suffixes.
        ArrayList<String> userCourses = (ArrayList<String>) (ParseUser.getCurrentUser().get("Courses"));
        ArrayList<String> courses = new ArrayList<>();
        for (String s : userCourses) {
            courses.add(s);
        }

        // Strip everything after "~" from each course name
        for(int i = 0; i < courses.size(); i ++){
            String c = courses.get(i);
            if(c.contains("~")){
                // For example, "Math~2" becomes "Math".
                c = c.substring(0, c.indexOf("~"));
            }
            courses.set(i, c);
        }
        classes.addAll(courses);

        classSpinner.setAdapter(classes);
        // Starts on "No Class", so the selection reported at first layout keeps the task without
        // a class until the user picks one.
        classSpinner.setSelection(courses.indexOf(currClass));
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // classTV's text, not the spinner's state, is what createTask saves as the task's
                // course.
                classTV.setText(classes.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
        Calendar c = Calendar.getInstance();
        c.setTime(dateSelected);

        String AMorPM;
        // Calendar.AM_PM picks the suffix; the label always shows ":00" because the minutes were
        // zeroed above.
        if(c.get(Calendar.AM_PM) == Calendar.AM){
            AMorPM = " AM";
        }
        else{
            AMorPM = " PM";
        }

        // The labels show dateSelected, the next hour, which is on the next day after 11 PM.
        // Calendar.HOUR runs 0-11, so 0 is shown as 12.
        timeTV.setText((c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)) + ":00" + AMorPM);
        // Shared by the first date label and the date picker callback, so both show the full
        // weekday, short month, day and year.
        final SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM d, yyyy");

        dateTV.setText(df.format(dateSelected));

        classTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the class label opens the spinner's list.
                classSpinner.performClick();
            }
        });

        dateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(new CalendarDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialog calendarDatePickerDialog, int year, int month, int day) {
                        // Date's constructor and setters take years since 1900 and a 0-based
                        // month, the same month numbering the picker reports; the hour and minute
                        // already in dateSelected are kept.
                        dateTV.setText(df.format(new Date(year - 1900, month, day)));
                        dateSelected.setYear(year - 1900);
                        dateSelected.setMonth(month);
                        dateSelected.setDate(day);
                    }
                }, dateSelected.getYear() + 1900, dateSelected.getMonth(), dateSelected.getDate());

                calendarDatePickerDialog.show(getSupportFragmentManager(), "DATE_PICKER");
            }
        });

        timeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadialTimePickerDialog timePicker = RadialTimePickerDialog.newInstance(new RadialTimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(RadialTimePickerDialog radialTimePickerDialog, int hour, int minute) {
                                        // Only the hour and minute change, so a date chosen
                                        // earlier is kept.
                                        timeTV.setText(parseTime(hour, minute));
                                        dateSelected.setHours(hour);
                                        dateSelected.setMinutes(minute);
                                    }
                                }, dateSelected.getHours(), dateSelected.getMinutes(), false);
                timePicker.show(getSupportFragmentManager(), "TIME_PICKER");
            }
        });
    }

    /**
     * Builds a dialog listing "No Class" followed by the user's full course names. Tapping a row
     * writes the trimmed name to classTV and closes the dialog through the dialog field.
     */
    public void showChooseClassDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.choose_class_dialog, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogView);

        dialog = builder.create();

        RecyclerView rv = (RecyclerView) dialogView.findViewById(R.id.choose_recyclerview);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ArrayList<String> classes = new ArrayList<>();

        // Position 0, so it is the row that gets the header in onBindViewHolder.
        classes.add("No Class");

        ArrayList<String> userCourses = (ArrayList<String>) (ParseUser.getCurrentUser().get("Courses"));
        ArrayList<String> courses = new ArrayList<>();
        for (int i = 0; i < userCourses.size(); i ++){
            courses.add(userCourses.get(i));
        }
        if(courses != null) {
            for (String course : courses) {
                    classes.add(course);
            }
        }

        // The list takes three quarters of the screen height; for example, 1920 px gives 1440 px.
        rv.getLayoutParams().height = (int) ((metrics.heightPixels * 3.0)/4.0);

        rv.setLayoutManager(new LinearLayoutManager(this));

        ChooseClassAdapter adapter = new ChooseClassAdapter(classes);
        rv.setAdapter(adapter);

        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_task, menu);
        return true;
    }

    /**
     * Called from the finish menu item.
     */
    public void createTask(){
        // A blank or whitespace-only summary only shows a toast; nothing is built or saved.
        if(summaryET.getText().toString().trim().equals("")){
            toast("Enter a Summary...");
            return;
        }

        dialogB.show();

        Task task = new Task();
        task.setDueDate(dateSelected);
        task.put("Notes", notesET.getText().toString());
        task.setSummary(summaryET.getText().toString());
        // Takes the course from classTV, which the spinner or the class dialog wrote last.
        task.setCourse(classTV.getText().toString());
        task.setCompleted(false);
        // No public access; only the current user may read or write the task.
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(false);
        acl.setPublicWriteAccess(false);

        //Give read and write access to current user
        acl.setReadAccess(ParseUser.getCurrentUser(), true);
        acl.setWriteAccess(ParseUser.getCurrentUser(), true);

        task.setACL(acl);

        List<ParseObject> tasks = null;
        try {
            // Loads the tasks pinned in the local datastore so new IDs can be checked against
            // them; find() blocks until it returns.
            ParseQuery p = new ParseQuery("Task");
            p.fromLocalDatastore();
            tasks = p.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        ArrayList<TaskObject> tasksB = new ArrayList<>();

        for (ParseObject parseObject : tasks) {
            tasksB.add(new TaskObject(parseObject));
        }

        IDMaker idMaker = new IDMaker();
        String taskID;

        // Generate IDs until one is not already used by a stored task
        while (true) {
            String id = idMaker.create();
            try {
                if (!idMaker.containsIDTO(tasksB, -1, id)) {
                    taskID = id;
                    break;
                }
            } catch (NullPointerException e) {
                taskID = id;
                break;
            }
        }

        task.put("ID", taskID);
        // Final copy so the save callbacks can read it.
        final String tID = taskID;


        // isConnected decides the path: save straight to the server, or pin locally and upload
        // later.
        if(isConnected()) {
            task.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // A failed save keeps the screen open, so the task can be saved again.
                    if (e != null) {
                        // The progress dialog is closed so the user can edit and try again.
                        dialogB.dismiss();
                        toast("Could not save the task...");
                        return;
                    }
                    // Refreshes every placed Widget instance so the new task appears.
                    Intent intentB = new Intent(CreateTask.this, Widget.class);
                    intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), Widget.class));
                    intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(intentB);

                    // The reminder is keyed by the task's generated ID.
                    createNotif(summaryET.getText().toString(), dateSelected, tID);
                    dialogB.dismiss();

                    //Go back to the main feed after creating homework
                    Intent intent = new Intent(CreateTask.this, MainActivity.class);
                    startActivity(intent);

                    finish();
                }
            });
        }
        else{
            // The task is pinned under the "Tasks" label so local queries see it at once. This
            // callback does not check e, so it always continues to refresh widgets, schedule a
            // reminder and leave.
            task.pinInBackground("Tasks", new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    Intent intentB = new Intent(CreateTask.this, Widget.class);
                    intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), Widget.class));
                    intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(intentB);

                    createNotif(summaryET.getText().toString(), dateSelected, tID);
                    dialogB.dismiss();

                    //Go back to the main feed after creating homework
                    Intent intent = new Intent(CreateTask.this, MainActivity.class);
                    startActivity(intent);

                    finish();
                }
            });
            // Queues the upload for when Parse can reach the server.
            task.saveEventually();
        }
    }

    /**
     * Schedules a reminder alarm for the task. It records "-<task ID>*<request code>&" in the
     * NotificationIDs preference, and the request code makes this PendingIntent distinct from
     * others for NotifService.
     */
    private void createNotif(String summary, Date dateSelected, String id){
        SharedPreferences prefs = getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
        String currIDs = prefs.getString("NotificationIDs", "");

        // The TIME extra reads, for example, "3:00 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        Intent myIntent = new Intent(getApplicationContext(), NotifService.class);
        myIntent.putExtra("SUMMARY", summary);
        myIntent.putExtra("OBJECT_ID", id);
        myIntent.putExtra("TIME", sdf.format(dateSelected));
        myIntent.setAction("Notify");

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Random r = new Random();
        int rndID;

        do{
            // A code is redrawn while its digits appear anywhere in the stored string. With
            // "-abc*4521&" stored, a draw of 45 is rejected because "45" occurs in "4521".
            rndID = r.nextInt(200000);
        } while(currIDs.contains("" + rndID));
        // The entry is saved even when no alarm is set below.
        prefs.edit().putString("NotificationIDs", currIDs + "-" + id + "*" + rndID + "&").apply();

        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), rndID, myIntent, 0);
        // This changes the caller's dateSelected, so the due time lands on a whole minute.
        dateSelected.setSeconds(0);
        // Notify 15 minutes before the due time, if that is still in the future
        if(System.currentTimeMillis() < dateSelected.getTime() - 900000) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateSelected.getTime() - 900000, pendingIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean toReturn;
        int id = item.getItemId();
        // Up goes back, and finish() makes sure the screen closes.
        if(id == android.R.id.home){
            onBackPressed();
            finish();
            toReturn = true;
        }
        else {
           // After createTask starts the save, the item still goes to super, and its result is
           // returned.
           if(id == R.id.finish_task){
                createTask();
           }
            toReturn = super.onOptionsItemSelected(item);
        }

        return toReturn;
    }
    /**
     * Every title, including "New Task" set in onCreate, gets a Roboto Regular span over its whole
     * length; the font is loaded from assets on each call.
     */
    @Override
    public void setTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf")), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.setTitle(s);
    }
    /**
     * True only when there is an active network and it reports being connected.
     */
    public boolean isConnected(){
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Rows for the class dialog, showing each name without its "~" suffix.
     */
    private class ChooseClassAdapter extends RecyclerView.Adapter {
        private ArrayList<String> classes;

        public ChooseClassAdapter(ArrayList<String> classes){
            this.classes = classes;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.choose_class_dialog_menu_item, parent, false);

            return new ClassViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ClassViewHolder holder = (ClassViewHolder) viewHolder;

            String name = classes.get(position);
            String properName;
            if (name.contains("~")) {
                properName = name.substring(0, name.indexOf("~"));
            } else {
                properName = name;
            }

            holder.className.setText(properName);

            // Recycled rows may have shown the header, so rows other than the first hide it again.
            if(position == 0){
                //top of recyclerview
                holder.itemView.findViewById(R.id.header).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.top_divider).setVisibility(View.VISIBLE);
            }
            else{
                holder.itemView.findViewById(R.id.header).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.top_divider).setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return classes.size();
        }

        private class ClassViewHolder extends RecyclerView.ViewHolder {
            protected TextView className;
            protected View divider;
            private View itemView;

            /**
             * Sets the row fonts and makes a tap copy the shown, trimmed name into classTV and
             * close the dialog.
             */
            public ClassViewHolder(View itemView) {
                super(itemView);

                className = (TextView) itemView.findViewById(R.id.class_name_textview);
                divider = itemView.findViewById(R.id.divider);
                this.itemView = itemView;

                className.setTypeface(Typeface.createFromAsset(CreateTask.this.getAssets(), "fonts/Roboto-Regular.ttf"));

                ((TextView)itemView.findViewById(R.id.header)).setTypeface(Typeface.createFromAsset(CreateTask.this.getAssets(), "fonts/Roboto-Medium.ttf"));

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        classTV.setText(className.getText().toString());
                        dialog.dismiss();
                    }
                });
            }

        }
    }

    /**
     * Divides by densityDpi / 160; for example, 300 px at 480 dpi gives 100 dp.
     */
    public float convertPixelsToDp(float px){
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    /**
     * Today's date only carries the hour and minute; (15, 5) gives "3:05 PM".
     */
    public String parseTime(int hrs, int mins){
        Date d = new Date();
        d.setHours(hrs);
        d.setMinutes(mins);
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        return sdf.format(d);
    }

    /**
     * Reusing the one Toast means the new text replaces the old in the same toast view.
     */
    public void toast(String message){
        TextView toastText = (TextView) toastView.findViewById(R.id.toastText);
        toastText.setText(message);
        mToast.show();
    }
}
