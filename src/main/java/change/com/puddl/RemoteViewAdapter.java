/*
 * Supplies the rows of a home-screen widget list of unfinished tasks. onDataSetChanged loads tasks
 * whose Completed is false into allTasks. It reads from Parse when online and from the local pin
 * when offline. sort then builds the shown list, tasks, from a sort preference, and
 * generateSections lays out row positions in items (task rows) and sections (header rows), with
 * matching sectionTitles. getCount and getViewAt read these lists plus one trailing shadow row, so
 * all of them must be rebuilt together before rows are drawn.
 */
package change.com.puddl;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The host calls onCreate once, then onDataSetChanged on each refresh, and getCount and getViewAt
 * to draw the rows.
 */
public class RemoteViewAdapter implements RemoteViewsService.RemoteViewsFactory
{
    private int WidgetID;

    private Context context;

    /**
     * tasks is the ordered list that is shown, while allTasks holds every fetched task before
     * filtering and ordering.
     */
    private ArrayList<TaskObject> tasks;
    private ArrayList<TaskObject> allTasks;

    /**
     * Row positions of task rows, filled in the same order as tasks, so the n-th entry is the row
     * of tasks.get(n).
     */
    private ArrayList<Integer> items;

    /**
     * Row positions of section headers, parallel by index to sectionTitles.
     */
    private ArrayList<Integer> sections;

    private ArrayList<String> sectionTitles;

    /**
     * Header of the section most recently opened in generateSections; it is copied onto tasks that
     * do not open a section of their own.
     */
    private String lastHeader;
    private Handler handler = new Handler(Looper.getMainLooper());

