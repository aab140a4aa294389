/*
 * Exercises ScheduleActivity end to end, together with the Schedule text it stores in the user's
 * "schedule" field. That text is a kind ("LETTER" or "WEEK"), then "::~::"-delimited time blocks
 * "T@start--end", then, for each day, "D@" followed by one "C@name" per block. open() seeds a user
 * with two classes and a schedule, builds the activity and settles. pickTime, pickClass and menu()
 * drive the pickers, dialogs and toolbar. saved() reads the field back from the server and is
 * polled with await(), since saves finish later.
 */
package change.com.puddl;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static change.com.puddl.ClassesTest.server;
import static change.com.puddl.ClassesTest.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScheduleTest extends ParseTestCase {

    /**
     * Two blocks per day: 7:30 to 8:15 AM and 8:20 to 9:05 AM.
     */
    private static final String TIMES = "LETTER::~::T@7:30 AM--8:15 AMT@8:20 AM--9:05 AM::~::";
    /**
     * Two days, each with both blocks set to "No Class".
     */
    private static final String TWO_DAYS = TIMES + "D@C@No ClassC@No ClassD@C@No ClassC@No Class";
    /**
     * Tests that start a new ScheduleActivity replace this field with it.
     */
    private ScheduleActivity a;

    private void open(String schedule) throws Exception {
        // The order of the "name~#colour" pairs sets the class indices, so index 1 is Math.
        // assignClassAndSave relies on that.
        ParseUser user = ClassesTest.userWith("No Class~#727272", "Math~#3F51B5");
        user.put("schedule", schedule);
        user.save();
        a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // settle() follows each step that loads data or opens a dialog, before the next view
        // lookup.
        settle();
    }

    private static String saved() throws Exception {
        // A missing field gives null, which equals no expected string, so await() keeps polling.
        return server("users/me").optString("schedule", null);
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        settle();
    }

    private View block(int day, int block) {
        // schedule_lin has one child per day, and each child has one view per block. block(1, 0)
        // is the second day's first block.
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.schedule_lin)).getChildAt(day)).getChildAt(block);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a time in the time list and sets it in the radial time picker. */
    private void pickTime(int row, int card, String tag, int hour, int minute) {
        ((ListView) a.findViewById(R.id.choose_time_list)).getChildAt(row).findViewById(card).performClick();
        settle();
        View picker = ((RadialTimePickerDialog) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        ((RadialPickerLayout) picker.findViewById(com.doomonafireball.betterpickers.R.id.time_picker)).setTime(hour, minute);
        picker.findViewById(com.doomonafireball.betterpickers.R.id.done_button).performClick();
        settle();
    }

    /** Taps the first block of a day, which opens its class spinner, and picks a class. */
    private void pickClass(int day, int course) {
        block(day, 0).performClick();
        // clickOnItem selects the class at that index in the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(course);
        settle();
    }

    @Test
    public void createWeekdayScheduleFromTaskList() throws Exception {
        // Math before No Class, as after a reorder: the new blocks must still be "No Class".
        ClassesTest.userWith("Math~#3F51B5", "No Class~#727272");
        // The schedule menu item starts ScheduleActivity. Building from that exact intent carries
        // over whatever extras MainActivity set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.schedule);
        a = Robolectric.buildActivity(ScheduleActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        click(a, R.id.create_button);
        settle();
        // The weekday box asks for a five-day week, and "2" sets two blocks per day.
        click(a, R.id.weekday_check);
        ((EditText) a.findViewById(R.id.time_edit)).setText("2");
        click(a, R.id.first_next_card);
        settle();
        // Only the first block's start changes to 7:45. The expected text shows the other times
        // staying 8:15 and 8:20 to 9:05.
        pickTime(0, R.id.start_time_card, "START_TIME", 7, 45);
        click(a, R.id.second_next_card);
        settle();

        // After the second step, the activity starts itself with "EDIT_CLASS" and saves a "WEEK"
        // schedule of five days of two "No Class" blocks.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("EDIT_CLASS", next.getAction());
        String day = "D@C@No ClassC@No Class";
        String week = "WEEK::~::T@7:45 AM--8:15 AMT@8:20 AM--9:05 AM::~::" + day + day + day + day + day;
        await(() -> week.equals(saved()));
        a = Robolectric.buildActivity(ScheduleActivity.class, next).setup().get();
        settle();
        // The fifth day's title must be "Friday", so the week is named by weekdays, not letters.
        assertEquals("Friday", ((TextView) ((ViewGroup) a.findViewById(R.id.title_lin)).getChildAt(4)).getText());
        assertEquals("No Class", text(block(4, 1), R.id.title_tv));
        assertEquals("7:45 AM - 8:15 AM", text(block(0, 0), R.id.time_tv));
        // The relaunched activity must open in edit mode, with the save item showing.
        assertTrue(((Toolbar) a.findViewById(R.id.app_bar)).getMenu().findItem(R.id.save).isVisible());
    }

    @Test
    public void assignClassAndSave() throws Exception {
        open(TWO_DAYS);
        menu(R.id.edit_classes);
        pickClass(1, 1);
        assertEquals("Math", text(block(1, 0), R.id.title_tv));
        // "#3F51B5" becomes the opaque ARGB value 0xFF3F51B5 on the card background.
        assertEquals(0xFF3F51B5, ((CardView) block(1, 0)).getCardBackgroundColor().getDefaultColor());
        Spinner spinner = block(1, 0).findViewById(R.id.class_spinner_vh);
        assertEquals("Math", text(((MyArrayAdapter) spinner.getAdapter()).getCustomView(1, null, spinner), R.id.main_text));
        menu(R.id.save);
        // Only the second day's first block becomes Math in the saved text.
        await(() -> (TIMES + "D@C@No ClassC@No ClassD@C@MathC@No Class").equals(saved()));
    }

    @Test
    public void editTimesChangesEveryDayAndSaves() throws Exception {
        open(TWO_DAYS);
        menu(R.id.edit_times);
        // Block times are shared by all days, so changing row 1's end to 9:30 changes the second
        // block of both days.
        pickTime(1, R.id.end_time_card, "END_TIME", 9, 30);
        menu(R.id.save);
        assertEquals("8:20 AM - 9:30 AM", text(block(0, 1), R.id.time_tv));
        assertEquals("8:20 AM - 9:30 AM", text(block(1, 1), R.id.time_tv));
        await(() -> TWO_DAYS.replace("9:05", "9:30").equals(saved()));
    }

    @Test
    public void cancelLeavesClassesAndTimes() throws Exception {
        open(TWO_DAYS);
        menu(R.id.edit_classes);
        pickClass(0, 1);
        menu(R.id.cancel);
        // Cancel must undo the class pick; after that, the same must hold for a time edit.
        assertEquals("No Class", text(block(0, 0), R.id.title_tv));
        menu(R.id.edit_times);
        pickTime(0, R.id.start_time_card, "START_TIME", 7, 0);
        menu(R.id.cancel);
        assertEquals("7:30 AM - 8:15 AM", text(block(0, 0), R.id.time_tv));
        // The schedule view must be visible again after leaving edit mode.
        assertEquals(View.VISIBLE, a.findViewById(R.id.scroll_view).getVisibility());
    }

    @Test
    public void deleteScheduleAfterConfirming() throws Exception {
        open(TWO_DAYS);
        menu(R.id.delete_schedule);
        // The positive button confirms the delete. The app then returns to MainActivity and stores
        // an empty schedule.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        await(() -> "".equals(saved()));
        a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        settle();
        // A fresh activity with an empty schedule must show the no-schedule card fully opaque and
        // hide the edit-times item.
        assertEquals(1f, a.findViewById(R.id.no_schedule_card).getAlpha(), 0.01f);
        assertFalse(((Toolbar) a.findViewById(R.id.app_bar)).getMenu().findItem(R.id.edit_times).isVisible());
    }

    @Test
    public void scheduleSerializesDeserializesAndCopies() {
        String text = "LETTER::~::T@8:00 AM--8:45 AMT@9:00 AM--9:45 AM::~::D@C@MathC@ArtD@C@ArtC@No Class";
        // Two time blocks give numClasses 2. In a "LETTER" schedule the second day (index 1) is
        // titled "B".
        Schedule schedule = new Schedule().deserialize(text);
        assertEquals(2, schedule.numClasses);
        assertEquals("B", schedule.getDayTitle(1));
        assertEquals("9:45 AM", schedule.days.get(1).getClasses().get(1).getEndTime());
        // Serializing must give back the exact input text.
        assertEquals(text, schedule.serialize(schedule));
        Schedule copy = schedule.copy();
        // Renaming a block in the copy must leave the original's text unchanged, so copy() must
        // not share block objects.
        copy.days.get(0).getClasses().get(0).setTitle("Bio");
        assertEquals(text, schedule.serialize(schedule));
        assertEquals(text.replace("D@C@Math", "D@C@Bio"), copy.serialize(copy));
        // A blank block keeps its place and its times.
        String blank = "LETTER::~::T@8--9T@9--10T@10--11::~::D@C@MathC@C@ArtD@C@ArtC@MathC@";
        // Times need not be clock strings. "C@" with no name is the blank second block of day A,
        // and the third block keeps "10--11".
        schedule = new Schedule().deserialize(blank);
        assertEquals("10", schedule.days.get(0).getClasses().get(2).getStartTime());
        assertEquals(blank, schedule.copy().serialize(schedule.copy()));
    }

    @Test
    public void badDayAndBlockNumbersAreRefused() throws Exception {
        open("");
        click(a, R.id.create_button);
        settle();
        // Each row is {days, blocks, expected toast}. The checks go: nothing entered, zero days,
        // missing blocks, zero blocks, more than 8 blocks, more than 12 days.
        String[][] cases = {{"", "", "Select an option..."}, {"0", "2", "Number has to be more than 0..."},
                {"3", "", "Enter blocks per day..."}, {"3", "0", "Number has to be more than 0..."},
                {"3", "9", "Cannot have more than 8 blocks..."}, {"13", "2", "Cannot have more than 12 days..."}};
        for (String[] c : cases) {
            ((EditText) a.findViewById(R.id.letter_edit)).setText(c[0]);
            ((EditText) a.findViewById(R.id.time_edit)).setText(c[1]);
            click(a, R.id.first_next_card);
            assertEquals(c[2], latestToast());
        }
        settle();
        // Every case was refused, so the second step's card must never have been shown.
        assertEquals(View.GONE, a.findViewById(R.id.second_card).getVisibility());
    }
}
