/*
 * Sign-up form that checks its three fields locally, then signs a Parse user up in the background
 * and opens the task list on success. A fresh user gets the default class list from
 * LoginActivity.addCourses, while the ADD_ACCOUNT path reuses the current user with the data it
 * already has. Server refusals are turned into toasts according to their error code.
 */
package change.com.puddl;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * Creates an account from a username, email and password. Started with the action ADD_ACCOUNT,
 * it turns the current anonymous user into that account, so its tasks and classes stay.
 */
public class signUp extends ActionBarActivity {

    private EditText usernameET, emailET, passwordET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        usernameET = (EditText) findViewById(R.id.signup_username);
        emailET = (EditText) findViewById(R.id.signup_email);
        passwordET = (EditText) findViewById(R.id.signup_password);
        findViewById(R.id.signup_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        // The username and email are trimmed and the password is not, so a username of only spaces
        // counts as empty.
        String username = usernameET.getText().toString().trim();
        String email = emailET.getText().toString().trim();
        String password = passwordET.getText().toString();
        if (username.equals("") || email.equals("") || password.equals("")) {
            LoginActivity.toast(this, "Fill in every field...");
            return;
        }
        // This is only a format check against Android's email pattern. Whether the address is
        // already in use is left to the server.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            LoginActivity.toast(this, "Enter a valid email...");
            return;
        }
        ParseUser user;
        if ("ADD_ACCOUNT".equals(getIntent().getAction())) {
            // Signing up the current anonymous user turns that same object into a real account,
            // keeping its objectId and its Courses.
            user = ParseUser.getCurrentUser();
        } else {
            user = new ParseUser();
            LoginActivity.addCourses(user);
        }
        user.setUsername(username);
        user.setEmail(email);
        user.setPassword(password);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // openTasks clears the back stack, so Back cannot return to this form or to
                    // the login screen.
                    LoginActivity.openTasks(signUp.this);
                } else if (e.getCode() == ParseException.USERNAME_TAKEN) {
                    LoginActivity.toast(signUp.this, "Username taken...");
                } else if (e.getCode() == ParseException.EMAIL_TAKEN) {
                    LoginActivity.toast(signUp.this, "Email in use...");
                } else {
                    LoginActivity.toast(signUp.this, "Could not connect...");
                }
            }
        });
    }
}
