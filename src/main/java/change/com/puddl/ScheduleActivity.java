/*
 * Builds and edits a class schedule of weekday or lettered days, each holding the same number of
 * timed blocks, and stores it as a serialized string in the current Parse user's "schedule" field.
 * onCreate picks a mode from that field: an existing schedule is deserialized and drawn by
 * setupSchedule, while an empty or missing one starts a card wizard. The wizard goes from an intro
 * card to a day and block count card, then to a period time list backed by ChooseTimeAdapter, and
 * finally saves and restarts the activity with the action "EDIT_CLASS". The shared mode field
 * decides what block taps, spinner picks, menu groups and next() positioning do, and temp_sched
 * keeps the snapshot that Cancel restores. next() runs every card change by sliding one view off
 * the bottom and fading the other in below the app bar.
 */
package change.com.puddl;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.parse.ParseUser;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements ISimpleDialogListener so that the buttons of the delete confirmation dialog, opened
 * from the menu, call back into this activity.
 */
public class ScheduleActivity extends ActionBarActivity implements ISimpleDialogListener{

    /**
     * Counts calls to next(). From the second call on, outside CREATE, a shown card other than
     * scroll_view is placed 8 px under the toolbar. onCreate resets it to 0.
     */
    private int timesShown;
    /**
     * A single Toast reused by toast(), so each new message replaces the text of the same toast
     * instead of stacking new ones.
     */
    private Toast mToast;
    private View toastView;
    /**
     * The working schedule drawn by setupSchedule. Spinner picks and saved times change it in
     * place, and it is serialized to the user on Save or at the end of the wizard.
     */
    private Schedule schedule;
    private Menu menu;
    /**
     * Copy taken on entry to EDIT_CLASS. Cancel copies it back into schedule, so it must be set
     * before EDIT_CLASS can be cancelled.
     */
    private Schedule temp_sched;
    private RecyclerView schedule_rec;
    private LinearLayout schedule_lin;
    private Toolbar toolbar;
    private HorizontalScrollView scroll_view;

    private ListView choose_time_list;
    private ChooseTimeAdapter time_adapter;

    private SystemBarTintManager tintManager;
    private CheckBox weekday_checkbox;
    private EditText numberText;
    private EditText blocks_edit;
    private CardView get_started_card;
    private CardView no_schedule_card;
    private CardView first_next;
    private CardView first_card;
    private CardView second_card;
    private CardView second_next_card;


    /**
     * Only the delete dialog is shown, so the positive button always means delete. It stores an
     * empty string, which onCreate reads as no schedule, saves the user through MyUtils and goes
     * back to MainActivity.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        ParseUser.getCurrentUser().put("schedule", "");
        startActivity(new Intent(this, MainActivity.class));
        new MyUtils(this).saveObject(ParseUser.getCurrentUser());
        finish();
    }

    /**
     * Read at event time by block taps, spinner picks, the menu, next() and the ChooseTimeAdapter
     * constructor, so changing it changes their behaviour without rebuilding any views.
     */
    private MODE mode;

    private enum MODE{
        CREATE, EDIT_CLASS, EDIT_TIME, NORMAL
    }