    public RemoteViewAdapter(Context context, Intent intent)
    {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
        WidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    public void onCreate()
    {
        tasks = new ArrayList<TaskObject>();
        allTasks = new ArrayList<TaskObject>();
        items = new ArrayList<Integer>();
        sections = new ArrayList<Integer>();
        sectionTitles = new ArrayList<String>();

        Task t = new Task();
        t.setDueDate(new Date());
        t.setCompleted(false);
        t.setCourse("Math");
        t.setSummary("This is a test");

        // This sample task does not survive: sort, reached through onDataSetChanged, clears tasks
        // before refilling it.
        tasks.add(new TaskObject(t));

        // Loads real data at once, so the lists are filled before the host first asks for
        // getCount.
        onDataSetChanged();

    }

    public void onDataSetChanged()
    {
                if (isConnected())
                {
                    // Only unfinished tasks are fetched, and find blocks until the server answers.
                    ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Task");
                    query.whereEqualTo("Completed", false);
                    try
                    {
                        List<ParseObject> foundTasks = query.find();
                        // Drops the previous offline copy before pinning the fresh result under
                        // the same label, so the cache mirrors the latest fetch.
                        ParseObject.unpinAll("Tasks");
                        ParseObject.pinAllInBackground("Tasks", foundTasks);
                        ArrayList<TaskObject> ret = new ArrayList<TaskObject>();
                        for (ParseObject task : foundTasks)
                        {
                            TaskObject ta = new TaskObject(task);
                            ret.add(ta);
                        }
                        allTasks = ret;
                    }

                    catch (ParseException e)
                    {
                        // On failure allTasks keeps what it held, and sort still runs over it.
                        e.printStackTrace();
                    }
                }

                else
                {
                    // offline: read the tasks pinned on the last successful fetch
                    ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Task");
                    query.whereEqualTo("Completed", false);
                    query.fromLocalDatastore();
                    query.fromPin("Tasks");
                    try
                    {
                        List<ParseObject> foundTasks = query.find();
                        ArrayList<TaskObject> ret = new ArrayList<TaskObject>();
                        for (ParseObject task : foundTasks)
                        {
                            TaskObject ta = new TaskObject(task);
                            ret.add(ta);
                        }
                        allTasks = ret;
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Runs after either branch, even after a failed query, so tasks and the row layout
                // are rebuilt from whatever allTasks now holds.
                sort();
    }

    public void onDestroy()
    {
        tasks.clear();
    }

    public int getCount()
    {
        // Task rows plus header rows plus one shadow row. sort always leaves at least one task,
        // which opens a section, so the count is at least 3. For example, 3 tasks under 2 headers
        // give 6 rows.
        return items.size() + sections.size() +  1;
    }
    public RemoteViews getViewAt(int position)
    {
        RemoteViews row = null;

        // A position is a task row if it is in items, the shadow if it is the last row, and a
        // header otherwise.
        if(items.contains(position))
        {
            row = new RemoteViews(context.getPackageName(), R.layout.task_view_widget);
            // items follows the order of tasks, so the index of the position within items is the
            // task's index.
            TaskObject task = tasks.get(items.indexOf(position));

            // With no user logged in, or no Courses field, no course matches and the row stays
            // grey.
            ParseUser user = ParseUser.getCurrentUser();
            ArrayList<String> courses = user == null || user.get("Courses") == null
                    ? new ArrayList<String>() : (ArrayList<String>)(user.get("Courses"));

            String color = "#727272";

            // A course stored as "name~..." is cut to its name before matching, and without "~"
            // the whole course is used.
            String cn = task.getCourse();
            if(task.getCourse().contains("~"))
            {
                cn = task.getCourse().substring(0, task.getCourse().indexOf("~"));
            }

            // course entries are stored as "name~color"
            for(String course : courses)
            {
                // Matching on cn + "~" keeps "Math" from matching an entry for "Mathematics". The
                // first match wins, and its text after the first "~" becomes the colour, so
                // "Math~#FF0000" gives "#FF0000".
                if(course.startsWith(cn + "~"))
                {
                    try
                    {
                        color = course.substring(course.indexOf("~") + 1);
                    }
                    catch (Exception e)
                    {

                    }
                    break;
                }
            }

            try
            {
                // Color.parseColor throws IllegalArgumentException on text it cannot parse, and
                // the catch then falls back to the default grey.
                row.setInt(R.id.side_bar, "setBackgroundColor", Color.parseColor(color));
            }

            catch (Exception e)
            {
                row.setInt(R.id.side_bar, "setBackgroundColor", Color.parseColor("#727272"));
            }

            SharedPreferences prefs = context.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
            // The side bar is shown unless the COLORS preference has been set to false.
            if(prefs.getBoolean("COLORS", true))
            {
                row.setViewVisibility(R.id.side_bar, View.VISIBLE);
            }

            else
            {
                row.setViewVisibility(R.id.side_bar, View.GONE);
            }

            // A task directly below a header drops its divider.
            if(sections.contains(position - 1))
            {
                row.setViewVisibility(R.id.divider, View.GONE);
            }

            // The placeholder built by sort when no task matches shows a check mark and gets no
            // click intent.
            if(task.isNoTasks())
            {
                row.setTextViewText(R.id.title, "No Tasks!");
                row.setTextViewText(R.id.Due, Html.fromHtml("Due <b><font color='#444444'>" + task.getDueString() + "</font></b>"));
                row.setTextViewText(R.id.Course, Html.fromHtml("<b><font color='#444444'>" + task.getCourse() + "</font></b>"));
                row.setViewVisibility(R.id.check, View.VISIBLE);
            }

            else
            {
                row.setViewVisibility(R.id.check, View.GONE);
                row.setTextViewText(R.id.title, task.getSummary());
                row.setTextViewText(R.id.Due, Html.fromHtml("Due <b><font color='#444444'>" + task.getDueString() + "</font></b>"));
                row.setTextViewText(R.id.Course, Html.fromHtml("<b><font color='#444444'>" + task.getCourse() + "</font></b>"));

                // The divider is also hidden when the row above is another task row.
                if(items.contains(position - 1))
                {
                    row.setViewVisibility(R.id.divider, View.GONE);
                }

                // When the row is tapped, these extras are merged into the collection's pending
                // intent template, passing the task's fields along.
                Intent fillIntent = new Intent();
                fillIntent.putExtra("CHANGED", false);
                fillIntent.putExtra("OBJECT_ID", task.getTaskID());
                fillIntent.putExtra("SUMMARY", task.getSummary());
                fillIntent.putExtra("NOTES", task.getNotes());
                fillIntent.putExtra("COURSE", task.getCourse());
                fillIntent.putExtra("DUEDATE", task.getDueDate());
                fillIntent.putExtra("DUESTRING", task.getDueString());
                fillIntent.putExtra("COMPLETED", task.isCompleted());
                fillIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                row.setOnClickFillInIntent(R.id.row_base, fillIntent);
            }
        }

        else if(position == getCount() - 1)
        {
            // The final row is always the shadow layout, after every task and header row.
            row = new RemoteViews(context.getPackageName(), R.layout.widget_shadow);
        }

        else
        {
            row = new RemoteViews(context.getPackageName(), R.layout.widget_section_header);
            // Any remaining position is a header, and sections and sectionTitles share their
            // indices.
            row.setTextViewText(R.id.header_title, sectionTitles.get(sections.indexOf(position)));
        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount()
    {
        // Three layouts are used: the task row, the section header and the shadow.
        return 3;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are row positions, which shift when the data changes, so hasStableIds returns false.
        return position;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    public boolean isConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // offline.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null  && ni.isConnected())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void sort()
    {
        SharedPreferences prefs = context.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
        // tasks is rebuilt from allTasks on every call, dropping whatever it held before.
        tasks.clear();
        // "Due Date" and "Class" are the named modes, and any other value is treated as a
        // single-course filter. The default is "Due Date".
        String sortType = prefs.getString("SortTypeWidget", "Due Date");
        if (sortType.equals("Due Date"))
        {
            for (int i = 0; i < allTasks.size(); i++)
            {
                tasks.add(allTasks.get(i));
            }

            sortByDate();
        }

        else if (sortType.equals("Class"))
        {
            // Sorts allTasks itself with the latest due first, so the backward scan below meets
            // the earliest-due tasks first.
            Collections.sort(allTasks, new Comparator<TaskObject>()
            {
                @Override
                public int compare(TaskObject lhs, TaskObject rhs)
                {
                    return rhs.getDueDate().compareTo(lhs.getDueDate());
                }
            });
            for (int i = 0; i < allTasks.size(); i++)
            {
                tasks.add(allTasks.get(i));
            }

            String currClass = null;
            ArrayList<TaskObject> temp = new ArrayList<TaskObject>();

            // move tasks into temp grouped by course
            while (tasks.size() != 0)
            {
                // Each pass takes the course of the last remaining task and moves every task of
                // that course into temp. Scanning backward lists each group earliest first, and
                // removing while counting down leaves the unvisited indices valid. For example,
                // [Math Mar 5, Bio Mar 3, Math Mar 1] gives Math Mar 1, Math Mar 5, then Bio Mar
                // 3.
                for (int i = tasks.size() - 1; i >= 0; i--)
                {
                    if (currClass == null)
                    {
                        currClass = tasks.get(i).getCourse();
                    }

                    if (tasks.get(i).getCourse().equals(currClass))
                    {
                        temp.add(tasks.get(i));
                        tasks.remove(i);
                    }
                }

                // Reset so that the next pass picks a new course from the remaining tasks. Each
                // pass removes at least one task, so the loop ends.
                currClass = null;
            }

            tasks = temp;
        }

        else
        {
            // The course name is the text after the first ":". With no ":", indexOf gives -1 and
            // the whole value is used.
            String className = sortType.substring(sortType.indexOf(":") + 1);
            // Only tasks whose course equals that name exactly are kept, and they are then ordered
            // by due date.
            for (int i = allTasks.size() - 1; i >= 0; i--)
            {
                if (allTasks.get(i).getCourse().equals(className))
                {
                    tasks.add(allTasks.get(i));
                }
            }

            sortByDate();
        }

        // An empty list gets one placeholder task due now and marked NoTasks, so the widget still
        // shows a "No Tasks!" row under a header.
        if (tasks.size() == 0)
        {
            Task t = new Task();
            t.setDueDate(new Date());
            if (sortType.equals("Due Date"))
            {
                t.setCourse("Have Fun!");
            } else if (sortType.equals("Class"))
            {
                t.setCourse("Have Fun!");
            } else
            {
                // For a course filter, the placeholder carries that course, so its header and row
                // name it.
                t.setCourse(sortType.substring(sortType.indexOf(":") + 1));
            }

            TaskObject to = new TaskObject(t);
            to.setNoTasks(true);

            tasks.add(to);
        }

        // Headers are reset to null, and only Due Date mode sets them again in generateSections.
        for (TaskObject object : tasks)
        {
            object.setHeader(null);
        }

        generateSections();
    }

    public void generateSections()
    {
        // The next free row position. Each header or task row that is added takes the current
        // value and moves it on by one.
        int currIndex = 0;

        items.clear();
        sections.clear();
        sectionTitles.clear();

        SharedPreferences prefs = context.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
        String sortType = prefs.getString("SortTypeWidget", "Due Date");

        // Tasks must already be in the order set by sort. A header opens only where a task's group
        // differs from the task before it, so an unsorted list would repeat headers.
        for(int position = 0; position < tasks.size(); position++)
        {
            TaskObject t = tasks.get(position);

            if (sortType.equals("Due Date"))
            {
                // Tomorrow is now plus one day; compareDate uses only its calendar day.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, 1);
                Date tomorrow = c.getTime();

                // The first task always opens a section, tested in the order Today, Tomorrow, Over
                // Due, and then Later for anything else.
                if(position == 0)
                {
                    if(compareDate(new Date(), t.getDueDate()) == 0)
                    {
                        sections.add(currIndex);
                        sectionTitles.add("Today");
                        currIndex++;
                        items.add(currIndex);
                        currIndex++;
                        t.setHeader("Today");
                        lastHeader = "Today";
                    }

                    else if(compareDate(tomorrow, t.getDueDate()) == 0)
                    {
                        sections.add(currIndex);
                        sectionTitles.add("Tomorrow");
                        currIndex++;
                        items.add(currIndex);
                        currIndex++;
                        t.setHeader("Tomorrow");
                        lastHeader = "Tomorrow";
                    }

                    else if(compareDate(t.getDueDate(), new Date()) == -1)
                    {
                        sections.add(currIndex);
                        sectionTitles.add("Over Due");
                        currIndex++;
                        items.add(currIndex);
                        currIndex++;
                        t.setHeader("Over Due");
                        lastHeader = "Over Due";
                    }

                    else
                    {
                        sections.add(currIndex);
                        sectionTitles.add("Later");
                        currIndex++;
                        items.add(currIndex);
                        currIndex++;
                        t.setHeader("Later");
                        lastHeader = "Later";
                    }
                }

                else
                {
                    // Each later task opens a section only when its category differs from the
                    // previous task's header. Otherwise it falls to the last branch and inherits
                    // lastHeader. For example, tasks due yesterday, today and today give header 0,
                    // task 1, header 2, task 3 and task 4, so getCount is 6.
                    if(compareDate(new Date(), t.getDueDate()) == 0 && !tasks.get(position - 1).getHeader().equals("Today"))
                    {
                        sections.add(currIndex);
                        sectionTitles.add("Today");
                        currIndex++;
                        items.add(currIndex);
                        currIndex++;
                        t.setHeader("Today");
                        lastHeader = "Today";
                    }

                    else if(compareDate(tomorrow, t.getDueDate()) == 0 && !tasks.get(position - 1).getHeader().equals("Tomorrow"))
                    {
                        sections.add(currIndex);
                        sectionTitles.add("Tomorrow");
                        currIndex++;
                        items.add(currIndex);
                        currIndex++;
                        t.setHeader("Tomorrow");
                        lastHeader = "Tomorrow";
                    }

                    else if(compareDate(t.getDueDate(), new Date()) == -1 && !tasks.get(position - 1).getHeader().equals("Over Due"))
                    {
                        sections.add(currIndex);
                        sectionTitles.add("Over Due");
                        currIndex++;
                        t.setHeader("Over Due");
                        lastHeader = "Over Due";
                    }

                    else if(compareDate(t.getDueDate(), tomorrow) == 1 && !tasks.get(position - 1).getHeader().equals("Later"))
                    {
                        sections.add(currIndex);
                        sectionTitles.add("Later");
                        currIndex++;
                        items.add(currIndex);
                        currIndex++;
                        t.setHeader("Later");
                        lastHeader = "Later";
                    }

                    else
                    {
                        items.add(currIndex);
                        currIndex++;
                        t.setHeader(lastHeader);
                    }
                }
            }

            else if(sortType.equals("Class"))
            {
                // A header opens at the first task and wherever the course changes, which relies
                // on sort having grouped the tasks by course.
                if(position == 0 || !t.getCourse().equals(tasks.get(position - 1).getCourse()))
                {
                    sections.add(currIndex);
                    sectionTitles.add(t.getCourse());
                    currIndex++;
                    items.add(currIndex);
                    currIndex++;
                }

                else
                {
                    items.add(currIndex);
                    currIndex++;
                }
            }

            else
            {
                // In filter mode every task has the same course, so only the first task opens a
                // section, titled with the filtered name.
                if(position == 0)
                {
                    sections.add(currIndex);
                    sectionTitles.add(sortType.substring(sortType.indexOf(":") + 1));
                    currIndex++;
                    items.add(currIndex);
                    currIndex++;
                }

                else
                {
                    items.add(currIndex);
                    currIndex++;
                }
            }
        }
    }
    public void sortByDate()
    {
        // Orders tasks by ascending due date and time. Ties keep their order because
        // Collections.sort is stable.
        Collections.sort(tasks, new Comparator<TaskObject>()
        {
            @Override
            public int compare(TaskObject lhs, TaskObject rhs)
            {
                return lhs.getDueDate().compareTo(rhs.getDueDate());
            }
        });
    }

    //-1 if less than, 0 if equal, 1 if greater than
    public int compareDate(Date date1, Date date2)
    {
        // Compares calendar days in local time and ignores the time of day. getYear counts from
        // 1900 for both dates, so the offset cancels out.
        if((date1.getYear() == date2.getYear()) && (date1.getMonth() == date2.getMonth()) && date1.getDate() == date2.getDate())
        {
            return 0;
        }
        else if((date1.getYear() >= date2.getYear()) && ((date1.getYear() != date2.getYear() || (date1.getMonth() >= date2.getMonth()))) && ((date1.getYear() != date2.getYear() || (date1.getMonth() != date2.getMonth() || date1.getDate() >= date2.getDate()))))
        {
            // Reached only when the days differ and date1 falls on a later day: a later year, the
            // same year with a later month, or the same month with a later day. For example, Mar 5
            // against Mar 3 gives 1, and Mar 3 against Mar 5 gives -1.
            return 1;
        }
        else return -1;
    }
}
