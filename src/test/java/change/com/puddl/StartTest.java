/*
 * Robolectric tests of the launch path through LoginActivity. With no Parse user, the login screen
 * stays up, starts nothing, and its drawn window is saved as a PNG. With a user from signUpUser,
 * it hands off to MainActivity and finishes itself. Both tests depend on ParseTestCase for Parse
 * setup.
 */
package change.com.puddl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends ParseTestCase {

    /**
     * Nobody logged in: the launcher shows the login screen. Its picture is saved as
     * target/login-screen.png.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void launcherShowsLoginScreen() throws Exception {
        // Logging out first leaves no current user, so LoginActivity has nobody to forward.
        ParseUser.logOut();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                Intent.makeMainActivity(null)).setup().get();
        assertTrue(activity.getApplication() instanceof PuddlApplication);
        assertNotNull(activity.findViewById(R.id.login_button));
        // A null next-started activity shows the login screen did not hand off anywhere.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        View screen = activity.getWindow().getDecorView();
        // The fixed qualifiers give a 360 by 640 dp screen at xhdpi's factor of 2, so the decor
        // view is about 720 by 1280 pixels and the bitmap has a real size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist there,
        // FileOutputStream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/login-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void loggedInUserGoesOnToTaskList() throws Exception {
        // With the user signUpUser leaves behind, LoginActivity is expected to forward at once
        // during setup.
        signUpUser("secret");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Finishing means Back from the task list does not return to the login screen.
        assertTrue(activity.isFinishing());
        // Setting up MainActivity with the forwarded intent checks that the hand-off lands on a
        // screen that starts without error.
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
