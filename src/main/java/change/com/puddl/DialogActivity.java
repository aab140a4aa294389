/*
 * Shows a single-choice "Sort By" list for the widget: "Due Date", "Class", then the current
 * user's courses without any "~" suffix. The list opens on the choice saved under SortTypeWidget.
 * Picking an entry stores it, sends an update broadcast to every placed Widget and closes the
 * activity.
 */
package change.com.puddl;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;
import android.widget.ListView;

import com.avast.android.dialogs.fragment.ListDialogFragment;
import com.avast.android.dialogs.iface.IListDialogListener;
import com.parse.ParseUser;

import java.util.ArrayList;

public class DialogActivity extends FragmentActivity implements IListDialogListener{

    private ListView listView;
    private String[] classesArray;
    SharedPreferences prefs;
    String selected, init;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialog);


        prefs = this.getSharedPreferences("com.android.organize", Context.MODE_PRIVATE);
        init = prefs.getString("SortTypeWidget", "Due Date");

        ArrayList<String> classes = new ArrayList<String>();
        classes.add("Due Date");
        classes.add("Class");

        // With no user logged in, or no Courses field, only the two fixed options are listed.
        ParseUser user = ParseUser.getCurrentUser();
        ArrayList<String> usersCourses = user == null || user.get("Courses") == null
                ? new ArrayList<String>() : (ArrayList<String>) user.get("Courses");
        classes.addAll(usersCourses);
        for(int i = 0; i < classes.size(); i ++){
            String c = classes.get(i);
            if(c.contains("~")){
                classes.set(i, c.substring(0, c.indexOf("~")));
            }
        }

        // setItems takes an array, so the list is copied into one.
        classesArray = new String[classes.size()];
        for(int i = 0; i < classes.size(); i ++){
            classesArray[i] = classes.get(i);
        }

        // A saved "Class:Biology" is looked up as "Biology", and a saved "Class" finds position 1;
        // a course that is no longer listed gives -1.
        int index = classes.indexOf(init.replace("Class:", ""));
        ListDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setTitle("Sort By")
                .setConfirmButtonText("OK")
                .setSelectedItem(index)
                .setItems(classesArray)
                .setRequestCode(12)
                .setChoiceMode(AbsListView.CHOICE_MODE_SINGLE)
                .show();

    }

    @Override
    public void onListItemSelected(CharSequence value, int number, int requestCode) {
        // Entries are told apart only by their text, so a course named "Class" is stored as plain
        // "Class".
        selected = value.toString();
        if(selected.equals("Due Date")){
            prefs.edit().putString("SortTypeWidget", "Due Date").apply();
        }
        else if(selected.equals("Class")){
            prefs.edit().putString("SortTypeWidget", "Class").apply();
        }
        else{
            // A course choice is saved as "Class:" plus the trimmed name, the same form that
            // onCreate strips when it looks up the starting row.
            prefs.edit().putString("SortTypeWidget", "Class:" + selected).apply();
        }
        // Refreshes every placed widget so the new sort order shows at once.
        Intent intent = new Intent(this, Widget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), Widget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
        finish();
    }
}
