/*
 * Tests SettingsActivity's account forms, links and colour preference against the live server.
 * settingsOf signs up a user with an email and opens settings through MainActivity's menu. open()
 * taps a card, advances one second so the form's animation finishes, and fills in the current
 * password. passwordForm prepares a password change. clickAndEndSession makes the server refuse
 * the change only after the app's own re-login, so the failure branches run. next, type,
 * awaitToast and gone come from AccountsTest.
 */
package change.com.puddl;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static change.com.puddl.AccountsTest.awaitToast;
import static change.com.puddl.AccountsTest.gone;
import static change.com.puddl.AccountsTest.next;
import static change.com.puddl.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends ParseTestCase {

    static SettingsActivity settings(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.settings);
        return next(main, SettingsActivity.class);
    }

    static SettingsActivity settingsOf(String email) throws Exception {
        withEmail(email);
        return settings(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    static void withEmail(String email) throws Exception {
        // The password "pw" is what the forms below type as the current password.
        ParseUser user = signUpUser("pw");
        user.setEmail(email);
        user.save();
    }

    /** Opens a form; its button works once the slide-in animation has ended. */
    static void open(SettingsActivity s, int card, String password) {
        click(s, card);
        idle();
        type(s, R.id.currPasswordET, password);
    }

    static void idle() {
        // idleFor advances the main looper's clock by one second and runs everything posted within
        // it, including the form's animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the password form of a new user, filled in to change "pw" to "pw2". */
    static SettingsActivity passwordForm() throws Exception {
        // Each test uses a unique address, since the server refuses an email that is already in
        // use, as serverRefusals shows.
        SettingsActivity s = settingsOf(unique("p") + "@example.com");
        open(s, R.id.change_password_card, "pw");
        type(s, R.id.newPasswordET, "pw2");
        type(s, R.id.repeatPasswordET, "pw2");
        return s;
    }

    /**
     * Clicks the form's button and, once the app has logged in again with the password typed,
     * ends that session on the server (as signing out everywhere does) before the change is sent:
     * the main looper stays paused, so the app's callback has not run yet.
     */
    static void clickAndEndSession(SettingsActivity s) throws Exception {
        // The app's re-login with the typed password replaces the current session token, and the
        // loop waits for that. It only sleeps and never idles the looper, so the app's callbacks
        // stay queued.
        String token = ParseUser.getCurrentUser().getSessionToken();
        click(s, R.id.change_button_card);
        long end = System.currentTimeMillis() + 20000;
        while (token.equals(ParseUser.getCurrentUser().getSessionToken())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // POSTing to the server's logout endpoint with the new token ends that session. The 200
        // confirms it, so the app's next request is refused.
        HttpURLConnection http = (HttpURLConnection) new URL(s.getString(R.string.parse_server_url) + "logout").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("X-Parse-Application-Id", s.getString(R.string.parse_application_id));
        http.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        assertEquals(200, http.getResponseCode());
    }

    static int sideBar(MainActivity main) throws Exception {
        // The side bar may be added only after data loads, hence the wait before reading its
        // visibility.
        await(() -> main.findViewById(R.id.side_bar) != null);
        return main.findViewById(R.id.side_bar).getVisibility();
    }

    @Test
    public void colorSwitchHidesClassColours() throws Exception {
        signUpUser("pw");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, sideBar(main));
        SettingsActivity s = settings(main);
        // The switch must store COLORS as false and broadcast a widget update to Widget. Index 0
        // assumes it is the first broadcast of this test.
        click(s, R.id.colorSwitch);
        assertFalse(s.getSharedPreferences("com.android.organize", 0).getBoolean("COLORS", true));
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(Widget.class.getName(), update.getComponent().getClassName());
        s.onBackPressed();
        // Going back opens MainActivity, which must now hide the side bar.
        assertEquals(View.GONE, sideBar(next(s, MainActivity.class)));
    }

    @Test
    public void versionAboutAndLinks() throws Exception {
        signUpUser("pw");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Puddl v 1.0", ((TextView) s.findViewById(R.id.version)).getText().toString());
        click(s, R.id.about_card);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(s, R.id.site_card);
        click(s, R.id.twitter_card);
        // The site and Twitter cards each start an ACTION_VIEW intent. The loop checks both URLs
        // in the order getNextStartedActivity returns them.
        for (String url : new String[]{"https://twitter.com/exampleaccount", "http://www.studyapp.example"}) {
            Intent view = shadowOf(s).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    @Test
    public void anonymousUserHasNoAccountCards() throws Exception {
        // An anonymous user has no password or email, so all three account cards must be gone.
        SettingsActivity s = settings(AccountsTest.anonymousMain());
        for (int card : new int[]{R.id.change_email_card, R.id.change_password_card, R.id.delete_account_card}) {
            assertEquals(View.GONE, s.findViewById(card).getVisibility());
        }
    }

    @Test
    public void changeEmail() throws Exception {
        SettingsActivity s = settingsOf(unique("old") + "@example.com");
        String email = unique("new") + "@example.com";
        open(s, R.id.change_email_card, "pw");
        type(s, R.id.newEmailET, email);
        click(s, R.id.change_button_card);
        awaitToast("Email changed...");
        String id = ParseUser.getCurrentUser().getObjectId();
        // Fetching the user from the server confirms that the new email was saved there, not only
        // locally.
        assertEquals(email, ParseQuery.getQuery(ParseUser.class).get(id).getEmail());
    }

    @Test
    public void changePassword() throws Exception {
        SettingsActivity s = passwordForm();
        click(s, R.id.change_button_card);
        awaitToast("Password changed...");
        String name = ParseUser.getCurrentUser().getUsername();
        // Log-in with "pw2" is retried until it works, and it makes that user current again, which
        // the next line checks.
        await(() -> {
            try {
                ParseUser.logIn(name, "pw2"); // succeeds once the app's save has reached the server
                return true;
            } catch (ParseException e) {
                return false;
            }
        });
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void failedChangesAreReported() throws Exception {
        SettingsActivity s = passwordForm();
        clickAndEndSession(s);
        awaitToast("Could not change password...");
        assertFalse(ParseUser.getCurrentUser().isDirty("password")); // a later save must not send it
        // Clears the recorded toasts, so the delete failure below is not matched by the earlier
        // password toast.
        ShadowToast.reset();
        s.onBackPressed();
        // Back closes the password form, and idle() lets its exit animation finish before the
        // delete form opens.
        idle();
        open(s, R.id.delete_account_card, "pw");
        clickAndEndSession(s);
        awaitToast("Could not delete account...");
        // A failed delete must stay in settings and not start LoginActivity.
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void deleteAccountRemovesTasksAndUser() throws Exception {
        // The observer signs up first; settingsOf then signs up the user to be deleted, who
        // becomes current.
        ParseUser observer = signUpUser("obs");
        SettingsActivity s = settingsOf(unique("d") + "@example.com");
        String id = ParseUser.getCurrentUser().getObjectId();
        Task task = AccountsTest.taskSeenBy(observer);
        open(s, R.id.delete_account_card, "pw");
        click(s, R.id.change_button_card);
        next(s, LoginActivity.class);
        // The deleted user can no longer log in, so the checks run in the observer's session.
        ParseUser.logIn(observer.getUsername(), "obs");
        await(() -> gone("Task", task.getObjectId()) && gone("_User", id));
    }

    @Test
    public void formRefusals() throws Exception {
        String email = unique("r") + "@example.com";
        SettingsActivity s = settingsOf(email);
        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is kept, so it can be restored after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        open(s, R.id.change_email_card, "pw");
        // With no network, the connectivity toast must come first, before any field checks. Every
        // toast in this test is read at once, without waiting on the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(s, R.id.change_button_card);
        assertEquals("Connect to the internet to edit user...", latestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Each row is {current password, new email, expected toast}. The checks go: no password,
        // the same email, a malformed address.
        String[][] emailCases = {{"", email, "Enter your password..."}, {"pw", email, "This is already your email..."},
                {"pw", "bad@mail", "Enter a valid email..."}};
        for (String[] c : emailCases) {
            type(s, R.id.currPasswordET, c[0]);
            type(s, R.id.newEmailET, c[1]);
            click(s, R.id.change_button_card);
            assertEquals(c[2], latestToast());
        }
        s.onBackPressed();
        idle();
        open(s, R.id.change_password_card, "pw");
        // Each row is {new password, repeat, expected toast}. The checks go: nothing typed, no
        // repeat, passwords that differ.
        String[][] passwordCases = {{"", "", "Enter a new password..."}, {"a", "", "Repeat new password..."},
                {"a", "b", "Enter matching passwords..."}};
        for (String[] c : passwordCases) {
            type(s, R.id.newPasswordET, c[0]);
            type(s, R.id.repeatPasswordET, c[1]);
            click(s, R.id.change_button_card);
            assertEquals(c[2], latestToast());
        }
    }

    @Test
    public void serverRefusals() throws Exception {
        String taken = unique("taken") + "@example.com";
        // A second account takes this email. After log-out, settingsOf signs up the user whose
        // form is tested.
        withEmail(taken);
        ParseUser.logOut();
        String mine = unique("mine") + "@example.com";
        SettingsActivity s = settingsOf(mine);
        // A wrong current password must fail when the app logs in again, before any email is sent.
        open(s, R.id.change_email_card, "wrong");
        type(s, R.id.newEmailET, unique("x") + "@example.com");
        click(s, R.id.change_button_card);
        awaitToast("Password is incorrect...");
        type(s, R.id.currPasswordET, "pw");
        type(s, R.id.newEmailET, taken);
        // The taken address must be refused by the server with "Email in use...".
        click(s, R.id.change_button_card);
        awaitToast("Email in use...");
        assertEquals(mine, ParseUser.getCurrentUser().getEmail()); // or every later save of the user fails
    }
}
