/*
 * Robolectric tests that drive the login, sign-up and log-out screens against the Parse server
 * named in the app's resources, using the await, click, unique and signUpUser helpers inherited
 * from ParseTestCase. Each test clicks buttons, follows the activities they start with next, and
 * then checks the outcome on the server or through the toast shown. Parse callbacks arrive
 * asynchronously, so every check that depends on one is wrapped in await rather than asserted at
 * once.
 */
package change.com.puddl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends ParseTestCase {

    /** Waits for the activity that `from` starts, checks its class and runs it. */
    static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // Peeking leaves the intent queued until it exists; getNextStartedActivity then takes it
        // off the queue.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The new activity receives the exact intent that was started, so extras and an action
        // such as ADD_ACCOUNT carry over.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void awaitToast(String text) throws Exception {
        await(() -> ShadowToast.getLatestToast() != null && text.equals(latestToast()));
    }

    static boolean gone(String className, String id) {
        try {
            ParseQuery.getQuery(className).get(id);
            return false;
        } catch (ParseException e) {
            // Any other error, such as a failed connection, yields false, so an await on gone
            // keeps polling.
            return e.getCode() == ParseException.OBJECT_NOT_FOUND;
        }
    }

    /** Saves a task of the current user that the observer may read, to see it deleted. */
    static Task taskSeenBy(ParseUser observer) throws ParseException {
        Task task = new Task();
        task.setSummary("Essay");
        // Parse answers OBJECT_NOT_FOUND for an object the caller may not read. Without the
        // observer's read access, gone would already be true before any deletion.
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setReadAccess(observer, true);
        task.setACL(acl);
        task.save();
        return task;
    }

    static LoginActivity login() {
        // Logging out first makes LoginActivity show its form instead of forwarding straight to
        // the task list.
        ParseUser.logOut();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static MainActivity anonymousMain() throws Exception {
        LoginActivity login = login();
        click(login, R.id.skip_button);
        return next(login, MainActivity.class);
    }

    static signUp fill(signUp a, String user, String email, String password) {
        type(a, R.id.signup_username, user);
        type(a, R.id.signup_email, email);
        type(a, R.id.signup_password, password);
        click(a, R.id.signup_submit);
        return a;
    }

    @Test
    public void signUpCreatesAccountWithCourses() throws Exception {
        LoginActivity login = login();
        click(login, R.id.signup_button);
        String name = unique("new");
        signUp form = fill(next(login, signUp.class), name, name + "@example.com", "pw1");
        next(form, MainActivity.class);
        // Reads the user back from the server, so the check covers what was saved and not just the
        // local object.
        ParseUser saved = ParseQuery.getQuery(ParseUser.class).get(ParseUser.getCurrentUser().getObjectId());
        assertEquals(name, saved.getUsername());
        assertEquals(Arrays.asList("No Class~#727272"), saved.getList("Courses"));
    }

    @Test
    public void logInOpensTasks() throws Exception {
        String name = signUpUser("pw2").getUsername();
        LoginActivity login = login();
        type(login, R.id.login_username, name);
        type(login, R.id.login_password, "pw2");
        click(login, R.id.login_button);
        next(login, MainActivity.class);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void logInRefusals() throws Exception {
        String name = signUpUser("pw3").getUsername();
        LoginActivity login = login();
        // The first click is made with both fields empty, so the local check answers without
        // contacting the server.
        click(login, R.id.login_button);
        awaitToast("Enter your username and password...");
        type(login, R.id.login_username, name);
        type(login, R.id.login_password, "wrong");
        click(login, R.id.login_button);
        awaitToast("Incorrect username or password...");
        // A refused login must leave no user signed in.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void signUpRefusals() throws Exception {
        String taken = signUpUser("pw4").getUsername();
        ParseUser.logOut();
        signUp form = Robolectric.buildActivity(signUp.class).setup().get();
        // All three refusals reuse one form, and each fill overwrites every field, so only the
        // field under test is wrong.
        fill(form, "", "a@example.com", "pw");
        awaitToast("Fill in every field...");
        fill(form, unique("u"), "not-an-email", "pw");
        awaitToast("Enter a valid email...");
        // A fresh email means the username is the only clash.
        fill(form, taken, unique("t") + "@example.com", "pw");
        awaitToast("Username taken...");
        // None of the refusals may have started the task list.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void continueWithoutAccount() throws Exception {
        anonymousMain();
        ParseUser user = ParseUser.getCurrentUser();
        assertTrue(ParseAnonymousUtils.isLinked(user));
        // The anonymous user is saved in the background. Waiting for an objectId and no unsaved
        // changes ensures the server copy holds Courses before it is read.
        await(() -> user.getObjectId() != null && !user.isDirty());
        assertEquals(Arrays.asList("No Class~#727272"),
                ParseQuery.getQuery(ParseUser.class).get(user.getObjectId()).getList("Courses"));
    }

    @Test
    public void addAccountConvertsAnonymousUser() throws Exception {
        MainActivity main = anonymousMain();
        String id = ParseUser.getCurrentUser().getObjectId();
        shadowOf(main).clickMenuItem(R.id.addacount);
        // Peek leaves the intent queued for the next call, which takes it.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals("ADD_ACCOUNT", intent.getAction());
        String name = unique("conv");
        next(fill(next(main, signUp.class), name, name + "@example.com", "pw5"), MainActivity.class);
        ParseUser user = ParseUser.logIn(name, "pw5");
        // The same objectId after logging in under the new name shows that the anonymous user was
        // converted, not replaced.
        assertEquals(id, user.getObjectId());
        assertFalse(ParseAnonymousUtils.isLinked(user));
        assertEquals(Arrays.asList("No Class~#727272"), user.getList("Courses"));
    }

    @Test
    public void logOutRealUser() throws Exception {
        signUpUser("pw6");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.logout);
        // For a real account the log-out item goes straight to the login screen, with no
        // confirmation dialog.
        next(main, LoginActivity.class);
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void logOutAnonymousDeletesTasksAndAccount() throws Exception {
        ParseUser observer = signUpUser("obs");
        MainActivity main = anonymousMain();
        ParseUser user = ParseUser.getCurrentUser();
        // The anonymous user must exist on the server before taskSeenBy names it as owner in the
        // task's ACL.
        await(() -> user.getObjectId() != null);
        Task task = taskSeenBy(observer);
        shadowOf(main).clickMenuItem(R.id.logout);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(main, LoginActivity.class);
        assertNull(ParseUser.getCurrentUser());
        // The anonymous session ends at log-out, so the server is polled as the observer, who was
        // given read access to the task.
        ParseUser.logIn(observer.getUsername(), "obs");
        await(() -> gone("Task", task.getObjectId()) && gone("_User", user.getObjectId()));
    }
}
