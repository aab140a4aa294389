/*
 * Launcher screen for Parse accounts. With a current user it forwards to MainActivity at once;
 * otherwise it shows a login form with sign-up and skip buttons. Logging in checks the fields
 * locally and then on the server. Skipping logs in anonymously, gives the new user the default
 * class list and passes it to MyUtils's saveObject. The static helpers openTasks, addCourses and
 * toast are shared with the sign-up screen, so both paths end the same way.
 */
package change.com.puddl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * The launcher. A user who is already logged in goes straight on to the task list; anyone else
 * logs in, signs up, or goes on without an account as an anonymous Parse user.
 */
public class LoginActivity extends ActionBarActivity {

    private EditText usernameET, passwordET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so the field references stay unset; openTasks has already
        // finished this activity.
        if (ParseUser.getCurrentUser() != null) {
            openTasks(this);
            return;
        }
        setContentView(R.layout.activity_login);
        usernameET = (EditText) findViewById(R.id.login_username);
        passwordET = (EditText) findViewById(R.id.login_password);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, signUp.class));
            }
        });
        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseAnonymousUtils.logIn(new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (e == null) {
                            // Courses is put on the user before saveObject receives it, so the
                            // list is there when it is stored.
                            addCourses(user);
                            new MyUtils(LoginActivity.this).saveObject(user);
                            openTasks(LoginActivity.this);
                        } else {
                            toast(LoginActivity.this, "Could not connect...");
                        }
                    }
                });
            }
        });
    }

    private void logIn() {
        // The username is trimmed but the password is taken as typed. Either one being empty stops
        // the login before any network call.
        String username = usernameET.getText().toString().trim();
        String password = passwordET.getText().toString();
        if (username.equals("") || password.equals("")) {
            toast(this, "Enter your username and password...");
            return;
        }
        ParseUser.logInInBackground(username, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // Parse reports a wrong username or password as OBJECT_NOT_FOUND. Every other
                // error is shown as a connection failure.
                if (e == null) {
                    openTasks(LoginActivity.this);
                } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    toast(LoginActivity.this, "Incorrect username or password...");
                } else {
                    toast(LoginActivity.this, "Could not connect...");
                }
            }
        });
    }

    /**
     * Every new user starts with the one class "No Class" in grey, so the screens that read
     * "Courses" find the list.
     */
    static void addCourses(ParseUser user) {
        ArrayList<String> courses = new ArrayList<>();
        courses.add("No Class~#727272");
        user.put("Courses", courses);
    }

    /**
     * Opens the task list as the only screen.
     */
    static void openTasks(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the task list leaves the
        // app instead of coming back to a login or sign-up screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The app's toast: white text on the toast colour, 120 px above the bottom edge.
     */
    static void toast(Activity activity, String message) {
        // Inflated without a parent because the Toast takes the view as its whole content.
        View view = activity.getLayoutInflater().inflate(R.layout.my_toast, null);
        view.setBackgroundResource(R.color.toastBack);
        ((TextView) view.findViewById(R.id.toastText)).setText(message);
        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.BOTTOM, 0, 120);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }
}
