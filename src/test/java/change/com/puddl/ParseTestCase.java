package change.com.puddl;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseSession;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests run on the real Application, manifest and resources, against the Parse Server that
 * server/start.sh runs on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ParseTestCase {

    /**
     * Each test gets a new Application, which initialises Parse again: the last one is undone.
     */
    @After
    public void destroyParse() throws Exception {
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /**
     * Runs the main looper until the condition holds: Parse works on background threads and
     * answers on the main looper.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for ms of real time, for callbacks that leave nothing to wait on. */
    static void runLooperFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Ends the current user's session on the server, so the server refuses the app's next calls. */
    static void endSession() throws Exception {
        bolts.Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        session.getResult().delete();
    }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Signs a new user up on the server, with the classes every new user starts with, and
     * leaves it logged in.
     */
    static ParseUser signUpUser(String password) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(unique("user"));
        user.setPassword(password);
        LoginActivity.addCourses(user);
        user.signUp();
        return user;
    }

    static String latestToast() {
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(R.id.toastText)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