    /**
     * Cancel in the delete dialog leaves the schedule as it is.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        timesShown = 0;

        //Set up custom toast
        mToast = new Toast(this);
        // Shows the toast 120 px above the bottom edge, clear of the cards near the bottom.
        mToast.setGravity(Gravity.BOTTOM, 0, 120);
        mToast.setDuration(Toast.LENGTH_SHORT);
        toastView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_toast, null);
        toastView.setBackgroundResource(R.color.toastBack);
        mToast.setView(toastView);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.app_name));
        // Only on API 19 and 20, where a translucent status bar exists but no native status bar
        // colour, this draws a tinted bar in the dark primary colour behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.colorPrimaryDark));
            // enable status bar tint
            tintManager.setStatusBarAlpha(1f);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }
        scroll_view = (HorizontalScrollView) findViewById(R.id.scroll_view);
        get_started_card = (CardView) findViewById(R.id.create_button);
        no_schedule_card = (CardView) findViewById(R.id.no_schedule_card);
        first_card = (CardView) findViewById(R.id.first_card);

        second_card = (CardView) findViewById(R.id.second_card);
        second_next_card = (CardView) findViewById(R.id.second_next_card);

        weekday_checkbox = (CheckBox) findViewById(R.id.weekday_check);
        weekday_checkbox.setBkgroundColor(getResources().getColor(R.color.colorPrimary));
        numberText = (EditText) findViewById(R.id.letter_edit);
        blocks_edit = (EditText) findViewById(R.id.time_edit);
        first_next = (CardView) findViewById(R.id.first_next_card);
        choose_time_list = (ListView) findViewById(R.id.choose_time_list);
        schedule_rec = (RecyclerView) findViewById(R.id.schedule_rec);
        schedule_lin = (LinearLayout) findViewById(R.id.schedule_lin);
        // Horizontal layout manager, so the schedule scrolls sideways across days.
        schedule_rec.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        schedule_rec.setItemAnimator(new DefaultItemAnimator());
        // A null or empty field means no schedule and starts the CREATE wizard. The delete button
        // stores the empty string for this reason.
        String sch = ParseUser.getCurrentUser().getString("schedule");
        if(sch != null && !sch.equals("")){
            schedule = new Schedule().deserialize(sch);

            //If there is an action in the intent, then past action is edit class (always)
            if(getIntent().getAction() != null) {
                // Snapshot for Cancel, because activities started by the wizard come up straight
                // in EDIT_CLASS.
                temp_sched = schedule.copy();
                mode = MODE.EDIT_CLASS;
            }
            else{
                mode = MODE.NORMAL;
            }
            // Only this branch shows the grid. In CREATE the cards lead the user, and the grid is
            // only seen after the restart.
            scroll_view.setVisibility(View.VISIBLE);
            setupSchedule();
        }
        else{
            mode = MODE.CREATE;
            schedule = new Schedule();
            // Checks the first wizard card, builds an empty schedule from it and moves on to the
            // time card. Each failed check shows a toast and returns before any state changes.
            first_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Needs either the weekday option or a typed day count. Ticking the box clears
                    // the number field, so at most one of them is set.
                    if(!weekday_checkbox.isCheck() && numberText.getText().toString().equals("")){
                        toast("Select an option...");
                        return;
                    }
                    int numDays;
                    if(weekday_checkbox.isCheck()){
                        // The weekday option always gives a five day week.
                        numDays = 5;
                    }
                    else{
                        numDays = Integer.parseInt(numberText.getText().toString());
                    }
                    // Checks run in this order: days above 0, block count present, blocks from 1
                    // to 8, then days at most 12. For example, 6 days with 3 blocks passes, and 9
                    // blocks stops at the 8 block check.
                    if(numDays <= 0){
                        toast("Number has to be more than 0...");
                        return;
                    }
                    if(blocks_edit.getText().toString().equals("")){
                        toast("Enter blocks per day...");
                        return;
                    }
                    if(Integer.parseInt(blocks_edit.getText().toString()) <= 0){
                        toast("Number has to be more than 0...");
                        return;
                    }
                    if (Integer.parseInt(blocks_edit.getText().toString()) > 8) {
                        toast("Cannot have more than 8 blocks...");
                        return;
                    }
                    if(numDays > 12){
                        toast("Cannot have more than 12 days...");
                        return;
                    }
                    // Each entry is a "name~colour" string, for example "Math~#FF0000". The same
                    // format is read again in setupSchedule.
                    ArrayList<String> courses = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard before the card slides away, so it does not cover the
                    // time card.
                    imm.hideSoftInputFromWindow(blocks_edit.getWindowToken(), 0);
                    next(first_card, second_card);
                    // Builds numDays days with one "No Class" block per entered block. The colour
                    // comes from a "No Class~..." course entry if the user has one, otherwise grey
                    // #727272. For example, 5 days of 3 blocks gives 15 blocks.
                    for (int i = 0; i < numDays; i++) {
                        Day d = new Day();
                        for(int j = 0; j < Integer.parseInt(blocks_edit.getText().toString()); j++){
                            String color = "#727272"; //default
                            String cn = "No Class";
                            // Takes the first entry whose prefix is the title plus "~" and uses
                            // the text after the first "~" as the colour, so "No Class~#00FF00"
                            // gives "#00FF00".
                            for(String course : courses){
                                if(course.startsWith(cn + "~")){
                                    try {
                                        color = course.substring(course.indexOf("~") + 1);
                                    } catch (Exception e) {

                                    }
                                    break;
                                }
                            }
                            d.getClasses().add(new Course("No Class", color));
                        }
                        schedule.days.add(d);
                    }
                    String s;
                    // Records whether the days are weekdays or lettered days next to the day list,
                    // so the type is serialized with the schedule.
                    if(weekday_checkbox.isCheck()){
                        s = "WEEK";
                    }
                    else{
                        s = "LETTER";
                    }

                    schedule.setType(s);
                    // mode is still CREATE here, so the adapter makes default period times for as
                    // many periods as there are blocks in a day.
                    time_adapter = new ChooseTimeAdapter(schedule.days.get(0).getClasses().size());
                    choose_time_list.setAdapter(time_adapter);
                }
            });
            second_next_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter edits one template day. Its period i times are copied to block i
                    // of every day, so all days share the same bell times.
                    Day d = time_adapter.getDay();
                    for(Day day : schedule.days){
                        for(int i = 0; i < day.getClasses().size(); i++){
                            Course c = day.getClasses().get(i);
                            c.setStartTime(d.getClasses().get(i).getStartTime());
                            c.setEndTime(d.getClasses().get(i).getEndTime());
                        }
                    }
                    // Saves before leaving, so the restarted activity finds the schedule in the
                    // user field and skips the wizard.
                    ParseUser.getCurrentUser().put("schedule", schedule.serialize(schedule));
                    ParseUser user = ParseUser.getCurrentUser();
                    new MyUtils(ScheduleActivity.this).saveObject(user);
                    mode = MODE.EDIT_CLASS;
                    temp_sched = schedule.copy();
                    setupSchedule();
                    // Fades the grid out over 200 ms, then restarts this activity. The action
                    // "EDIT_CLASS" makes onCreate load the new schedule straight into class
                    // editing, and finish() removes the wizard from the back stack.
                    ViewPropertyAnimator.animate(scroll_view).alpha(0).setDuration(200).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            Intent intent = new Intent(ScheduleActivity.this, ScheduleActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.setAction("EDIT_CLASS");
                            startActivity(intent);
                            ScheduleActivity.this.finish();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();

                }
            });
            // Clearing the number field fires afterTextChanged, which unticks the box, so the box
            // is ticked again after the clear.
            weekday_checkbox.setOncheckListener(new CheckBox.OnCheckListener() {
                @Override
                public void onCheck(boolean check) {
                    if(check) {
                        if (!numberText.getText().toString().equals("")) {
                            numberText.setText("");
                            weekday_checkbox.setChecked(true);
                        }
                    }
                }
            });
            numberText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing a day count unticks the weekday option, so the two choices stay
                    // exclusive.
                    if (!s.equals("")) {
                        weekday_checkbox.setChecked(false);
                    }
                }
            });
            // Fades the no schedule card in over 500 ms when the wizard starts.
            ViewPropertyAnimator.animate(no_schedule_card).setDuration(500).alpha(1).start();
            // The intro card's button only moves on to the day and block card.
            get_started_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next(no_schedule_card, first_card);
                }
            });

        }
    }

    /**
     * Rebuilds the whole grid from schedule. It first clears both the title row and the day
     * columns, so it can be called again after changes without adding duplicates. Each day gets a
     * title and a column, and each block gets a card with its title, its time range, a colour
     * taken from the user's courses and a hidden spinner for picking a class. It reads numDays and
     * numClasses, which must match the sizes of the day and class lists.
     */
    public void setupSchedule(){
        final Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        schedule_lin.removeAllViews();
        LinearLayout titleLin = (LinearLayout) findViewById(R.id.title_lin);
        titleLin.removeAllViews();
        for(int day = 0; day < schedule.numDays; day++){
            TextView titleView;
            titleView = (TextView) getLayoutInflater().inflate(R.layout.col_title, titleLin, false);
            titleView.setTypeface(roboto);
            titleView.setText(schedule.getDayTitle(day));
            titleLin.addView(titleView);
            final View dayView;
            dayView = getLayoutInflater().inflate(R.layout.schedule_viewholder, schedule_lin, false);
            schedule_lin.addView(dayView);
            // Only the last column gets a right margin, so the final day does not touch the edge
            // of the scroll view.
            if(day == schedule.numDays - 1){
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dayView.getLayoutParams();
                Resources r = getResources();
                DisplayMetrics metrics = r.getDisplayMetrics();
                // Divides 5 by the density scale. At 320 dpi the scale is 2.0 and the margin is 2
                // px after truncation; at 160 dpi it is 5 px.
                int dp = (int) ((5) / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
                lp.setMargins(0, 0, dp, 0);
                dayView.setLayoutParams(lp);
            }
            for(int c = 0; c < schedule.numClasses; c++){
                final View courseView = getLayoutInflater().inflate(R.layout.schedule_class_vh,(LinearLayout)dayView.findViewById(R.id.day_lin), false);
                ((LinearLayout)dayView.findViewById(R.id.day_lin)).addView(courseView);
                final Course course = schedule.days.get(day).getClasses().get(c);
                TextView className = (TextView) courseView.findViewById(R.id.title_tv);
                TextView timeTV = (TextView) courseView.findViewById(R.id.time_tv);
                className.setTypeface(roboto);
                timeTV.setTypeface(roboto);
                className.setText(course.getTitle());
                timeTV.setText(course.getStartTime() + " - " + course.getEndTime());
                // Same colour lookup as the wizard, keyed on this block's title. A title with no
                // matching "title~colour" entry stays grey.
                String color = "#727272"; //default
                String cn = course.getTitle();
                ArrayList<String> courses = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
                for(String cc : courses){
                    if(cc.startsWith(cn + "~")){
                        try {
                            color = cc.substring(cc.indexOf("~") + 1);
                        } catch (Exception e) {

                        }
                        break;
                    }
                }
                ((CardView)courseView).setCardBackgroundColor(Color.parseColor(color));
                final Spinner classSpinner = (Spinner) courseView.findViewById(R.id.class_spinner_vh);
                // A tap opens this block's spinner only in EDIT_CLASS. In every other mode the tap
                // is ignored.
                courseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch(mode){
                            case EDIT_CLASS:
                                courseView.findViewById(R.id.class_spinner_vh).performClick();
                                break;
                        }
                    }
                });

                final MyArrayAdapter classes = new MyArrayAdapter(this, R.layout.spinner_item);
                ArrayList<String> userCourses = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
                ArrayList<String> courseNames = new ArrayList<>();
                // Works on a new list, so removing the colour suffixes does not change the list
                // stored on the user.
                for(String s : userCourses){
                    courseNames.add(s);
                }
                // Strip the "~color" suffix so only course names are listed
                for(int it = 0; it < courseNames.size(); it++){
                    String c2 = courseNames.get(it);
                    if(c2.contains("~")) {
                        // "Math~#FF0000" becomes "Math".
                        c2 = c2.substring(0, c2.indexOf("~"));
                    }
                    courseNames.set(it, c2);
                }
                classes.addAll(courseNames);
                classSpinner.setAdapter(classes);
                // Starts on the block's own class, so the selection reported at first layout in
                // EDIT_CLASS mode keeps it.
                classSpinner.setSelection(courseNames.indexOf(course.getTitle()));
                // Uses the support library's standard dropdown row for the open list.
                classes.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                // A pick writes the new title into schedule in place and recolours the card, but
                // only in EDIT_CLASS. Save keeps the change and Cancel drops it by restoring
                // temp_sched.
                classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        switch (mode) {
                            case EDIT_CLASS:
                                course.setTitle(classes.getItem(position));
                                TextView className = (TextView) courseView.findViewById(R.id.title_tv);
                                className.setText(course.getTitle());
                                String color = "#727272"; //default
                                String cn = course.getTitle();
                                ArrayList<String> courses = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
                                for(String cc : courses){
                                    if(cc.startsWith(cn + "~")){
                                        try {
                                            color = cc.substring(cc.indexOf("~") + 1);
                                        } catch (Exception e) {

                                        }
                                        break;
                                    }
                                }
                                ((CardView)courseView).setCardBackgroundColor(Color.parseColor(color));
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

        }

    }
    /**
     * True only when there is an active network and it reports itself connected. Without an active
     * network the result is false.
     */
    public boolean isConnected(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()){
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * Sets the text of the shared custom toast view and shows it again.
     */
    public void toast(String message){
        TextView toastText = (TextView) toastView.findViewById(R.id.toastText);
        toastText.setText(message);
        mToast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_schedule, menu);
        // Kept so that onOptionsItemSelected can switch between the schedule group and the
        // save/cancel group later.
        this.menu = menu;
        // EDIT_CLASS is the only edit mode onCreate can start in. Every other mode shows the
        // normal schedule actions, less the class and time editing while CREATE has no schedule.
        if(mode == MODE.EDIT_CLASS){
            menu.setGroupVisible(R.id.sched_group, false);
            menu.setGroupVisible(R.id.save_group, true);
        }
        else {
            menu.setGroupVisible(R.id.sched_group, true);
            menu.setGroupVisible(R.id.save_group, false);
            menu.findItem(R.id.edit_classes).setVisible(mode != MODE.CREATE);
            menu.findItem(R.id.edit_times).setVisible(mode != MODE.CREATE);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Opens MainActivity without a transition. This activity is not finished, so Back returns
        // to it.
        if (id == R.id.tasks) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            return true;
        }
        else if(id == R.id.edit_classes){
            // Takes a snapshot for Cancel, then switches mode. The block taps and spinners already
            // built check the mode, so no rebuild is needed.
            temp_sched = schedule.copy();
            mode = MODE.EDIT_CLASS;
            menu.setGroupVisible(R.id.sched_group, false);
            menu.setGroupVisible(R.id.save_group, true);
            return true;
        }
        else if(id == R.id.edit_times){
            // The mode has to be set before the adapter is built, because its constructor copies
            // the saved times only in EDIT_TIME and makes defaults otherwise.
            mode = MODE.EDIT_TIME;
            time_adapter = new ChooseTimeAdapter(schedule.days.get(0).getClasses().size());
            choose_time_list.setAdapter(time_adapter);
            menu.setGroupVisible(R.id.sched_group, false);
            menu.setGroupVisible(R.id.save_group, true);
            next(scroll_view, second_card);
            return true;
        }
        else if(id == R.id.delete_schedule){
            // Asks for confirmation. Only the positive button, handled in onPositiveButtonClicked,
            // deletes anything.
            SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setTitle("Delete Schedule")
                    .setMessage("Are you sure you want to delete your schedule?")
                    .setPositiveButtonText("Delete")
                    .setNegativeButtonText("Cancel")
                    .show();
            return true;
        }
        else if(id == R.id.cancel){
            //reset the schedule to its original state
            switch(mode){
                case EDIT_CLASS:
                    //reset the schedule
                    schedule = temp_sched.copy();
                    setupSchedule();
                    break;
            }
            menu.setGroupVisible(R.id.sched_group, true);
            menu.setGroupVisible(R.id.save_group, false);
            // Time edits live only in the adapter's own copy of day 0, so cancelling just slides
            // the grid back. This check must come before mode is reset below.
            if(mode == MODE.EDIT_TIME){
                next(second_card, scroll_view);
            }
            mode = MODE.NORMAL;
            return true;
        }
        else if(id == R.id.save){
            String s;
            // As in the wizard, period i of the edited template is copied to block i of every day.
            // In EDIT_CLASS the spinner picks are already in schedule, so there is nothing to
            // copy.
            if(mode == MODE.EDIT_TIME){
                Day newTimes = time_adapter.getDay();
                for(int day = 0; day < schedule.numDays; day++){
                    for(int course = 0; course < schedule.numClasses; course++){
                        Course c = schedule.days.get(day).getClasses().get(course);
                        c.setStartTime(newTimes.getClasses().get(course).getStartTime());
                        c.setEndTime(newTimes.getClasses().get(course).getEndTime());
                    }
                }
            }
            s = schedule.serialize(schedule);
            ParseUser.getCurrentUser().put("schedule", s);
            ParseUser user = ParseUser.getCurrentUser();
            new MyUtils(this).saveObject(user);
            menu.setGroupVisible(R.id.sched_group, true);
            menu.setGroupVisible(R.id.save_group, false);
            // Only time edits need a rebuild, because the cards still show the old times. Class
            // edits already updated their cards.
            if(mode == MODE.EDIT_TIME) {
                setupSchedule();
                next(second_card, scroll_view);
            }
            mode = MODE.NORMAL;
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Slides Collapse down off the screen over 300 ms and then sets it to GONE. After 100 ms it
     * shows Show at alpha 0 and fades it in over 400 ms. Show is anchored below the app bar and,
     * outside CREATE, given an explicit y, because an earlier call may have left it at screen
     * height.
     */
    public void next(final View Collapse, final View Show){
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // A view slid away earlier keeps y at screen height, so one being shown again has its y
        // reset. scroll_view is reset every time. For example, on the first EDIT_TIME, second_card
        // is still at its laid-out y, and on later calls it goes to the toolbar bottom plus 8.
        if(mode != MODE.CREATE) {
            if (Show.getId() == R.id.scroll_view) {
                Show.setY(toolbar.getBottom());
            } else if (timesShown > 0) {
                Show.setY(toolbar.getBottom() + 8);
            }
        }
        // In time editing the menu's Save replaces the wizard's next button, so the button is
        // hidden.
        if(mode == MODE.EDIT_TIME)
            second_next_card.setVisibility(View.GONE);
        // Raised after the check above, so a card is only moved on calls after the first.
        timesShown ++;
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) Show.getLayoutParams();
        p.addRule(RelativeLayout.BELOW, R.id.app_bar);
        Show.setLayoutParams(p);
        // Moving Collapse to this y, in pixels, puts it just past the bottom of the screen.
        final float screenHeight = outMetrics.heightPixels;
        // Cancels any running animation on Collapse, so a quick second call does not have two
        // animations setting its y.
        ViewPropertyAnimator.animate(Collapse).cancel();
        ViewPropertyAnimator.animate(Collapse).setDuration(300).y(screenHeight).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE after the slide, so the off-screen view takes no space and gets no taps.
                Collapse.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
        // The 100 ms delay starts the fade-in just after the slide begins, rather than at the same
        // moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                ScheduleActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Show.setVisibility(View.VISIBLE);
                        // Starts fully transparent, so the fade runs from 0 to 1 even if the view
                        // was visible before.
                        Show.setAlpha(0);
                        ViewPropertyAnimator.animate(Show).cancel();
                        ViewPropertyAnimator.animate(Show).alpha(1).setDuration(400).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).start();

                    }
                });
            }
        }, 100);
    }
    /**
     * Sets Roboto on the whole title with a span. onCreate's setTitle call also goes through this
     * override.
     */
    @Override
    public void setTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        super.setTitle(s);
    }
    /**
     * One row per period, each editing one template day whose times are later copied to every day.
     * It reads mode in its constructor, so callers set mode first.
     */
    private class ChooseTimeAdapter extends BaseAdapter{
        private Day day;

        public ChooseTimeAdapter(int amt){
            if(mode != MODE.EDIT_TIME){
                day = new Day();
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
                Calendar cal = Calendar.getInstance();

                //Default periods start at 7:30 AM
                cal.set(Calendar.HOUR_OF_DAY, 7);
                cal.set(Calendar.MINUTE, 30);
                // Makes amt periods of 45 minutes with 5 minute gaps. For amt = 3 this gives 7:30
                // AM–8:15 AM, 8:20 AM–9:05 AM and 9:10 AM–9:55 AM.
                for(int i = 0; i < amt; i++){
                    Course c = new Course();
                    c.setStartTime(sdf.format(cal.getTime()));
                    cal.add(Calendar.MINUTE, 45); //period is 45 minutes
                    c.setEndTime(sdf.format(cal.getTime()));
                    cal.add(Calendar.MINUTE, 5); //5 minute breaks between periods
                    day.getClasses().add(c);
                }
            }
            else{
                // Works on a copy of day 0, so changing times does not touch schedule until Save
                // copies them over, and Cancel can simply drop them.
                day = schedule.copy().days.get(0);
            }
        }
        @Override
        public int getCount() {
            return day.getClasses().size();
        }

        @Override
        public Object getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows, and sets both click listeners on every bind so that they point
            // at this position's course.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.choose_time_layout, parent, false);
            }
            final Course c = day.getClasses().get(position);
            final TextView start_text = (TextView) convertView.findViewById(R.id.start_time_text);
            final TextView end_text = (TextView) convertView.findViewById(R.id.end_time_text);
            TextView period_text = (TextView) convertView.findViewById(R.id.period_text);
            CardView end_card = (CardView) convertView.findViewById(R.id.end_time_card);
            CardView start_card = (CardView) convertView.findViewById(R.id.start_time_card);
            start_text.setText(c.getStartTime());
            end_text.setText(c.getEndTime());
            // Period labels count from 1, while positions count from 0.
            period_text.setText("Period " + (position + 1) + " from ");
            final SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            start_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the shown text cannot be parsed, the picker opens at the current time.
                    Date d = new Date();
                    try {
                        d = sdf.parse(start_text.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Opens the radial picker at the parsed hour and minute in 12 hour mode.
                    RadialTimePickerDialog timePicker = RadialTimePickerDialog.newInstance(new RadialTimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(RadialTimePickerDialog radialTimePickerDialog, int hour, int minute) {
                            // Only hour and minute are used by "h:mm a", so hour 14 and minute 5
                            // give "2:05 PM". notifyDataSetChanged redraws the row with the new
                            // time.
                            c.setStartTime(sdf.format(new Date(0, 0, 0, hour, minute)));
                            notifyDataSetChanged();
                        }
                    }, d.getHours(), d.getMinutes(), false);
                    timePicker.show(getSupportFragmentManager(), "START_TIME");
                }
            });
            end_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date d = new Date();
                    try {
                        d = sdf.parse(end_text.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    RadialTimePickerDialog timePicker = RadialTimePickerDialog.newInstance(new RadialTimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(RadialTimePickerDialog radialTimePickerDialog, int hour, int minute) {
                            c.setEndTime(sdf.format(new Date(0, 0, 0, hour, minute)));
                            notifyDataSetChanged();
                        }
                    }, d.getHours(), d.getMinutes(), false);
                    timePicker.show(getSupportFragmentManager(), "END_TIME");
                }
            });

            return convertView;
        }


        /**
         * Returns the adapter's own day, not a copy. The wizard and Save read period times from it
         * by index.
         */
        public Day getDay(){
            return day;
        }
    }

}
