/*
 * Shows a Parse user's tasks in a RecyclerView as header rows and task rows, with completion,
 * undo, reminders and widget refresh handled in the rows themselves. setList decides whether a new
 * list replaces allTasks. sort filters allTasks by completion state and orders it by the
 * "SortType" preference into tasks, then generateSections assigns adapter positions to header rows
 * (sections, with sectionTitles) and task rows (items, listed in the order of tasks).
 * getItemViewType, getItemId and the bind methods map a position back to a task or title through
 * indexOf on those lists. When a row is completed, its handler edits tasks, items and sections in
 * place and shifts positions rather than rebuilding, so the four lists must be changed together.
 * Undo calls sort to rebuild everything from allTasks.
 */
package change.com.puddl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;

public class TaskListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; a position found in neither list gets -1, which
     * onCreateViewHolder and onBindViewHolder treat as a header.
     */
    private int TYPE_ITEM = 0;
    private int TYPE_SECTION = 1;

    /**
     * allTasks is the list passed to the constructor or accepted by setList, kept by reference,
     * not copied; tasks is the filtered, ordered subset that is actually shown and is rebuilt by
     * sort.
     */
    private ArrayList<TaskObject> allTasks;
    private ArrayList<TaskObject> tasks = new ArrayList<>();

    /**
     * Entries from the user's "Courses" field; onBindItemViewHolder reads the part after "~" of an
     * entry starting with "name~" as that course's color.
     */
    private ArrayList<String> courses;

    /**
     * Read and written only through idsContains, clearIDS and addID.
     */
    private ArrayList<Long> ids;
    /**
     * sections and sectionTitles run in parallel: sections.get(i) is the adapter position of a
     * header and sectionTitles.get(i) its text. items holds the adapter positions of task rows,
     * its i-th entry standing for tasks.get(i).
     */
    private ArrayList<Integer> sections;
    private ArrayList<String> sectionTitles;
    private ArrayList<Integer> items;
    /**
     * Title of the last group opened in generateSections, handed to following tasks that do not
     * open a new group.
     */
    private String lastHeader;

    private Activity activity;

    /**
     * Needs a logged-in Parse user whose "Courses" field is a list, because resetCourses runs
     * here. The item count stays 0 until setList or sort fills sections and items. Stable ids let
     * RecyclerView track rows through getItemId.
     */
    public TaskListAdapter(ArrayList<TaskObject> input, Activity activity) {
        this.allTasks = input;
        this.activity = activity;
        setHasStableIds(true);
        ids = new ArrayList<>();
        sections = new ArrayList<>();
        sectionTitles = new ArrayList<>();
        items = new ArrayList<>();
        courses = new ArrayList<>();
        resetCourses();
    }

    //loads courses for quick access
    public void resetCourses() {
        // Copies into the existing courses list instead of replacing it, so the field keeps the
        // same list object.
        ArrayList<String> courseList = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
        courses.clear();
        for (String course : courseList) {
            courses.add(course);
        }
    }

    /**
     * Online, the list is accepted only when its task IDs differ from those in allTasks as a
     * multiset; the same IDs with changed fields are ignored, except that an empty list still
     * triggers sort. Offline, every list replaces allTasks and is sorted.
     */
    public void setList(ArrayList<TaskObject> tasks) {

        if (isConnected()) {

            boolean equals = true;//Checks if all objectIds are the same

            // Copy so matched entries can be removed without touching allTasks; removing each
            // match pairs duplicates one to one.
            ArrayList<TaskObject> before = new ArrayList<>();
            for (TaskObject allTask : allTasks) {
                before.add(allTask);
            }

            // Each new task must consume one old task with its ID. Example: old A,B,C and new A,B:
            // both match and before is left holding C.
            for (TaskObject newTask : tasks) {
                String object_id = newTask.getTaskID();
                boolean contained = false;
                for (int i = 0; i < before.size(); i++) {
                    TaskObject b4 = before.get(i);
                    if (b4.getTaskID().equals(object_id)) {
                        before.remove(i);
                        contained = true;
                        break;
                    }
                }
                if (!contained) {
                    equals = false;
                    break;
                }
            }
            // Old tasks left unmatched must still appear among the new IDs; in the example C does
            // not, so the lists differ and the new one is taken.
            for (TaskObject b4 : before) {
                String object_id = b4.getTaskID();
                boolean contained = false;
                for (TaskObject newTask : tasks) {
                    if (newTask.getTaskID().equals(object_id)) {
                        contained = true;
                        break;
                    }
                }
                if (!contained) {
                    equals = false;
                    break;
                }

            }

            if (!equals) {
                this.allTasks = tasks;
                sort();
            } else {
                if (tasks.size() == 0) {
                    sort();
                }
            }
        } else {
            this.allTasks = tasks;
            sort();

        }

    }

    /**
     * Rebuilds tasks from allTasks using the preferences "SHOW_COMPLETED" (default false) and
     * "SortType" (default "Due Date"), then regenerates positions and redraws the whole list.
     * "Class" groups by course, and any other value is treated as a course filter.
     */
    public void sort() {

        SharedPreferences prefs = activity.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
        boolean show_completed = prefs.getBoolean("SHOW_COMPLETED", false);//Shows completed or not

        final ArrayList<TaskObject> tempTasks = new ArrayList<>();
        for (int i = 0; i < allTasks.size(); i++) {
            tempTasks.add(allTasks.get(i));
        }

        String sortType;
        //Removes all whose completion state does not match
        for (int i = tempTasks.size() - 1; i >= 0; i--) {
            if (tempTasks.get(i).isCompleted() != show_completed) {
                tempTasks.remove(i);
            }
        }


        // tasks is refilled below; in "Class" mode it ends up replaced by a new list.
        tasks.clear();

        sortType = prefs.getString("SortType", "Due Date");
        if (sortType.equals("Due Date")) {//Sort by due date

            for (int i = 0; i < tempTasks.size(); i++) {
                tasks.add(tempTasks.get(i));
            }

            //Sorts list either by DateCompleted or DueDate
            if (!show_completed) {
                sortByDate();
            } else {
                // Completed tasks are ordered by DateCompleted, newest first. A missing
                // DateCompleted on either side makes the pair compare equal, and any exception
                // thrown by the sort is swallowed, leaving whatever order it reached.
                try {
                    Collections.sort(tasks, new Comparator<TaskObject>() {
                        @Override
                        public int compare(TaskObject lhs, TaskObject rhs) {
                            try {
                                return rhs.task.getDate("DateCompleted").compareTo(lhs.task.getDate("DateCompleted"));
                            } catch (NullPointerException e) {
                                return 0;
                            }
                        }
                    });
                } catch (Exception e) {

                }
            }
        } else if (sortType.equals("Class")) {//Sort by class

            //Sorts in correct order
            if (show_completed) {
                try {
                    Collections.sort(tempTasks, new Comparator<TaskObject>() {
                        @Override
                        public int compare(TaskObject lhs, TaskObject rhs) {
                            try {
                                return lhs.task.getDate("DateCompleted").compareTo(rhs.task.getDate("DateCompleted"));
                            } catch (NullPointerException e) {
                                return 0;
                            }
                        }
                    });
                } catch (Exception e) {

                }
            } else {
                Collections.sort(tempTasks, new Comparator<TaskObject>() {
                    @Override
                    public int compare(TaskObject lhs, TaskObject rhs) {
                        return rhs.getDueDate().compareTo(lhs.getDueDate());
                    }
                });
            }

            for (int i = 0; i < tempTasks.size(); i++) {
                tasks.add(tempTasks.get(i));
            }
            // Each pass takes the course of the last remaining task and moves every task of that
            // course, scanning backward, into temp. Example with pending tasks sorted latest due
            // first as D4 Math, D3 Art, D2 Math, D1 Art: pass one gives D1, D3 and pass two D2,
            // D4, so the course with the earliest due task comes first and each group runs
            // earliest due first. Every pass removes at least its starting task, so the loop ends.
            String currClass = null;
            ArrayList<TaskObject> temp = new ArrayList<>();
            while (tasks.size() != 0) {
                for (int i = tasks.size() - 1; i >= 0; i--) {
                    if (currClass == null) {
                        currClass = tasks.get(i).getCourse();
                    }
                    if (tasks.get(i).getCourse().equals(currClass)) {
                        temp.add(tasks.get(i));
                        tasks.remove(i);
                    }
                }
                currClass = null;
            }
            // The old tasks list was emptied by the loop, so a list taken earlier from getTasks is
            // left empty.
            tasks = temp;
        } else {//Filter
            // Filter sort types carry the course after the first ":", so "Class:Math" selects
            // "Math". With no ":", indexOf gives -1 and the whole string is used.
            String className = sortType.substring(sortType.indexOf(":") + 1);

            // Keeps only tasks whose course equals the filter name exactly, then orders them by
            // due date in both completion modes.
            for (int i = tempTasks.size() - 1; i >= 0; i--) {
                if (tempTasks.get(i).getCourse().equals(className)) {
                    tasks.add(tempTasks.get(i));
                }
            }
            sortByDate();

        }

        // Clears headers from the previous pass; generateSections sets them again in "Due Date"
        // mode for pending tasks.
        for (TaskObject object : tasks) {
            object.setHeader(null);
        }


        //Sets no tasks
        if (tasks.size() == 0) {
            Task t = new Task();
            t.put("DateCompleted", new Date());
            t.setDueDate(new Date());
            if (sortType.equals("Due Date")) {
                t.setCourse("Have Fun!");
            } else if (sortType.equals("Class")) {
                t.setCourse("Have Fun!");
            } else {
                t.setCourse(sortType.substring(sortType.indexOf(":") + 1));
            }

            TaskObject to = new TaskObject(t);
            to.setNoTasks(true);
            tasks.add(to);
        }


        // Positions must be rebuilt before notifyDataSetChanged, because getItemCount and the bind
        // methods read them.
        generateSections();//Sorts by sections and items
        notifyDataSetChanged();
    }

    /**
     * currIndex is the next free adapter position: opening a group spends one position on the
     * header, and the task row takes the next. Example in "Class" mode with courses Math, Math,
     * Art: sections 0 and 3 with titles Math and Art, items 1, 2 and 4, item count 5.
     */
    public void generateSections() {

        int currIndex = 0;
        items.clear();
        sections.clear();
        sectionTitles.clear();
        SharedPreferences prefs = activity.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
        String sortType = prefs.getString("SortType", "Due Date");


        for (int position = 0; position < tasks.size(); position++) {
            TaskObject t = tasks.get(position);

            // In completed "Due Date" mode there is one "Finished" header at 0 and the tasks fill
            // positions 1 onward.
            if (sortType.equals("Due Date")) {
                if (prefs.getBoolean("SHOW_COMPLETED", false)) {
                    if (position == 0) {
                        sections.add(currIndex);
                        sectionTitles.add("Finished");
                        currIndex++;
                        items.add(currIndex);
                        currIndex++;
                    } else {
                        items.add(currIndex);
                        currIndex++;
                    }
                } else {

                    // compareDate looks only at calendar days, so tomorrow means the next day and
                    // not a point 24 hours ahead.
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_MONTH, 1);
                    Date tomorrow = c.getTime();

                    // The first task always opens a group. It is checked for Today, Tomorrow, then
                    // a day before today (Over Due), else Later.
                    if (position == 0) {
                        if (compareDate(new Date(), t.getDueDate()) == 0) {
                            sections.add(currIndex);
                            sectionTitles.add("Today");
                            currIndex++;
                            items.add(currIndex);
                            currIndex++;
                            t.setHeader("Today");
                            lastHeader = "Today";
                        } else if (compareDate(tomorrow,t.getDueDate())==0) {
                            sections.add(currIndex);
                            sectionTitles.add("Tomorrow");
                            currIndex++;
                            items.add(currIndex);
                            currIndex++;
                            t.setHeader("Tomorrow");
                            lastHeader = "Tomorrow";
                        } else if (compareDate(t.getDueDate(), new Date()) == -1) {
                            sections.add(currIndex);
                            sectionTitles.add("Over Due");
                            currIndex++;
                            items.add(currIndex);
                            currIndex++;
                            t.setHeader("Over Due");
                            lastHeader = "Over Due";
                        } else {
                            sections.add(currIndex);
                            sectionTitles.add("Later");
                            currIndex++;
                            items.add(currIndex);
                            currIndex++;
                            t.setHeader("Later");
                            lastHeader = "Later";
                        }
                    } else {
                        // Later tasks open a group only when their category differs from the
                        // header already set on the previous task. Example with due days
                        // yesterday, today, today: Over Due at 0, task 1, Today at 2, tasks 3 and
                        // 4.
                        if (compareDate(new Date(), t.getDueDate()) == 0&&!tasks.get(position - 1).getHeader().equals("Today")) {
                            sections.add(currIndex);
                            sectionTitles.add("Today");
                            currIndex++;
                            items.add(currIndex);
                            currIndex++;
                            t.setHeader("Today");
                            lastHeader = "Today";
                        } else if (compareDate(tomorrow, t.getDueDate()) == 0&&!tasks.get(position - 1).getHeader().equals("Tomorrow")) {
                            sections.add(currIndex);
                            sectionTitles.add("Tomorrow");
                            currIndex++;
                            items.add(currIndex);
                            currIndex++;
                            t.setHeader("Tomorrow");
                            lastHeader = "Tomorrow";
                        } else if (compareDate(t.getDueDate(), new Date()) == -1&&!tasks.get(position - 1).getHeader().equals("Over Due")) {
                            sections.add(currIndex);
                            sectionTitles.add("Over Due");
                            currIndex++;
                            t.setHeader("Over Due");
                            lastHeader = "Over Due";
                        } else if (compareDate(t.getDueDate(),tomorrow)==1&&!tasks.get(position - 1).getHeader().equals("Later")){
                            sections.add(currIndex);
                            sectionTitles.add("Later");
                            currIndex++;
                            items.add(currIndex);
                            currIndex++;
                            t.setHeader("Later");
                            lastHeader = "Later";
                        } else {
                            items.add(currIndex);
                            currIndex++;
                            t.setHeader(lastHeader);
                        }
                    }
                }
            } else if (sortType.equals("Class")) {
                // A header starts each run of equal course strings; its title drops the "~"
                // suffix, so "Math~" followed by a color shows as "Math".
                if (position == 0 || !t.getCourse().equals(tasks.get(position - 1).getCourse())) {
                    sections.add(currIndex);
                    sectionTitles.add(t.getCourse().contains("~") ? t.getCourse().substring(0, t.getCourse().indexOf("~")) : t.getCourse());
                    currIndex++;
                    items.add(currIndex);
                    currIndex++;
                } else {
                    items.add(currIndex);
                    currIndex++;
                }
            } else {
                // A filter view has a single header at 0, titled with the part of SortType after
                // ":" and before any "~".
                if (position == 0) {
                    sections.add(currIndex);
                    String name = sortType.substring(sortType.indexOf(":") + 1);
                    String s = name.contains("~") ? name.substring(0, name.indexOf("~")) : name;
                    sectionTitles.add(s);
                    currIndex++;
                    items.add(currIndex);
                    currIndex++;
                } else {
                    items.add(currIndex);
                    currIndex++;
                }

            }

        }

    }

    /**
     * Orders tasks in place by due date, earliest first.
     */
    public void sortByDate() {
        Collections.sort(tasks, new Comparator<TaskObject>() {
            @Override
            public int compare(TaskObject lhs, TaskObject rhs) {
                return lhs.getDueDate().compareTo(rhs.getDueDate());
            }
        });
    }

    /**
     * Both lookups are linear scans of the position lists.
     */
    @Override
    public int getItemViewType(int position) {
        if (sections.contains(position)) {
            return TYPE_SECTION;

        } else if (items.contains(position)) {
            return TYPE_ITEM;
        } else {
            return -1;
        }
    }

    /**
     * Any type other than TYPE_ITEM, including -1, inflates a section header.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_ITEM) {
            View v = activity.getLayoutInflater().inflate(R.layout.task_view, parent, false);
            holder = new TaskViewHolder(v);
        } else {
            View v = activity.getLayoutInflater().inflate(R.layout.section_header, parent, false);
            holder = new SectionViewHolder(v);
        }
        return holder;
    }

    /**
     * Compares calendar days in the local time zone through the Date getters, ignoring the time of
     * day: 0 for the same day, 1 when date1 falls on a later day, -1 when it falls on an earlier
     * day. For example, a later month in the same year gives 1 even if its day of month is
     * smaller, and any later year gives 1.
     */
    public int compareDate(Date date1, Date date2) {
        if (date1.getYear() == date2.getYear() && date1.getMonth() == date2.getMonth() && date1.getDate() == date2.getDate()) {
            return 0;
        } else {
            if (date1.getYear() >= date2.getYear() && (date1.getYear() != date2.getYear() || date1.getMonth() >= date2.getMonth()) && (date1.getYear() != date2.getYear() || date1.getMonth() != date2.getMonth() || date1.getDate() >= date2.getDate())) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Binds a task row. The task is found through the index of this position in items, so items
     * and tasks must be aligned before binding.
     */
    public void onBindItemViewHolder(final TaskViewHolder v, final int position) {

        SharedPreferences prefs = activity.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);

        final TaskObject t = tasks.get(items.indexOf(position));

        //Fill in views
        //Sets color of the side view
        String color = "#727272";//Default to gray
        // The course name is the text before "~"; the color comes from the matching "name~color"
        // entry in courses, or stays gray when none matches.
        String cn = t.getCourse().contains("~")?t.getCourse().substring(0,t.getCourse().indexOf("~")):t.getCourse();

        for (String course:courses){
            if(course.startsWith(cn+"~")){
                try {
                    color = course.substring(course.indexOf("~") + 1);
                } catch (Exception e) {
                }
                break;
            }
        }

        String className = t.getCourse().contains("~") ? t.getCourse().substring(0, t.getCourse().indexOf("~")) : t.getCourse();

        v.side_bar.setBackgroundColor(Color.parseColor(color));

        // "COLORS" (default true) shows or hides the side bar.
        if(prefs.getBoolean("COLORS", true)){
            v.side_bar.setVisibility(View.VISIBLE);
        }else{
            v.side_bar.setVisibility(View.GONE);
        }


        // Pending tasks get the animated checkbox; completed tasks get the check image, whose tap
        // reopens the task.
        if (!t.isNoTasks()) {//MAIN TASK CASE
            v.summary.setText(t.getSummary());
            v.Course.setText(Html.fromHtml("<b><font color='#444444'>" + className + "</font></b>"));
            v.Due.setText(Html.fromHtml("Due <b> <font color='#444444'>" + t.getDueString() + "</font></b>"));
            if (!prefs.getBoolean("SHOW_COMPLETED", false)) {
                v.checkBox.setVisibility(View.VISIBLE);
                v.check.setVisibility(View.GONE);
                // Runs for both checked and unchecked events; the delayed body tests the box
                // itself. The Handler posts to the looper of the thread running onCheck.
                v.checkBox.setOncheckListener(new CheckBox.OnCheckListener() {
                    @Override
                    public void onCheck(boolean b) {
                        final CheckBox checkBox = v.checkBox;

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A box unchecked again before this runs, or a task already
                                // removed by an earlier run, is left as it is.
                                if (!checkBox.isCheck() || !tasks.contains(t)) return;

                                // Read at run time so the position reflects rows removed since
                                // this holder was bound.
                                int pos = v.getPosition();

                                // Stamps the completion time, flips the flag and cancels the
                                // pending reminder alarm. "Notified" holds "-taskId" fragments,
                                // and this task's fragment is cut out.
                                t.task.put("DateCompleted", new Date());
                                t.setCompleted(!t.isCompleted());
                                removeNotif(t.getTaskID());
                                SharedPreferences prefs = activity.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
                                String s = prefs.getString("Notified", "");
                                if (s.contains("-" + t.getTaskID())) {
                                    s = s.replace("-" + t.getTaskID(), "");
                                    prefs.edit().putString("Notified", s).apply();
                                }

                                // Removed from tasks first; positions are fixed up below by hand
                                // instead of calling sort.
                                tasks.remove(tasks.indexOf(t));

                                // If the row above is a header and the row below is not a task
                                // row, the header would be left with no tasks, so it goes too.
                                // Example: sections 0 and 3, items 1, 2 and 4; completing position
                                // 4 removes header 3, leaving sections 0 and items 1 and 2.
                                boolean shouldRemoveHeader = false;

                                if (sections.indexOf(pos - 1) != -1 && items.indexOf(pos + 1) == -1) {//SECTION ABOVE WILL BE GONE
                                    shouldRemoveHeader = true;
                                }
                                // indexOf gives an int index, so this is remove(int) by index, not
                                // removal of the Integer value.
                                items.remove(items.indexOf(pos));
                                notifyItemRemoved(pos);
                                // Every row after the removed one moves up a position, keeping the
                                // lists contiguous for getItemViewType. Completing position 1 in
                                // the example turns items 2 and 4 into 1 and 3 and header 3 into
                                // 2.
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i) > pos) {
                                        items.set(i, items.get(i) - 1);
                                    }
                                }
                                for (int i = 0; i < sections.size(); i++) {
                                    if (sections.get(i) > pos) {
                                        sections.set(i, sections.get(i) - 1);
                                    }
                                }


                                // The header sits at pos - 1; after dropping it, everything below
                                // moves up once more.
                                if (shouldRemoveHeader) {
                                    int index = sections.indexOf(pos - 1);
                                    sections.remove(index);
                                    sectionTitles.remove(index);
                                    notifyItemRemoved(pos - 1);


                                    for (int i = 0; i < items.size(); i++) {
                                        if (items.get(i) > pos - 1) {
                                            items.set(i, items.get(i) - 1);
                                        }
                                    }
                                    for (int i = 0; i < sections.size(); i++) {
                                        if (sections.get(i) > pos - 1) {
                                            sections.set(i, sections.get(i) - 1);
                                        }
                                    }
                                }


                                // Online, the task is saved now and pinned locally under "Tasks".
                                // Offline, it is re-pinned and saveEventually queues the upload
                                // until a connection returns.
                                if (isConnected()) {
                                    t.task.saveInBackground();
                                    t.task.pinInBackground("Tasks");
                                } else {
                                    t.task.unpinInBackground("Tasks");
                                    t.task.pinInBackground("Tasks");
                                    t.task.saveEventually();
                                }

                                // After the last task goes, the placeholder is added by hand:
                                // header at 0 with the placeholder's course as title, and its row
                                // at 1.
                                if (tasks.size() == 0) {

                                    Task t = new Task();
                                    t.put("DateCompleted", new Date());
                                    t.setDueDate(new Date());
                                    String sortType = prefs.getString("SortType", "Due Date");
                                    if (sortType.equals("Due Date")) {
                                        t.setCourse("Have Fun!");
                                    } else if (sortType.equals("Class")) {
                                        t.setCourse("Have Fun!");
                                    } else {
                                        t.setCourse(sortType.substring(sortType.indexOf(":") + 1));
                                    }

                                    TaskObject to = new TaskObject(t);
                                    to.setNoTasks(true);
                                    tasks.add(to);

                                    sections.add(0);
                                    sectionTitles.add(t.getCourse());
                                    items.add(1);
                                    notifyItemRangeInserted(0, 2);
                                }


                                // Sends APPWIDGET_UPDATE with the ids of every Widget instance so
                                // home-screen widgets redraw.
                                Intent intentB = new Intent(activity, Widget.class);
                                intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                int[] ids = AppWidgetManager.getInstance(activity.getApplicationContext())
                                        .getAppWidgetIds(new ComponentName(activity.getApplicationContext(), Widget.class));
                                intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                                activity.sendBroadcast(intentB);

                                // The preference is read again here, when the delayed code runs.
                                String s2 = (prefs.getBoolean("SHOW_COMPLETED", false) ? "Task Added" : "Task Completed");
                                Snackbar snackbar = Snackbar
                                        .with(activity) // context
                                        .text(s2) // text to display
                                        .actionLabel("UNDO") // action button label
                                        .actionColor(Color.parseColor("#FFCA28"))
                                        .duration(3000)
                                        .textColor(Color.parseColor("#FFFFFF"))
                                        .textTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf"))
                                        .actionLabelTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf"))
                                        .actionListener(new ActionClickListener() {
                                            // Undo flips the flag back, resets the checkbox,
                                            // schedules a new reminder and re-adds the "-taskId"
                                            // fragment, then saves. sort rebuilds from allTasks,
                                            // which still holds t, so the task reappears.
                                            // DateCompleted keeps the stamp set above.
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                t.setCompleted(!t.isCompleted());
                                                checkBox.setChecked(false);
                                                checkBox.setStep(0);
                                                createNotif(t.getSummary(), t.getDueDate(), t.getTaskID());
                                                SharedPreferences prefs = activity.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
                                                String s = prefs.getString("Notified", "") + "-" + t.getTaskID();
                                                prefs.edit().putString("Notified", s).apply();
                                                if (isConnected()) {
                                                    t.task.saveInBackground();
                                                    t.task.pinInBackground("Tasks");
                                                } else {
                                                    t.task.unpinInBackground("Tasks");
                                                    t.task.pinInBackground("Tasks");
                                                    t.task.saveEventually();
                                                }

                                                Intent intentB = new Intent(activity, Widget.class);
                                                intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                                int[] ids = AppWidgetManager.getInstance(activity.getApplicationContext())
                                                        .getAppWidgetIds(new ComponentName(activity.getApplicationContext(), Widget.class));
                                                intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                                                activity.sendBroadcast(intentB);

                                                sort();

                                            }
                                        });
                                SnackbarManager.show(snackbar);

                            }
                        }, 500);
                    }
                });
            } else {
                // In completed mode a tap acts at once, with no delay, and moves the task back to
                // pending; DateCompleted is not changed here.
                v.checkBox.setVisibility(View.GONE);
                v.check.setVisibility(View.VISIBLE);
                v.check_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same removal and position shifting as in the pending path follow.
                        int pos = v.getPosition();
                        t.setCompleted(!t.isCompleted());
                        removeNotif(t.getTaskID());
                        SharedPreferences prefs = activity.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
                        String s = prefs.getString("Notified", "");
                        if (s.contains("-" + t.getTaskID())) {
                            s = s.replace("-" + t.getTaskID(), "");
                            prefs.edit().putString("Notified", s).apply();
                        }

                        tasks.remove(tasks.indexOf(t));

                        boolean shouldRemoveHeader = false;

                        if (sections.indexOf(pos - 1) != -1 && items.indexOf(pos + 1) == -1) {//SECTION ABOVE WILL BE GONE
                            shouldRemoveHeader = true;
                        }
                        items.remove(items.indexOf(pos));
                        notifyItemRemoved(pos);
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i) > pos) {
                                items.set(i, items.get(i) - 1);
                            }
                        }
                        for (int i = 0; i < sections.size(); i++) {
                            if (sections.get(i) > pos) {
                                sections.set(i, sections.get(i) - 1);
                            }
                        }


                        if (shouldRemoveHeader) {
                            int index = sections.indexOf(pos - 1);
                            sections.remove(index);
                            sectionTitles.remove(index);
                            notifyItemRemoved(pos - 1);


                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i) > pos - 1) {
                                    items.set(i, items.get(i) - 1);
                                }
                            }
                            for (int i = 0; i < sections.size(); i++) {
                                if (sections.get(i) > pos - 1) {
                                    sections.set(i, sections.get(i) - 1);
                                }
                            }
                        }


                        if (isConnected()) {
                            t.task.saveInBackground();
                            t.task.pinInBackground("Tasks");
                        } else {
                            t.task.unpinInBackground("Tasks");
                            t.task.pinInBackground("Tasks");
                            t.task.saveEventually();
                        }

                        if (tasks.size() == 0) {

                            Task t = new Task();
                            t.put("DateCompleted", new Date());
                            t.setDueDate(new Date());
                            String sortType = prefs.getString("SortType", "Due Date");
                            if (sortType.equals("Due Date")) {
                                t.setCourse("Have Fun!");
                            } else if (sortType.equals("Class")) {
                                t.setCourse("Have Fun!");
                            } else {
                                t.setCourse(sortType.substring(sortType.indexOf(":") + 1));
                            }

                            TaskObject to = new TaskObject(t);
                            to.setNoTasks(true);
                            tasks.add(to);

                            sections.add(0);
                            sectionTitles.add(t.getCourse());
                            items.add(1);
                            notifyItemRangeInserted(0, 2);
                        }


                        Intent intentB = new Intent(activity, Widget.class);
                        intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        int[] ids = AppWidgetManager.getInstance(activity.getApplicationContext())
                                .getAppWidgetIds(new ComponentName(activity.getApplicationContext(), Widget.class));
                        intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                        activity.sendBroadcast(intentB);

                        String s2 = ( prefs.getBoolean("SHOW_COMPLETED", false) ? "Task Added" : "Task Completed" );
                        Snackbar snackbar = Snackbar
                                .with(activity) // context
                                .text(s2) // text to display
                                .actionLabel("UNDO") // action button label
                                .actionColor(Color.parseColor("#FFCA28"))
                                .duration(3000)
                                .textColor(Color.parseColor("#FFFFFF"))
                                .textTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf"))
                                .actionLabelTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf"))
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        // Undo here marks the task completed again, restores its
                                        // reminder and "Notified" fragment, and rebuilds through
                                        // sort.
                                        t.setCompleted(!t.isCompleted());
                                        v.checkBox.setStep(0);
                                        createNotif(t.getSummary(), t.getDueDate(), t.getTaskID());
                                        SharedPreferences prefs = activity.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
                                        String s = prefs.getString("Notified", "") + "-" + t.getTaskID();
                                        prefs.edit().putString("Notified", s).apply();
                                        if (isConnected()) {
                                            t.task.saveInBackground();
                                            t.task.pinInBackground("Tasks");
                                        } else {
                                            t.task.unpinInBackground("Tasks");
                                            t.task.pinInBackground("Tasks");
                                            t.task.saveEventually();
                                        }
                                        Intent intentB = new Intent(activity, Widget.class);
                                        intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                        int[] ids = AppWidgetManager.getInstance(activity.getApplicationContext())
                                                .getAppWidgetIds(new ComponentName(activity.getApplicationContext(), Widget.class));
                                        intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                                        activity.sendBroadcast(intentB);
                                        sort();

                                    }
                                });
                        SnackbarManager.show(snackbar);


                    }
                });
            }

            // A row tap fades main_content out over 150 ms, and only once the fade ends opens
            // TaskActivity, passing the task's fields as extras with no transition animation.
            v.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewPropertyAnimator.animate(activity.findViewById(R.id.main_content)).alpha(0).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            final Intent intent = new Intent(activity, TaskActivity.class);

                            intent.putExtra("OBJECT_ID", t.getTaskID());
                            intent.putExtra("SUMMARY", t.getSummary());
                            intent.putExtra("NOTES", t.getNotes());
                            intent.putExtra("COURSE", t.getCourse());
                            intent.putExtra("DUEDATE", t.getDueDate());
                            intent.putExtra("DUESTRING", t.getDueString());
                            intent.putExtra("COMPLETED", t.isCompleted());
                            intent.putExtra("CHANGED", false);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            activity.startActivity(intent);

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).setDuration(150).start();
                }
            });


            // The top shadow is shown only on the last row of the adapter.
            if (position == getItemCount() - 1) {
                v.topShadow.setVisibility(View.VISIBLE);
            } else {
                v.topShadow.setVisibility(View.GONE);
            }
        } else {//NO TASKS CASE
            v.checkBox.setVisibility(View.GONE);
            v.check.setVisibility(View.VISIBLE);
            v.Course.setText(Html.fromHtml("<b><font color='#444444'>" + className + "</font></b>"));
            v.Due.setText(Html.fromHtml("Due <b> <font color='#444444'>" + "Never" + "</font></b>"));
            if (!prefs.getBoolean("SHOW_COMPLETED", false)) {
                v.summary.setText("No Tasks!");
            } else {
                v.summary.setText("No Completed Tasks!");
            }
        }

    }

    /**
     * The header text is at the same index in sectionTitles as the position in sections.
     */
    public void onBindSectionViewHolder(final SectionViewHolder v, final int position) {
        v.title.setText(sectionTitles.get(sections.indexOf(position)));
    }

    /**
     * Dispatches on getItemViewType; any non-item type is bound as a header.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (getItemViewType(position) == TYPE_ITEM) {
            onBindItemViewHolder((TaskViewHolder) viewHolder, position);
        } else {
            onBindSectionViewHolder((SectionViewHolder) viewHolder, position);
        }
    }

    /**
     * contains compares boxed Long values with equals.
     */
    public boolean idsContains(long l) {
        return ids.contains(l);
    }

    public void clearIDS() {
        ids.clear();
    }

    public void addID(long l) {
        ids.add(l);
    }

    /**
     * Each header and each task row takes one position.
     */
    @Override
    public int getItemCount() {
        return items.size() + sections.size();
    }

    @Override
    public long getItemId(int position) {
        // Task rows use the task's getId(), below 1000000. Header rows return 2^32 plus the hash of
        // their title, above every task id, so a header keeps its id when rows above it go away.
        return getItemViewType(position) == TYPE_ITEM ? tasks.get(items.indexOf(position)).getId() : (1L << 32) + sectionTitles.get(sections.indexOf(position)).hashCode();
    }

    /**
     * Returns the live lists, not copies; sort may replace tasks with a new list.
     */
    public ArrayList<TaskObject> getAllTasks() {
        return allTasks;
    }

    public ArrayList<TaskObject> getTasks() {
        return tasks;
    }


    /**
     * Row holder built on the advrecyclerview expandable item holder. It caches the row's views,
     * starts the custom checkbox unchecked at step 0, and loads the Roboto font from assets for
     * the three text views.
     */
    public class TaskViewHolder extends AbstractExpandableItemViewHolder {
        protected View rel_layout;
        protected View itemView;
        protected TextView summary;
        protected TextView Course;
        protected TextView Due;
        protected View checked;
        protected View topShadow;
        protected View side_bar;
        protected CheckBox checkBox;
        protected ImageView check;
        protected View check_layout;

        public TaskViewHolder(View v) {
            super(v);
            this.itemView = v;
            this.rel_layout = v.findViewById(R.id.rel_layout);
            this.side_bar = v.findViewById(R.id.side_bar);
            this.check_layout = v.findViewById(R.id.check_layout);
            this.summary = (TextView) v.findViewById(R.id.title);
            this.Course = (TextView) v.findViewById(R.id.Course);
            this.Due = (TextView) v.findViewById(R.id.Due);
            this.topShadow = v.findViewById(R.id.topShadow);
            this.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            this.checkBox.setChecked(false);
            this.checkBox.setStep(0);
            check = (ImageView) itemView.findViewById(R.id.check);

            Typeface roboto = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");

            this.summary.setTypeface(roboto);
            this.Course.setTypeface(roboto);
            this.Due.setTypeface(roboto);


        }
    }


    /**
     * Header holder: caches the title view and sets its font from assets.
     */
    public class SectionViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;

        public SectionViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.header_title);
            title.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf"));
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, so 16 dp on a 480 dpi screen gives 48 px.
     */
    public float convertDpToPixel(float dp) {
        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * Reports whether the active network is connected right now; it does not check that a server
     * can be reached.
     */
    public boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        //should check null because with no network it will be null
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * "NotificationIDs" is a chain of "-taskId*requestCode&" entries written by createNotif. The
     * first entry beginning "-id" is cut out, its request code is parsed, and a matching
     * PendingIntent, with the same service, action and code, cancels the alarm. Example:
     * "-abc*42&-xyz*7&" with id xyz leaves "-abc*42&" and cancels code 7. A missing id makes
     * substring throw, which is caught, so nothing changes.
     */
    public void removeNotif(String id) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
            String currIDs = prefs.getString("NotificationIDs", "");
            String searchString = currIDs.substring(currIDs.indexOf("-" + id));
            String replace = searchString.substring(0, searchString.indexOf("&") + 1);
            currIDs = currIDs.replace(replace, "");
            prefs.edit().putString("NotificationIDs", currIDs).apply();
            String intentID = replace.substring(replace.indexOf("*") + 1).replace("&", "");
            Intent myIntent = new Intent(activity.getApplicationContext(), NotifService.class);
            myIntent.setAction("Notify");
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
            PendingIntent
                    pendingIntent = PendingIntent.getService(activity.getApplicationContext(),
                    Integer.parseInt(intentID), myIntent, 0);
            alarmManager.cancel(pendingIntent);
        } catch (IndexOutOfBoundsException e) {

        }
    }

    /**
     * Schedules a reminder with a random request code below 200000 that occurs nowhere in the
     * stored string as text, and records "-id*code&" even when no alarm is set. The passed Date
     * has its seconds zeroed in place.
     */
    public void createNotif(String summary, final Date dateSelected, String id) {
        SharedPreferences prefs = activity.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
        String currIDs = prefs.getString("NotificationIDs", "");
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        Intent myIntent = new Intent(activity.getApplicationContext(), NotifService.class);
        myIntent.putExtra("SUMMARY", summary);
        myIntent.putExtra("OBJECT_ID", id);
        myIntent.putExtra("TIME", sdf.format(dateSelected));
        myIntent.setAction("Notify");
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        Random r = new Random();
        int rndID;
        do {
            rndID = r.nextInt(200000);
        } while (currIDs.contains("" + rndID));
        prefs.edit().putString("NotificationIDs", currIDs + "-" + id + "*" + rndID + "&").apply();
        PendingIntent
                pendingIntent = PendingIntent.getService(activity.getApplicationContext(),
                rndID, myIntent, 0);
        dateSelected.setSeconds(0);
        // The alarm fires 15 minutes before the due time, and only if the due time is more than 10
        // minutes away. Example: due at 6:00 PM, the alarm fires at 5:45 PM, but none is set once
        // it is past 5:50 PM.
        if (System.currentTimeMillis() < dateSelected.getTime() - 600000) {//Make sure not currently 10 minutes before scheduled notif
            alarmManager.set(AlarmManager.RTC_WAKEUP, (dateSelected.getTime() - 900000), pendingIntent);
        }
    }
}
