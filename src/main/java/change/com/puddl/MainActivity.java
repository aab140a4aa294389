/*
 * Runs the main task screen: it loads Task objects from the local pin and, when online, from the
 * server, and turns them into TaskObject rows for TaskListAdapter. It repairs missing or repeated
 * task IDs and keeps the alarm records in the "com.android.organize" preferences in step with the
 * task list. A right-hand drawer lists the sort choices: Due Date, Class and one row per entry of
 * the user's "Courses" list, each stored as "name~#RRGGBB". Dialogs add, recolor, rename or delete
 * those courses. The menu field must be set by onCreateOptionsMenu before the drawer listener
 * touches it, and the set flag keeps a late local load from replacing the server result.
 */
package change.com.puddl;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.gc.materialdesign.widgets.ColorSelector;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Implements ISimpleDialogListener so the logout confirmation dialog reports its buttons back to
 * the three on...ButtonClicked methods at the end of the class.
 */
public class MainActivity extends ActionBarActivity implements ISimpleDialogListener {

    private RecyclerView recyclerView;
    private FloatingActionButton plus;
    private TaskListAdapter taskListAdapter;
    private SystemBarTintManager tintManager;
    /**
     * One Toast is reused by toast() for every message; its custom view is kept in toastView so
     * the text can be replaced before each show.
     */
    private Toast mToast;
    private Toolbar toolbar;
    private View toastView;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout rightDrawer;
    private RecyclerView sortRecyclerView;
    private int currChecked;
    private DrawerMenuRecyclerAdapter mDrawerMenuAdapter;
    /**
     * Options menu captured in onCreateOptionsMenu; the drawer listener calls findItem on it, so
     * it must be set before the drawer first moves or closes.
     */
    private Menu menu;
    /**
     * Whether the current user is an anonymous Parse user, read once in onCreate; it decides
     * whether the add-account item is shown and hidden along with the other toolbar items.
     */
    private boolean anonymous;
    /**
     * Becomes true once the server fetch in getList has filled the adapter, so the local-pin load
     * started in onCreate does not replace that list if it finishes later.
     */
    private boolean set;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        anonymous = ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser());

        // Migrates course entries stored without a color: "Math" becomes "Math~#727272", the same
        // grey the add dialog starts with. The list is changed in place and the user is saved only
        // if at least one entry changed.
        boolean coursesChanged = false;
        ArrayList<String> courses = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
        for (int i = 0; i < courses.size(); i++) {
            String course = courses.get(i);
            if (!course.contains("~")){
                courses.set(i, course + "~#727272");
                coursesChanged = true;
            }
        }
        if (coursesChanged) {
            // Saves at once when online; otherwise saveEventually queues the save until a
            // connection returns. The same online/offline split is used for every save in this
            // class.
            if (isConnected()) {
                ParseUser.getCurrentUser().saveInBackground();
            } else {
                ParseUser.getCurrentUser().saveEventually();
            }
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.android.organize", Context.MODE_PRIVATE);

        if (prefs.getBoolean("FirstOpen", true)) {
            prefs.edit().putString("NotificationIDs", "");
            prefs.edit().putString("Notified", "");
        }

        set = false;

        // The toast sits 120 px above the bottom edge and uses the custom my_toast layout, whose
        // toastText view toast() fills in.
        mToast = new Toast(this);
        mToast.setGravity(Gravity.BOTTOM, 0, 120);
        mToast.setDuration(Toast.LENGTH_SHORT);
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        toastView = inflater.inflate(R.layout.my_toast, null);
        toastView.setBackgroundResource(R.color.toastBack);
        mToast.setView(toastView);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.app_name));

            // create our manager instance after the content view is set
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                // Only on API 19 and 20: the status bar is made translucent and
                // SystemBarTintManager paints it with colorPrimaryDark at full alpha (1), with
                // navigation bar tint turned on as well.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                tintManager = new SystemBarTintManager(this);
                // enable status bar tint
                tintManager.setStatusBarTintColor(getResources().getColor(R.color.colorPrimaryDark));
                tintManager.setStatusBarAlpha(1);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(true);
            }


        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        // The adapter starts empty and is filled by the callbacks below through setList; clearIDS
        // runs before any row ids are drawn for it.
        taskListAdapter = new TaskListAdapter(new ArrayList<TaskObject>(), this);
        taskListAdapter.clearIDS();

        final Random rnd = new Random();
        // First load: reads the tasks pinned under "Tasks" in the local datastore, so the list can
        // show without a network. The server fetch in getList follows when online.
        ParseQuery<Task> query = new ParseQuery<>("Task");
        query.fromLocalDatastore();
        query.fromPin("Tasks");
        query.findInBackground(new FindCallback<Task>() {
            @Override
            public void done(List<Task> tasks, ParseException e) {
                if (e == null) {
                    ArrayList<TaskObject> ret = new ArrayList<>();
                    for (ParseObject task : tasks) {
                        TaskObject t = new TaskObject(task);
                        // Each row gets a random display id in 0..999999, redrawn while
                        // idsContains reports it as taken.
                        long id;
                        do {
                            id = rnd.nextInt(1000000);
                        } while(taskListAdapter.idsContains(id));
                        t.setId(id);
                        ret.add(t);
                    }
                    IDMaker idMaker = new IDMaker();
                    for (TaskObject object : ret) {
                        // For a task whose IDisChanged is true, its old ID (from the "oldID"
                        // field) is swapped for the current one inside both preference strings, so
                        // stored alarm entries keep pointing at the task; e.g. "-X1*42&" becomes
                        // "-Y9*42&" when X1 is replaced by Y9.
                        if (object.IDisChanged()) {
                            String oldID = object.task.getString("oldID");
                            String taskID = object.getTaskID();
                            SharedPreferences prefs = getSharedPreferences(
                                    "com.android.organize", Context.MODE_PRIVATE);
                            String currIDs = prefs.getString("NotificationIDs", "");
                            prefs.edit().putString("NotificationIDs", currIDs.replace(oldID, taskID)).apply();
                            String notified = prefs.getString("Notified", "");
                            prefs.edit().putString("Notified", notified.replace(oldID, taskID)).apply();
                        }
                        // A task without a task ID gets a fresh one from IDMaker, redrawn until
                        // containsIDTO with index -1 reports it unused among the loaded rows, and
                        // is then saved online or pinned and queued offline.
                        if (object.getTaskID() == null) {
                            String id;
                            do {
                                id = idMaker.create();
                            } while (idMaker.containsIDTO(ret, -1, id));
                            object.setTaskID(id);
                            if (isConnected()) {
                                object.task.saveInBackground();
                            } else {
                                object.task.pinInBackground("Tasks");
                                object.task.saveEventually();
                            }
                        } else {
                            // When containsIDTO reports this task's ID for its own index, the task
                            // gets a new ID through replaceID, and both preference strings are
                            // rewritten from the old ID to the new one before the task is saved.
                            if (idMaker.containsIDTO(ret, ret.indexOf(object), object.getTaskID())) {
                                String id;
                                do {
                                    id = idMaker.create();
                                } while (idMaker.containsIDTO(ret, -1, id));
                                String oldID = object.getTaskID();
                                object.replaceID(id);
                                SharedPreferences prefs = getSharedPreferences(
                                        "com.android.organize", Context.MODE_PRIVATE);
                                String currIDs = prefs.getString("NotificationIDs", "");
                                prefs.edit().putString("NotificationIDs", currIDs.replace(oldID, id)).apply();
                                String notified = prefs.getString("Notified", "");
                                prefs.edit().putString("Notified", notified.replace(oldID, id)).apply();
                                if (isConnected()) {
                                    object.task.saveInBackground();
                                } else {
                                    object.task.pinInBackground("Tasks");
                                    object.task.saveEventually();
                                }
                            }
                        }
                    }
                    // Skipped once getList has already set the server list.
                    if (!set)
                        taskListAdapter.setList(ret);
                }
            }
        });

        // The server fetch only runs when online; offline, the local load above is all the list
        // gets at start-up.
        if (isConnected()) {
            getList(false);
        }


        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(taskListAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(false);

        //nav-drawer code

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        rightDrawer = (RelativeLayout)findViewById(R.id.drawer_relativelayout);

        // Reads the theme's actionBarSize in pixels; getDimensionPixelSize returns the -1 default
        // if the attribute is missing.
        int actionBarSizeAttr[] = new int[1];
        actionBarSizeAttr[0] = android.R.attr.actionBarSize;

        int indexOfAttrActionBarSize = 0;
        DrawerLayout.LayoutParams lps = (DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
        TypedValue tv = new TypedValue();
        TypedArray typedArray = obtainStyledAttributes(tv.data, actionBarSizeAttr);
        int actionBarHeight = typedArray.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
        typedArray.recycle();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The drawer is the screen width minus one action bar height, leaving a strip of the task
        // list visible: on a 1080 px screen with a 168 px action bar it is 912 px wide.
        final int width = metrics.widthPixels - actionBarHeight;

        lps.width = width;
        rightDrawer.setLayoutParams(lps);

        //end nav drawer code

        //floating action button for add new
        plus = (FloatingActionButton)findViewById(R.id.plusButton);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, CreateTask.class);
                startActivity(intent);

            }
        });

        sortRecyclerView = (RecyclerView)findViewById(R.id.lv_drawer_menu);

        // Drawer rows come from generateDrawerMenuItems: the two fixed sort rows followed by one
        // row per stored course.
        List<DrawerMenuItem> menuItems = generateDrawerMenuItems();

        mDrawerMenuAdapter = new DrawerMenuRecyclerAdapter(this, menuItems, sortRecyclerView);

        // The drag-drop manager wraps the drawer adapter so rows can be reordered by dragging; the
        // wrapped adapter, not mDrawerMenuAdapter, goes on the view, and the z3 nine-patch shadow
        // is drawn under a dragged row.
        RecyclerViewDragDropManager recyclerViewDragDropManager = new RecyclerViewDragDropManager();
        recyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) getResources().getDrawable(R.drawable.material_shadow_z3));

        final RecyclerView.Adapter mWrappedAdapter = recyclerViewDragDropManager.createWrappedAdapter(mDrawerMenuAdapter);
        final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();

        sortRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        sortRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        sortRecyclerView.setItemAnimator(animator);


        // Hides the toolbar items once the drawer is more than 40% open and shows them again below
        // that or when it closes. The add-account item is touched only for anonymous users, so for
        // others it stays hidden as onCreateOptionsMenu left it.
        mDrawerLayout.setDrawerListener( new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerClosed(View view) {
                // Closing the drawer clears the row held for editing by registerLongClickEvent.
                mDrawerMenuAdapter.setCurrHolder(null);
                menu.findItem(R.id.settings).setVisible(true);
                menu.findItem(R.id.options).setVisible(true);
                menu.findItem(R.id.completed).setVisible(true);
                menu.findItem(R.id.logout).setVisible(true);
                if (anonymous)
                    menu.findItem(R.id.addacount).setVisible(true);
            }

            @Override
            public void onDrawerOpened(View drawerView) {       }
            @Override
            public void onDrawerStateChanged(int newState) { }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // E.g. slideOffset 0.5 hides the items and 0.3 shows them; each slide callback
                // re-applies the visibility.
                if (slideOffset > 0.4) {
                    menu.findItem(R.id.settings).setVisible(false);
                    menu.findItem(R.id.options).setVisible(false);
                    menu.findItem(R.id.completed).setVisible(false);
                    menu.findItem(R.id.logout).setVisible(false);
                    if (anonymous)
                        menu.findItem(R.id.addacount).setVisible(false);
                } else {
                    menu.findItem(R.id.settings).setVisible(true);
                    menu.findItem(R.id.options).setVisible(true);
                    menu.findItem(R.id.completed).setVisible(true);
                    menu.findItem(R.id.logout).setVisible(true);
                    if (anonymous)
                        menu.findItem(R.id.addacount).setVisible(true);
                }
            }

        });


        // Attached after the wrapped adapter and item animator are in place on the drawer list.
        recyclerViewDragDropManager.attachRecyclerView(sortRecyclerView);
        currChecked = 0;

        // Tapping the add-class area opens the add-course dialog.
        findViewById(R.id.addClassLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddClassDialog();
            }
        });

    }

    /**
     * Long-press on a course row; the two fixed rows, whose text is "Due Date" or "Class", are
     * ignored. The row becomes the adapter's current holder, the phone vibrates 100 ms, the edit
     * icon (deleteClass) replaces the drag handle and dragging is turned off. Tapping the icon
     * opens the edit dialog; tapping the row instead undoes the change, vibrates again and
     * restores a click listener that routes to registerClickEvent.
     */
    public void registerLongClickEvent(final View view, final DrawerMenuRecyclerAdapter.ItemViewHolder holder) {
        TextView tv = (TextView) view.findViewById(R.id.tv_drawer_menu_item_text);
        if (!tv.getText().toString().equals("Due Date") && !tv.getText().toString().equals("Class")) {
            mDrawerMenuAdapter.setCurrHolder(holder);
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
            view.findViewById(R.id.deleteClass).setVisibility(View.VISIBLE);
            mDrawerMenuAdapter.setDraggable(false);
            view.findViewById(R.id.dragHandle).setVisibility(View.GONE);
            view.findViewById(R.id.deleteClass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dragging is turned back on before the edit dialog opens; the row itself
                    // keeps its edit icon.
                    mDrawerMenuAdapter.setDraggable(true);
                    showEditClassDialog(holder.getClassName(), holder.getClassColor());
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.findViewById(R.id.deleteClass).setVisibility(View.GONE);
                    view.findViewById(R.id.dragHandle).setVisibility(View.VISIBLE);
                    mDrawerMenuAdapter.setDraggable(true);
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                    // Replaces the undo listener set just above with one that routes taps to
                    // registerClickEvent again.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            registerClickEvent(v);
                        }
                    });
                }
            });
        }
    }

    /**
     * Saves the chosen sort as "Due Date", "Class" or "Class:" plus the row text. For a class row
     * that text is the name shown, without the color, e.g. "Class:Math".
     */
    public void registerClickEvent(View view) {
        TextView tv = (TextView) view.findViewById(R.id.tv_drawer_menu_item_text);
        String text = tv.getText().toString();
        SharedPreferences prefs = getSharedPreferences(
                "com.android.organize", Context.MODE_PRIVATE);
        if (text.equals("Due Date")) {
            prefs.edit().putString("SortType", "Due Date").apply();
        } else if (text.equals("Class")) {
            prefs.edit().putString("SortType", "Class").apply();
        } else {
            prefs.edit().putString("SortType", "Class:"+text).apply();
        }
        // The preference is written before sort() is called and before the drawer closes.
        taskListAdapter.sort();
        // getChildPosition gives the tapped row's adapter position, which setCurrSelected marks as
        // the chosen sort.
        int pos = sortRecyclerView.getChildPosition(view);
        mDrawerMenuAdapter.setCurrSelected(pos);
        mDrawerLayout.closeDrawer(rightDrawer);
    }

    /**
     * Adds a course as "name~#RRGGBB". Checks run in order: a case-insensitive match of the
     * trimmed name against each stored name (the part before "~") rejects duplicates, then a blank
     * name and the reserved row titles "Due Date" and "Class" are refused, each with a toast. On
     * success the Courses list is updated in place, saved at once or queued, and the drawer rows
     * are rebuilt from it.
     */
    public void addNewClass(String name, int color) {
        // Keeps only the low 24 bits, dropping alpha: 0xFF3F51B5 becomes "#3F51B5", and a small
        // value such as 0x00000A becomes "#00000A" thanks to the zero padding.
        String hexColor = String.format("#%06X", (0xFFFFFF & color));
        ArrayList<String> currCourses = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
        for (String course: currCourses) {
            if (course.toLowerCase().trim().substring(0, course.indexOf("~")).equals(name.toLowerCase().trim())){
                toast(name + " already exists!");
                return;
            }
        }

        // The reserved-name checks compare the trimmed name case-sensitively, so "due date" passes
        // while "Due Date" is refused.
        if (name.trim().equals("")) {
            toast("Enter a class name!");
        } else if (name.trim().equals("Due Date")) {
            toast("Class name cannot be Due Date!");
        } else if (name.trim().equals("Class")) {
            toast("Class name cannot be Class!");
        } else {
            // Both branches append the same trimmed entry; only the save call differs.
            if (isConnected()) {
                ArrayList<String> classes = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
                classes.add(name.trim() + "~" +  hexColor);
                ParseUser.getCurrentUser().put("Courses", classes);
                ParseUser.getCurrentUser().saveInBackground();
            } else {
                ArrayList<String> classes = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
                classes.add(name.trim() + "~" +  hexColor);
                ParseUser.getCurrentUser().put("Courses", classes);
                ParseUser.getCurrentUser().saveEventually();
            }
            // The drawer list is rebuilt from Courses rather than appended to, so row ids stay in
            // sequence.
            mDrawerMenuAdapter.setmItems(generateDrawerMenuItems());
            mDrawerMenuAdapter.notifyDataSetChanged();
            toast("Added Class \"" + name + "\"");
        }
    }

    /**
     * Builds the add-course dialog from add_class_dialog: a name field, a color swatch starting at
     * #727272, and accept and cancel buttons wired to the dialog.
     */
    public void showAddClassDialog() {
        final View d = getLayoutInflater().inflate(R.layout.add_class_dialog, null, false);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(d);

        final AlertDialog dialog = builder.create();

        d.findViewById(R.id.class_color).setBackgroundColor(Color.parseColor("#727272"));

        d.findViewById(R.id.class_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens with the swatch's current color, read from its ColorDrawable
                // background. The chosen color goes back on the swatch with alpha forced to opaque
                // by the hex round trip, e.g. 0x803F51B5 becomes #3F51B5.
                ColorSelector colorSelector = new ColorSelector(MainActivity.this, ((ColorDrawable)d.findViewById(R.id.class_color).getBackground()).getColor(),new ColorSelector.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int i) {
                        String hexColor = String.format("#%06X", (0xFFFFFF & i));
                        d.findViewById(R.id.class_color).setBackgroundColor(Color.parseColor(hexColor));
                    }
                });
                colorSelector.show();
            }
        });

        d.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog.cancel();
            }
        });

        // Accept closes the dialog first, then hands the raw field text and swatch color to
        // addNewClass, which does all the validation; a rejected name still closes the dialog.
        d.findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog.cancel();
                addNewClass(((EditText)d.findViewById(R.id.class_name)).getText().toString(),
                        ((ColorDrawable) d.findViewById(R.id.class_color).getBackground()).getColor());
            }
        });

        // Asks for the soft keyboard on the name field once the dialog is showing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(d.findViewById(R.id.class_name), InputMethodManager.SHOW_IMPLICIT);
            }
        });

        dialog.show();
    }

    /**
     * Edit dialog for an existing course, reusing the add layout. name is the course name without
     * color, and color is a "#RRGGBB" string that Color.parseColor must accept. The delete icon
     * removes Courses entries starting with name + "~". Accept either recolors the entry or
     * renames it and moves matching tasks to the new name, then refreshes the drawer and the task
     * list.
     */
    public void showEditClassDialog(final String name, String color) {
        final View d = getLayoutInflater().inflate(R.layout.add_class_dialog, null, false);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(d);

        final AlertDialog dialog = builder.create();

        ImageView deletebutton = (ImageView) d.findViewById(R.id.delete_class);

        // Delete is made visible only for courses other than "no class" in any case; otherwise the
        // icon keeps the visibility the layout gives it.
        if (!name.toLowerCase().equals("no class")) {
            deletebutton.setVisibility(View.VISIBLE);
        }

        deletebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog.cancel();

                // Matching on name + "~" keeps "Math" from matching an entry such as
                // "Maths~#727272".
                if (isConnected()) {
                    ArrayList<String> classes = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
                    for (int i = 0; i < classes.size(); i++) {
                        if (classes.get(i).startsWith(name + "~")) {
                            classes.remove(i);
                        }
                    }
                    ParseUser.getCurrentUser().put("Courses", classes);
                    ParseUser.getCurrentUser().saveInBackground();
                } else {
                    ArrayList<String> classes = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
                    for (int i = 0; i < classes.size(); i++) {
                        if (classes.get(i).startsWith(name + "~")) {
                            classes.remove(i);
                        }
                    }
                    ParseUser.getCurrentUser().put("Courses", classes);
                    ParseUser.getCurrentUser().saveEventually();
                }

                // The drawer row is removed by name; the delete path leaves each task's course
                // string as it was.
                mDrawerMenuAdapter.removeItem(name);
            }
        });


        ((EditText)d.findViewById(R.id.class_name)).setText(name);


        d.findViewById(R.id.class_color).setBackgroundColor(Color.parseColor(color));

        d.findViewById(R.id.class_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ColorSelector colorSelector = new ColorSelector(MainActivity.this, ((ColorDrawable)d.findViewById(R.id.class_color).getBackground()).getColor(),new ColorSelector.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int i) {
                        String hexColor = String.format("#%06X", (0xFFFFFF & i));
                        d.findViewById(R.id.class_color).setBackgroundColor(Color.parseColor(hexColor));
                    }
                });
                colorSelector.show();
            }
        });

        d.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog.cancel();
            }
        });

        d.findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog.cancel();

                // newName is read untrimmed and stored as typed.
                String newName = (((EditText)d.findViewById(R.id.class_name)).getText().toString());

                ArrayList<String> currCourses = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");

                // Same exact name: only the color changes, in the first entry starting with name +
                // "~".
                if (newName.equals(name)) {
                    for (int i = 0; i < currCourses.size(); i++) {
                        if (currCourses.get(i).startsWith(name + "~")) {
                            String hexColor = String.format("#%06X", (0xFFFFFF & ((ColorDrawable) d.findViewById(R.id.class_color).getBackground()).getColor()));
                            currCourses.set(i, newName + "~" + hexColor);
                            break;
                        }
                    }
                } else {
                    // Validation runs only when the names differ beyond case and surrounding
                    // spaces. Renaming "math" to "Math" skips the duplicate and reserved-name
                    // checks, where the duplicate check would otherwise match the course being
                    // edited.
                    if (!name.toLowerCase().trim().equals(newName.toLowerCase().trim())) {
                        for (String course : currCourses) {
                            if (course.toLowerCase().trim().substring(0, course.indexOf("~")).equals(newName.toLowerCase().trim())) {
                                toast(newName + " already exists!");
                                return;
                            }
                        }
                        if (newName.trim().equals("")) {
                            toast("Enter a class name!");
                            return;
                        } else if (newName.trim().equals("Due Date")) {
                            toast("Class name cannot be Due Date!");
                            return;
                        } else if (newName.trim().equals("Class")) {
                            toast("Class name cannot be Class!");
                            return;
                        }
                    }
                    // The first matching entry is rewritten as newName plus the swatch color in
                    // hex.
                    for (int i = 0; i < currCourses.size(); i++) {
                        if (currCourses.get(i).startsWith(name + "~")) {
                            String hexColor = String.format("#%06X", (0xFFFFFF & ((ColorDrawable) d.findViewById(R.id.class_color).getBackground()).getColor()));
                            currCourses.set(i, newName + "~" + hexColor);
                            break;
                        }
                    }
                    // Tasks are moved when their course is the old name with a "~" suffix or is
                    // exactly the old name; each changed task is saved online, or pinned and
                    // queued offline.
                    for (int i = 0; i < taskListAdapter.getAllTasks().size(); i++) {
                        TaskObject to = taskListAdapter.getAllTasks().get(i);
                        if (to.getCourse().contains("~") && to.getCourse().startsWith(name + "~") || to.getCourse().equals(name)) {
                            to.setCourse(newName);
                            if (isConnected()) {
                                to.task.saveInBackground();
                            } else {
                                to.task.pinInBackground("Tasks");
                                to.task.saveEventually();
                            }
                        }
                    }
                }

                // Courses was edited in place above; put and the save write that same list back to
                // the user.
                if (isConnected()) {
                    ArrayList<String> classes = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
                    ParseUser.getCurrentUser().put("Courses", classes);
                    ParseUser.getCurrentUser().saveInBackground();
                } else {
                    ArrayList<String> classes = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
                    ParseUser.getCurrentUser().put("Courses", classes);
                    ParseUser.getCurrentUser().saveEventually();
                }

                // Drawer rows are rebuilt from Courses, then the task adapter's resetCourses runs
                // before the task list is redrawn.
                mDrawerMenuAdapter.setmItems(generateDrawerMenuItems());
                mDrawerMenuAdapter.notifyDataSetChanged();
                taskListAdapter.resetCourses();
                taskListAdapter.notifyDataSetChanged();
                toast("Edited Class \"" + name + "\"");
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(d.findViewById(R.id.class_name), InputMethodManager.SHOW_IMPLICIT);
            }
        });

        dialog.show();
    }

    /**
     * Builds the drawer rows with ids counting from 0: "Due Date" (0), "Class" (1), then one row
     * per Courses entry, whose text is the full stored string with its "~#RRGGBB" suffix. With
     * three courses the ids run 0 to 4; a null or empty Courses list gives just the two fixed
     * rows.
     */
    private List<DrawerMenuItem> generateDrawerMenuItems() {
        int id = 0;
        List<DrawerMenuItem> result = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            DrawerMenuItem item = new DrawerMenuItem();
            item.setId(id);
            id++;
            if (i == 0) {
                item.setText("Due Date");
                item.setIcon(R.drawable.ic_clock_grey600_36dp);
            } else if (i == 1) {
                item.setText("Class");
                item.setIcon(R.drawable.ic_book_multiple_grey600_36dp);
            }
            result.add(item);
        }

        ArrayList<String> courses = (ArrayList<String>) ParseUser.getCurrentUser().get("Courses");
        if (courses != null && courses.size() != 0) {
            for (int i = 0; i < courses.size(); i++) {
                DrawerMenuItem item = new DrawerMenuItem();
                item.setId(id);
                id++;
                item.setIcon(R.drawable.ic_book_grey600_36dp);
                item.setText(courses.get(i));
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Reloads the task list. Online it fetches Task objects from the server, replaces the "Tasks"
     * pin with them, fills in missing Notes, and assigns row ids and task IDs as onCreate does. It
     * then sets set to true and schedules and cancels alarms to match. Offline it reloads from the
     * pin with the same ID repair but leaves the alarms alone.
     */
    public void getList(final boolean first) {

        ArrayList<TaskObject> before= new ArrayList<>();
        for (TaskObject taskObject: taskListAdapter.getAllTasks()) {
            before.add(taskObject);
        }

        if (isConnected()) {
            taskListAdapter.clearIDS();
            final Random rnd = new Random();
            ParseQuery<ParseObject> query = new ParseQuery<>("Task");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(final List<ParseObject> tasks, ParseException e) {
                    // A failed query leaves the list and the pin as they are.
                    if (e != null) return;
                    // The pin is refreshed by unpinning everything under "Tasks" and pinning the
                    // fetched list only inside the unpin callback, so the new list is never pinned
                    // before the old one is cleared.
                    ParseObject.unpinAllInBackground("Tasks", new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            ParseObject.pinAllInBackground("Tasks", tasks);
                        }
                    });
                    ArrayList<TaskObject> ret = new ArrayList<>();
                    for (int i = 0; i < tasks.size(); i++) {
                        ParseObject t = tasks.get(i);
                        try {
                            // A task with no Notes throws here and is given empty notes.
                            t.getString("Notes").isEmpty();
                        } catch (NullPointerException ex) {
                            t.put("Notes", "");
                            t.saveInBackground();
                        }
                    }
                    for (ParseObject task : tasks) {
                        TaskObject t = new TaskObject(task);
                        long id;
                        do {
                            id = rnd.nextInt(1000000);
                        } while(taskListAdapter.idsContains(id));
                        t.setId(id);
                        ret.add(t);
                    }
                    IDMaker idMaker = new IDMaker();
                    for (TaskObject object : ret) {
                        if (object.getTaskID() == null) {
                            String id;
                            do {
                                id = idMaker.create();
                            } while (idMaker.containsIDTO(ret, -1, id));
                            object.setTaskID(id);
                            if (isConnected()) {
                                object.task.saveInBackground();
                            } else {
                                object.task.pinInBackground("Tasks");
                                object.task.saveEventually();
                            }
                        } else {
                            if (idMaker.containsIDTO(ret, ret.indexOf(object), object.getTaskID())) {
                                String id;
                                do {
                                    id = idMaker.create();
                                } while (idMaker.containsIDTO(ret, -1, id));
                                String oldID = object.getTaskID();
                                object.replaceID(id);
                                SharedPreferences prefs = getSharedPreferences(
                                        "com.android.organize", Context.MODE_PRIVATE);
                                String currIDs = prefs.getString("NotificationIDs", "");
                                prefs.edit().putString("NotificationIDs", currIDs.replace(oldID, id)).apply();
                                String notified = prefs.getString("Notified", "");
                                prefs.edit().putString("Notified", notified.replace(oldID, id)).apply();
                                if (isConnected()) {
                                    object.task.saveInBackground();
                                } else {
                                    object.task.pinInBackground("Tasks");
                                    object.task.saveEventually();
                                }
                            }
                        }
                    }
                    taskListAdapter.setList(ret);
                    set = true;

                    // Alarm sync: a task gets an alarm through createNotif when it is not
                    // completed and its ID appears in neither NotificationIDs nor Notified. Each
                    // task ID is collected into ids for the cleanup pass below.
                    ArrayList<TaskObject> allTasks = taskListAdapter.getAllTasks();
                    SharedPreferences prefs = getSharedPreferences(
                            "com.android.organize", Context.MODE_PRIVATE);
                    String currIDs = prefs.getString("NotificationIDs", "");
                    ArrayList<String> ids = new ArrayList<>();
                    for (int i = 0; i < allTasks.size(); i++) {
                        if (!currIDs.contains(allTasks.get(i).getTaskID()) && !prefs.getString("Notified", "").contains(allTasks.get(i).getTaskID()) && !allTasks.get(i).isCompleted()) {
                            createNotif(allTasks.get(i).getSummary(), allTasks.get(i).getDueDate(), allTasks.get(i).getTaskID());
                        }
                        ids.add(allTasks.get(i).getTaskID());
                    }
                    // NotificationIDs holds entries like "-A1*42&-B2*7&"; splitting on "&" gives
                    // "-A1*42" and "-B2*7", and the text between the leading "-" and "*" is the
                    // task ID. An ID not among the loaded tasks has its alarm removed. An empty
                    // string is skipped because it holds no entries.
                    String[] notifs = currIDs.split("&");
                    if (!currIDs.trim().equals("")) {
                        for (int i = 0; i < notifs.length; i++) {
                            String objID = notifs[i].substring(1, notifs[i].indexOf("*"));
                            if (!ids.contains(objID))
                                removeNotif(objID);
                        }
                    }
                }
            });
        } else {
            // Offline: the same repair runs on the pinned tasks, but missing Notes are pinned and
            // queued instead of saved, set is left unchanged and no alarms are scheduled or
            // removed.
            taskListAdapter.clearIDS();
            final Random rnd = new Random();
            ParseQuery<Task> query = new ParseQuery<>("Task");
            query.fromLocalDatastore();
            query.fromPin("Tasks");
            query.findInBackground(new FindCallback<Task>() {
                @Override
                public void done(List<Task> tasks, ParseException e) {
                    if (e == null) {
                        ArrayList<TaskObject> ret = new ArrayList<>();
                        for (int i = 0; i < tasks.size(); i++) {
                            ParseObject t = tasks.get(i);
                            try {
                                // A task with no Notes throws here and is given empty notes.
                                t.getString("Notes").isEmpty();
                            } catch (NullPointerException ex) {
                                t.put("Notes", "");
                                t.pinInBackground();
                                t.saveEventually();
                            }
                        }
                        for (ParseObject task : tasks) {
                            TaskObject t = new TaskObject(task);
                            long id;
                            do {
                                id = rnd.nextInt(1000000);
                            } while(taskListAdapter.idsContains(id));
                            t.setId(id);
                            ret.add(t);
                        }
                        IDMaker idMaker = new IDMaker();
                        for (TaskObject object : ret) {
                            if (object.getTaskID() == null) {
                                String id;
                                do {
                                    id = idMaker.create();
                                } while (idMaker.containsIDTO(ret, -1, id));
                                object.setTaskID(id);
                                if (isConnected()) {
                                    object.task.saveInBackground();
                                } else {
                                    object.task.pinInBackground("Tasks");
                                    object.task.saveEventually();
                                }
                            } else {
                                if (idMaker.containsIDTO(ret, ret.indexOf(object), object.getTaskID())) {
                                    String id;
                                    do {
                                        id = idMaker.create();
                                    } while (idMaker.containsIDTO(ret, -1, id));
                                    String oldID = object.getTaskID();
                                    object.replaceID(id);
                                    SharedPreferences prefs = getSharedPreferences(
                                            "com.android.organize", Context.MODE_PRIVATE);
                                    String currIDs = prefs.getString("NotificationIDs", "");
                                    prefs.edit().putString("NotificationIDs", currIDs.replace(oldID, id)).apply();
                                    String notified = prefs.getString("Notified", "");
                                    prefs.edit().putString("Notified", notified.replace(oldID, id)).apply();
                                    if (isConnected()) {
                                        object.task.saveInBackground();
                                    } else {
                                        object.task.pinInBackground("Tasks");
                                        object.task.saveEventually();
                                    }
                                }
                            }
                        }
                        taskListAdapter.setList(ret);
                    }
                }
            });
        }
    }

    /**
     * Keeps the menu for the drawer listener and hides add-account, which the drawer's close
     * handler shows again for anonymous users. The Completed item is checked from the stored
     * SHOW_COMPLETED flag, false by default.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        menu.findItem(R.id.addacount).setVisible(false);
        menu.findItem(R.id.completed).
                setChecked(getSharedPreferences(
                                "com.android.organize", Context.MODE_PRIVATE).
                        getBoolean("SHOW_COMPLETED", false)
                );
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.options) {
            // Toggles the right drawer open or closed.
            if (mDrawerLayout.isDrawerOpen(rightDrawer)) {
                mDrawerLayout.closeDrawer(rightDrawer);
            } else {
            mDrawerLayout.openDrawer(rightDrawer);
            }
            return true;
        } else if (id == R.id.settings){
            Intent intent = new Intent (this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.logout) {
            // Anonymous users get a confirmation dialog whose Delete answer arrives in
            // onPositiveButtonClicked; other users are logged out at once.
            if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                        .setTitle("Logout")
                        .setMessage("Are you sure you want to do this? This will remove your account forever.")
                        .setPositiveButtonText("Delete")
                        .setNegativeButtonText("Cancel")
                        .show();
            } else {
                ParseUser.logOut();

                // Broadcasts APPWIDGET_UPDATE to the Widget provider with all its widget ids, then
                // opens LoginActivity and finishes this activity.
                Intent intent = new Intent(this, Widget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(getApplicationContext())
                        .getAppWidgetIds(new ComponentName(getApplicationContext(), Widget.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
                sendBroadcast(intent);

                Intent intent2 = new Intent(this, LoginActivity.class);
                startActivity(intent2);
                finish();
            }

            return true;
        } else if (id == R.id.completed) {
            // Flips the Completed check, stores it as SHOW_COMPLETED and re-sorts; this branch
            // returns through super rather than returning true.
            item.setChecked(!item.isChecked());
            getSharedPreferences(
                    "com.android.organize", Context.MODE_PRIVATE).
                    edit().putBoolean("SHOW_COMPLETED", item.isChecked()).apply();
            taskListAdapter.sort();
        } else if (id == R.id.addacount) {
            // Opens signUp with the action "ADD_ACCOUNT".
            Intent intent = new Intent(this, signUp.class);
            intent.setAction("ADD_ACCOUNT");
            startActivity(intent);
        } else if (id == R.id.schedule) {
            Intent intent = new Intent(this, ScheduleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void setTitle(CharSequence x) {
        // Applies CustomTypefaceSpan with Roboto Regular over the whole title; the typeface is
        // created from the asset on each call.
        SpannableString s = new SpannableString(x);
        s.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Update the action bar title with the CustomTypefaceSpan instance
        super.setTitle(s);
    }

    /**
     * Removes one alarm record and cancels its alarm. With NotificationIDs "-A1*42&-B2*7&" and id
     * "B2", the search starts at "-B2", the entry up to and including the next "&" is "-B2*7&",
     * the stored string becomes "-A1*42&", and request code 7 is read after "*". The PendingIntent
     * is rebuilt with the same service, action and request code that createNotif used, so cancel
     * matches it. An id with no entry makes substring throw.
     */
    public void removeNotif(String id) throws IndexOutOfBoundsException {
        SharedPreferences prefs = getSharedPreferences(
                "com.android.organize", Context.MODE_PRIVATE);
        String currIDs = prefs.getString("NotificationIDs", "");
        String searchString = currIDs.substring(currIDs.indexOf("-" + id));
        String replace = searchString.substring(0, searchString.indexOf("&") + 1);
        currIDs = currIDs.replace(replace, "");
        prefs.edit().putString("NotificationIDs", currIDs).apply();
        String intentID = replace.substring(replace.indexOf("*") + 1).replace("&", "");
        Intent myIntent = new Intent(getApplicationContext(), NotifService.class);
        myIntent.setAction("Notify");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), Integer.parseInt(intentID), myIntent, 0);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * True only when there is an active network that reports itself connected; no active network
     * gives false.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return (ni != null && ni.isConnected());
    }

    /**
     * Sets the shared toastText view, then shows the one reused toast with that text.
     */
    public void toast(String message) {
        TextView toastText = (TextView) toastView.findViewById(R.id.toastText);
        toastText.setText(message);
        mToast.show();
    }

    /**
     * Converts dp to px for the context's screen density: 16 dp on a density-2.0 screen gives 32
     * px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public View getMainView() {
        return findViewById(R.id.drawer_layout);
    }

    /**
     * Schedules a reminder for a task. The request code is a random number below 200000, redrawn
     * while its decimal text appears anywhere in NotificationIDs, and the entry "-" + id + "*" +
     * code + "&" is appended before scheduling. The intent carries SUMMARY, OBJECT_ID and TIME
     * (e.g. "3:05 PM") for NotifService, with the action "Notify" that removeNotif also uses.
     */
    public void createNotif(String summary, Date dateSelected, String id) {
        SharedPreferences prefs = getSharedPreferences(
                "com.android.organize", Context.MODE_PRIVATE);
        String currIDs = prefs.getString("NotificationIDs", "");
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        Intent myIntent = new Intent(getApplicationContext(), NotifService.class);
        myIntent.putExtra("SUMMARY", summary);
        myIntent.putExtra("OBJECT_ID", id);
        myIntent.putExtra("TIME", sdf.format(dateSelected));
        myIntent.setAction("Notify");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        int rndID;
        Random r = new Random();
        do {
            rndID = r.nextInt(200000);
        } while (currIDs.contains(rndID + ""));
        // The record is written even when no alarm is set below.
        prefs.edit().putString("NotificationIDs", currIDs + "-" + id + "*" + rndID + "&").apply();
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), rndID, myIntent, 0);
        // Seconds are zeroed on the caller's own Date object.
        dateSelected.setSeconds(0);
        // The alarm is set only if the due time is more than 10 minutes away, and it fires 15
        // minutes before the due time: due at 14:00 with now 13:30, it rings at 13:45; with now
        // 13:55 no alarm is set.
        if (System.currentTimeMillis() < dateSelected.getTime() - 10 * 60 * 1000) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateSelected.getTime() - 15 * 60 * 1000, pendingIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fades the main content to full opacity over 150 ms on each resume; clearing the listener
        // stops any listener set earlier on this animator from firing.
        final View mainView = findViewById(R.id.main_content);
        ViewPropertyAnimator.animate(mainView).
                alpha(1).
                setListener(null).
                setDuration(150).
                start();
    }

    /**
     * These getters expose the drawer, its right-hand panel and the task adapter to other classes.
     */
    public DrawerLayout getmDrawerLayout() {
        return mDrawerLayout;
    }

    public RelativeLayout getRightDrawer() {
        return rightDrawer;
    }

    public TaskListAdapter getTaskListAdapter() {
        return taskListAdapter;
    }

    /**
     * Cancel on the logout dialog does nothing, so the anonymous account stays.
     */
    @Override
    public void onNegativeButtonClicked(int i) {

    }

    @Override
    public void onNeutralButtonClicked(int i) {

    }

    /**
     * Deletes every Task the query returns, then signs the user up with a random username and
     * password. The account is deleted and logged out only if the query and sign-up succeed.
     * Otherwise the user stays on this screen.
     */
    @Override
    public void onPositiveButtonClicked(int i) {
        ParseQuery<ParseObject> query = new ParseQuery<>("Task");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                // A failed query returns early, so nothing is deleted and the user is not changed.
                if (e != null) return;
                // Deletion starts without a callback; the sign-up below does not wait for it.
                ParseObject.deleteAllInBackground(parseObjects);
                // Two separately created IDMaker strings become the username and password, turning
                // the anonymous user into a signed-up one before it is deleted.
                ParseUser.getCurrentUser().setUsername(new IDMaker().create());
                ParseUser.getCurrentUser().setPassword(new IDMaker().create());
                ParseUser.getCurrentUser().signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Only a successful sign-up deletes the user, logs out and returns to
                        // LoginActivity; logOut does not wait for deleteInBackground to finish.
                        if (e == null) {
                            ParseUser.getCurrentUser().deleteInBackground();
                            ParseUser.logOut();
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                });
            }
        });
    }
}
