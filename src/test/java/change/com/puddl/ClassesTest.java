/*
 * Robolectric tests of the right-hand drawer in MainActivity, which holds the sort rows and the
 * user's classes. They cover sorting by a class and adding, refusing, editing, deleting and
 * reordering classes. Each test signs up a user with a chosen Courses list, opens the activity,
 * and acts on drawer rows and dialogs. It then checks the screen, the toast, the saved preferences
 * or the server. Work the activity posts to the main looper is run with settle, and drawer slides
 * are run with frames.
 */
package change.com.puddl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ClassesTest extends ParseTestCase {

    private MainActivity a;

    /**
     * Signs up a fresh user and replaces its Courses with exactly these name~#RRGGBB entries,
     * saved before the activity reads them. The drawer shows the classes in this order.
     */
    static ParseUser userWith(String... courses) throws Exception {
        ParseUser user = signUpUser("secret");
        user.put("Courses", new ArrayList<>(Arrays.asList(courses)));
        user.save();
        return user;
    }

    /** GETs a path of the REST API with the current user's session: the server's own state. */
    static JSONObject server(String path) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        HttpURLConnection http = (HttpURLConnection) new URL(c.getString(R.string.parse_server_url) + path).openConnection();
        http.setRequestProperty("X-Parse-Application-Id", c.getString(R.string.parse_application_id));
        http.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        // The \A delimiter matches only at the start of the input, so next returns the whole
        // response body as one token.
        return new JSONObject(new Scanner(http.getInputStream()).useDelimiter("\\A").next());
    }

    static void settle() {
        // Advances simulated time by 500 ms, so posted work and delayed callbacks in that span run
        // before the test looks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String courses() throws Exception {
        // Quotes are stripped so that expected values read like [No Class~#727272,Math~#3F51B5].
        return server("users/me").getJSONArray("Courses").toString().replace("\"", "");
    }

    private void open() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** Draws the screen frame by frame for half a second, as the phone does: drawer slides run. */
    private void frames() {
        View screen = a.getWindow().getDecorView();
        // The bitmap matches the laid-out window size. It is only a drawing target, and its pixels
        // are never read.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // 20 frames at 25 ms intervals cover the same 500 ms that settle idles.
        for (int i = 0; i < 20; i++) {
            screen.draw(new Canvas(bitmap));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    private View row(String text) {
        ViewGroup list = (ViewGroup) a.findViewById(R.id.lv_drawer_menu);
        // Only rows that exist as child views are searched. Null means no current row has that
        // title, which deleteClass relies on.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_drawer_menu_item_text);
            if (title.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private boolean highlighted(String text) {
        // The title view's activated state is what marks the selected row.
        return row(text).findViewById(R.id.tv_drawer_menu_item_text).isActivated();
    }

    private static Task task(String summary, String course) throws Exception {
        Task task = new Task();
        task.setSummary(summary);
        task.setCourse(course);
        // Due three days from now: 3 × 86,400,000 ms.
        task.setDueDate(new Date(System.currentTimeMillis() + 3 * 86400000L));
        task.put("ID", unique("id"));
        // An ACL that only the current user can read.
        task.setACL(new ParseACL(ParseUser.getCurrentUser()));
        task.save();
        return task;
    }

    /** Whether the task list has loaded this task (the server may hold other users' public tasks). */
    private boolean loaded(Task task) {
        // getAllTasks is searched rather than getTasks, so a task counts as loaded whatever sort
        // is active.
        for (TaskObject shown : a.getTaskListAdapter().getAllTasks()) {
            if (task.getObjectId().equals(shown.task.getObjectId())) {
                return true;
            }
        }
        return false;
    }

    /** Fills the open class dialog, picks ColorSelector's swatch at that index (if >= 0), accepts. */
    private static void fillClassDialog(String name, int swatch) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.class_name)).setText(name);
        // A negative swatch keeps the dialog's default colour.
        if (swatch >= 0) {
            // The colour button opens a second dialog, which becomes the latest dialog. That is
            // why the class dialog was kept in dialog, so that accept is still found on it.
            dialog.findViewById(R.id.class_color).performClick();
            // The picker's grid holds rows of four swatches: swatch 6 is row 1, column 2, and
            // swatch 0 is row 0, column 0.
            View grid = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            ((ViewGroup) ((ViewGroup) grid).getChildAt(swatch / 4)).getChildAt(swatch % 4).performClick();
        }
        dialog.findViewById(R.id.button_accept).performClick();
        settle();
    }

    /** Long-presses a class row, then taps its edit button. */
    private void openEditDialog(String name) {
        View row = row(name);
        row.performLongClick();
        row.findViewById(R.id.deleteClass).performClick();
    }

    @Test
    public void sortRowTapSortsHighlightsClosesDrawerAndSurvivesRestart() throws Exception {
        userWith("No Class~#727272", "Math~#3F51B5");
        open();
        Menu menu = ((Toolbar) a.findViewById(R.id.app_bar)).getMenu();
        // The options item opens the right drawer, and frames lets the slide finish before
        // isDrawerOpen is read.
        shadowOf(a).clickMenuItem(R.id.options);
        frames();
        assertTrue(a.getmDrawerLayout().isDrawerOpen(a.getRightDrawer()));
        // The settings item is hidden while the drawer is open and comes back once a tapped row
        // closes it.
        assertFalse(menu.findItem(R.id.settings).isVisible());

        row("Math").performClick();
        frames();
        // The choice is stored under SortType as "Class:" followed by the class name, and a new
        // activity reads it back from there.
        assertEquals("Class:Math", a.getSharedPreferences("com.android.organize", 0).getString("SortType", null));
        assertTrue(highlighted("Math"));
        assertFalse(a.getmDrawerLayout().isDrawerOpen(a.getRightDrawer()));
        assertTrue(menu.findItem(R.id.settings).isVisible());

        // A fresh activity instance must restore the highlight from preferences and leave the Due
        // Date row unhighlighted.
        open();
        assertTrue(highlighted("Math"));
        assertFalse(highlighted("Due Date"));
    }

    @Test
    public void sortByOneClassShowsOnlyItsTasks() throws Exception {
        // A unique class name keeps other users' public tasks out of the count.
        String math = unique("Math");
        userWith("No Class~#727272", math + "~#3F51B5");
        task("algebra", math);
        Task essay = task("essay", "No Class");
        open();
        // Waiting for the essay makes sure the list has loaded before sorting.
        await(() -> loaded(essay));
        row(math).performClick();
        // Only the Math task remains; the No Class essay is filtered out.
        assertEquals(1, a.getTaskListAdapter().getTasks().size());
        assertEquals("algebra", a.getTaskListAdapter().getTasks().get(0).getSummary());
    }

    @Test
    public void addClassWithPickedColour() throws Exception {
        userWith("No Class~#727272");
        open();
        click(a, R.id.addClassLL);
        fillClassDialog("Biology", 0);
        assertEquals("Added Class \"Biology\"", latestToast());
        assertNotNull(row("Biology"));
        // Swatch 0 stores #F44336, and the new class is appended at the end of Courses.
        await(() -> courses().equals("[No Class~#727272,Biology~#F44336]"));
    }

    @Test
    public void badClassNamesAreRefused() throws Exception {
        userWith("No Class~#727272", "Math~#3F51B5");
        open();
        // Names are compared ignoring case and surrounding spaces, and the toast quotes the name
        // as typed. Due Date and Class are reserved names.
        String[][] cases = {{"", "Enter a class name!"}, {" mATH ", " mATH  already exists!"},
                {"Due Date", "Class name cannot be Due Date!"}, {"Class", "Class name cannot be Class!"}};
        for (String[] c : cases) {
            click(a, R.id.addClassLL);
            fillClassDialog(c[0], -1);
            assertEquals(c[1], latestToast());
        }
        // No refused name may reach Courses.
        assertEquals(Arrays.asList("No Class~#727272", "Math~#3F51B5"), ParseUser.getCurrentUser().getList("Courses"));
    }

    @Test
    public void editClassRenamesRecoloursAndTasksFollow() throws Exception {
        userWith("No Class~#727272", "Math~#3F51B5");
        Task algebra = task("algebra", "Math");
        open();
        await(() -> loaded(algebra));
        openEditDialog("Math");
        // Swatch 6 stores #4CAF50 in place of Math's colour.
        fillClassDialog("Algebra", 6);
        assertNotNull(row("Algebra"));
        await(() -> courses().equals("[No Class~#727272,Algebra~#4CAF50]"));
        // The task filed under Math must now carry the new class name on the server.
        await(() -> server("classes/Task/" + algebra.getObjectId()).getString("Course").equals("Algebra"));
    }

    @Test
    public void deleteClass() throws Exception {
        userWith("No Class~#727272", "Math~#3F51B5");
        open();
        openEditDialog("Math");
        // delete_class is the delete button inside the edit dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_class).performClick();
        settle();
        assertNull(row("Math"));
        await(() -> courses().equals("[No Class~#727272]"));
    }

    @Test
    public void draggingAClassReordersClasses() throws Exception {
        userWith("No Class~#727272", "Math~#3F51B5", "Art~#F44336");
        open();
        // What the drag-drop manager calls when a drag of the Art row ends on row 2.
        Field adapter = MainActivity.class.getDeclaredField("mDrawerMenuAdapter");
        // The adapter field is private, so it is reached through reflection.
        adapter.setAccessible(true);
        ((DrawerMenuRecyclerAdapter) adapter.get(a)).onMoveItem(4, 2);
        // Positions count the drawer's whole list. Art at position 4 is the third class, and
        // moving it to position 2 puts it before No Class, so it leads the stored list.
        await(() -> courses().equals("[Art~#F44336,No Class~#727272,Math~#3F51B5]"));
    }
}
