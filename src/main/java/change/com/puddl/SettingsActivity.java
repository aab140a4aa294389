/*
 * Shows the settings screen: a color switch, two external links, an about dialog and, for users
 * not logged in anonymously, cards that slide up a form to change the email, change the password
 * or delete the account. onCreate binds the views and listeners. A card click goes through onClick
 * to expandChange, which fades out the main content and slides the form in. The form's button
 * validates input, logs in again with the current password through Parse, and then saves or
 * deletes. collapse reverses the animation and resets the form, and onBackPressed uses the
 * expanded flag to choose between collapsing and leaving, relaunching MainActivity if the COLORS
 * preference changed since creation.
 */
package change.com.puddl;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the click listener for the six option cards registered in onCreate; onClick tells them
 * apart by view id.
 */
public class SettingsActivity extends ActionBarActivity implements View.OnClickListener {

    private Toolbar toolbar;

    //BOOLS
    private boolean expanded, origColors;

    //ONCLICK CARDVIEWS
    private CardView change_email_card, change_password_card, delete_account_card, twitter_card, about_card, site_card;

    //SWITCH
    private SwitchCompat colorSwitch;

    //EXPANDED CHANGE FXNS
    private CardView change_button_card, new_password_card, curr_password_card, new_email_card, repeat_password_card;
    /**
     * Form inputs read by the change button's handler that expandChange sets up; collapse empties
     * all four once its slide-out ends.
     */
    private EditText new_password_et, curr_password_et, new_email_et, repeat_password_et;
    private TextView change_button, pass_tv;

    //EXPANDING LINEAR LAYOUT
    private LinearLayout change_layout;

    //TEXTVIEWS
    private TextView about_tv, twitter_tv, delete_tv, email_tv, version_tv, color_tv, site_tv;

    //TOAST
    private Toast mToast;
    /**
     * Inflated once in onCreate and kept so toast can rewrite its toastText view; the same Toast
     * instance is reused, so each message only changes the text and shows it again.
     */
    private View toastView;

    //STRINGS
    private String app_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //STRINGS AND INITIALIZERS
        app_name = getResources().getString(R.string.app_name);

        //TOAST
        mToast = new Toast(this);
        // Anchors the toast 120 pixels above the bottom edge, with no horizontal offset.
        mToast.setGravity(Gravity.BOTTOM, 0, 120);
        mToast.setDuration(Toast.LENGTH_SHORT);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, since the view is handed straight to the Toast rather than
        // added to this activity's layout.
        toastView = li.inflate(R.layout.my_toast, null);
        toastView.setBackgroundResource(R.color.toastBack);
        mToast.setView(toastView);

        //TEXTVIEWS

        about_tv = (TextView) findViewById(R.id.aboutSettings);
        twitter_tv = (TextView) findViewById(R.id.twitterSettings);
        delete_tv = (TextView) findViewById(R.id.deleteAccount);
        email_tv = (TextView) findViewById(R.id.changeEmail);
        pass_tv = (TextView) findViewById(R.id.changePassword);
        version_tv = (TextView) findViewById(R.id.version);
        color_tv = (TextView) findViewById(R.id.colors);

        // Reads versionName of this app's own package so the label shows the app name followed by
        // " v " and that version.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;
        version_tv.setText(app_name + " v " + version);


        // Loaded once here and applied to each label and, further down, to the form inputs and the
        // site label; setTitle loads its own copy on each call.
        Typeface tf = Typeface. createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        version_tv.setTypeface(tf);
        about_tv.setTypeface(tf);
        delete_tv.setTypeface(tf);
        color_tv.setTypeface(tf);
        twitter_tv.setTypeface(tf);
        email_tv.setTypeface(tf);
        pass_tv.setTypeface(tf);


        about_tv.setText("About " + app_name);


        //MOST SET UP STUFF
        expanded = false;
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Only on API 19 and 20, KitKat up to but not including Lollipop: the status bar is made
        // translucent and a tint painted with colorPrimaryDark at full alpha is laid behind it,
        // with navigation bar tint enabled too. Other versions leave the window as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.colorPrimaryDark));
            tintManager.setStatusBarAlpha(1);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }

        // With the home button shown, its taps arrive in onOptionsItemSelected as
        // android.R.id.home and are routed to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Goes through the setTitle override below, which wraps the text in the Roboto span.
        setTitle("Settings");


        //CHANGE FXNS
        change_layout = (LinearLayout) findViewById(R.id.change_layout);

        // Its label is set per form type in expandChange; the clickable part is
        // change_button_card, whose listener is attached only after the form slides in.
        change_button = (TextView) findViewById(R.id.change_button); //expanded button

        new_password_card = (CardView) findViewById(R.id.newPasswordCard);
        curr_password_card = (CardView) findViewById(R.id.currPasswordCard);
        new_password_et = (EditText) findViewById(R.id.newPasswordET);
        curr_password_et= (EditText) findViewById(R.id.currPasswordET);
        repeat_password_card = (CardView) findViewById(R.id.repeatPasswordCard);
        repeat_password_et = (EditText) findViewById(R.id.repeatPasswordET);

        new_email_card = (CardView) findViewById(R.id.newEmailCard);
        new_email_et= (EditText) findViewById(R.id.newEmailET);

        //ONCLICK CARDVIEWS YEAH BOIII
        change_email_card = (CardView) findViewById(R.id.change_email_card);
        change_password_card = (CardView) findViewById(R.id.change_password_card);
        delete_account_card = (CardView) findViewById(R.id.delete_account_card);
        twitter_card = (CardView) findViewById(R.id.twitter_card);
        about_card = (CardView) findViewById(R.id.about_card);
        change_button_card = (CardView) findViewById(R.id.change_button_card);
        site_tv = (TextView) findViewById(R.id.siteSettings);
        site_card = (CardView) findViewById(R.id.site_card);

        // Only these six cards report to onClick; change_button_card gets its own listener from
        // expandChange.
        change_email_card.setOnClickListener(this);
        change_password_card.setOnClickListener(this);
        delete_account_card.setOnClickListener(this);
        twitter_card.setOnClickListener(this);
        site_card.setOnClickListener(this);
        about_card.setOnClickListener(this);

        //SET TYPEFACES

        new_email_et.setTypeface(tf);
        new_password_et.setTypeface(tf);
        repeat_password_et.setTypeface(tf);
        curr_password_et.setTypeface(tf);
        site_tv.setTypeface(tf);

        //SWITCH
        colorSwitch = (SwitchCompat) findViewById(R.id.colorSwitch);

        // Snapshot of COLORS taken at creation, default true; onBackPressed compares the stored
        // value against it to detect a change made on this screen.
        origColors = getSharedPreferences("com.android.organize", Context.MODE_PRIVATE).getBoolean("COLORS",true);

        // The checked state is set before the listener below is attached, so this initial
        // setChecked neither writes the preference nor broadcasts a widget update.
        colorSwitch.setChecked(getSharedPreferences("com.android.organize", Context.MODE_PRIVATE).getBoolean("COLORS",true));

        colorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so onBackPressed already sees the new value.
                SharedPreferences.Editor edit = getSharedPreferences("com.android.organize", Context.MODE_PRIVATE).edit();
                edit.putBoolean("COLORS", isChecked);
                edit.apply();

                //updating widget
                Intent intentB = new Intent(SettingsActivity.this, Widget.class);
                intentB.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), Widget.class));
                intentB.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intentB);
            }
        });

        // For a user linked through ParseAnonymousUtils the three account cards are hidden, so
        // onClick never reaches expandChange for them.
        if(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            change_email_card.setVisibility(View.GONE);
            change_password_card.setVisibility(View.GONE);
            delete_account_card.setVisibility(View.GONE);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The up arrow reuses onBackPressed, so it collapses an open form or leaves exactly as the
        // back key does; other items fall through to the superclass.
        boolean result;
        if (id == android.R.id.home) {
            this.onBackPressed();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    @Override
    public void onBackPressed() {
        // expanded is true from the start of expandChange until collapse's slide-out ends; while
        // it is true, back only collapses the form and the activity stays.
        if (!expanded) {
            // If the switch changed COLORS since onCreate, MainActivity is started with a new
            // intent in place of the default back action; in both branches this activity then
            // finishes.
            if (origColors != getSharedPreferences("com.android.organize", Context.MODE_PRIVATE).getBoolean("COLORS",true)) {
                startActivity(new Intent(SettingsActivity.this, MainActivity.class));
            }
            else
                super.onBackPressed();

            finish();
        }
        else {
            collapse();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The span covers the whole title, from index 0 to its length, so every character uses the
        // Roboto face.
        SpannableString s = new SpannableString(title);
        s.setSpan(new CustomTypefaceSpan(Typeface. createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.setTitle(s);
    }

    public boolean isConnected(){
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // disconnected; otherwise the active network's own connected state decides.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ((ni != null) && (ni.isConnected()));
    }


    @Override
    public void onClick(View v) {
        // The three account cards open the same form and differ only in the type string that
        // expandChange and its button handler switch on. The site and Twitter cards open their
        // address with ACTION_VIEW, and the about card shows a dialog that a touch outside
        // dismisses.
        switch (v.getId()) {
            case R.id.change_email_card:
                expandChange("email");
                break;
            case R.id.change_password_card:
                expandChange("password");
                break;
            case R.id.delete_account_card:
                expandChange("delete");
                break;
            case R.id.site_card:
                String urlb = "http://www.studyapp.example";
                Intent intentb = new Intent(Intent.ACTION_VIEW);
                intentb.setData(Uri.parse(urlb));
                startActivity(intentb);
                break;
            case R.id.twitter_card:
                String url = "https://twitter.com/exampleaccount";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                break;
            case R.id.about_card:

                SimpleDialogFragment.createBuilder(SettingsActivity.this, getSupportFragmentManager())
                        .setTitle("About " + getResources().getString(R.string.app_name))
                        .setMessage("This is a beta version of " + getResources().getString(R.string.app_name) + ", an app to help organize the busy lives of students! " + getResources().getString(R.string.app_name) + " was written by a high school junior from MA.")
                        .setPositiveButtonText("OK")
                        .setCancelableOnTouchOutside(true)
                        .show();
                break;
        }
    }

    /**
     * type is expected to be "email", "password" or "delete"; any other value shows only the
     * current-password field and an unlabeled button, whose handler then logs in again and writes
     * nothing.
     */
    public void expandChange (final String type) {
        // A slide-out still running is cancelled first: its end handler, which cancel runs, hides
        // the fields and clears expanded before this expand sets them.
        ViewPropertyAnimator.animate(change_layout).cancel();
        // Set before any animation starts, so a back press during the slide-in already collapses.
        expanded = true;
        // The current-password field is shown for every type because each action logs in with it
        // again first; the delete case shows it again and adds no field of its own.
        change_button_card.setVisibility(View.VISIBLE);
        curr_password_card.setVisibility(View.VISIBLE);
        switch (type) {
            case "email":
                change_button.setText("Change Email");
                new_email_card.setVisibility(View.VISIBLE);
                break;
            case "password":
                change_button.setText("Change Password");
                new_password_card.setVisibility(View.VISIBLE);
                repeat_password_card.setVisibility(View.VISIBLE);
                break;
            case "delete":
                change_button.setText("Delete Account");
                curr_password_card.setVisibility(View.VISIBLE);
        }



        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        final float density  = getResources().getDisplayMetrics().density;
        float screenHeight = outMetrics.heightPixels;

        // A fade-in still queued from collapse is cancelled first, then the main content fades to
        // transparent over 100 ms and is removed from layout when the fade ends.
        ViewPropertyAnimator.animate(findViewById(R.id.settings_content)).cancel();
        ViewPropertyAnimator.animate(findViewById(R.id.settings_content)).alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                //nothing
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                findViewById(R.id.settings_content).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                //nothing
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                //nothing
            }
        }).setDuration(100).start();

        // Places the form a full screen plus its own height down, out of view, so the slide always
        // starts off screen whatever position an earlier animation left it at.
        change_layout.setY(change_layout.getHeight() + screenHeight);


        //getting actionbar height
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        // Derives the form's target top from the theme's actionBarSize. Example at density 2.0,
        // densityDpi 320, with a 56 dp bar: getDimension gives 112 px, times density is 224, minus
        // 12 is 212, converted to dp is 106, and doubled is 212, the y in pixels the form slides
        // to.
        int abHeight = (int) (styledAttributes.getDimension(0, 0) * density)-12;
        abHeight = (int) SettingsActivity.convertPixelsToDp(abHeight, SettingsActivity.this);
        abHeight *= 2;
        // Returns the TypedArray to the theme once its one value has been read.
        styledAttributes.recycle();

        // Slides the form from below to that y over 300 ms, decelerating. Only when the slide ends
        // does change_button_card get its listener, which captures this call's type and replaces
        // any listener left from an earlier expand.
        ViewPropertyAnimator.animate(change_layout).setDuration(300).y(abHeight).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                //nothing
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                change_button_card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //error handling
                        if (!isConnected()) {
                            toast("Connect to the internet to edit user...");
                        }
                        else if (curr_password_et.getText().toString().trim().equals("")) {
                            toast("Enter your password...");
                        }
                        else {
                            switch(type) {
                                case "email":
                                    // The comparison, the validity check and the save all use
                                    // the trimmed text.
                                    if (new_email_et.getText().toString().trim().equals(ParseUser.getCurrentUser().getEmail())) {
                                        toast("This is already your email...");
                                        return;
                                    }
                                    else if (!emailIsValid(new_email_et.getText().toString().trim())) {
                                        toast("Enter a valid email...");
                                        return;
                                    }
                                    break;
                                case "password":
                                    // Blankness is judged on trimmed text, but the match check and
                                    // the saved password use the raw text, so "abc " and "abc"
                                    // count as different.
                                    if (new_password_et.getText().toString().trim().equals("")) {
                                        toast("Enter a new password...");
                                        return;
                                    }
                                    else if (repeat_password_et.getText().toString().trim().equals("")) {
                                        toast("Repeat new password...");
                                        return;
                                    }
                                    else if (!new_password_et.getText().toString().equals(repeat_password_et.getText().toString())) {
                                        toast("Enter matching passwords...");
                                        return;
                                    }
                                    break;
                                // Deletion needs no field beyond the current password, so it goes
                                // straight to the login.
                                case "delete":
                                    break;
                            }


                            // re-authenticate with the current password before applying the change
                            ParseUser.logInInBackground(ParseUser.getCurrentUser().getUsername(), curr_password_et.getText().toString(), new LogInCallback() {
                                @Override
                                public void done(ParseUser parseUser, ParseException e) {
                                    // A failed login with the stored username and the typed
                                    // current password, untrimmed, stops here with nothing
                                    // changed; on success, type decides what is written.
                                    if (e != null) {
                                        toast("Password is incorrect...");
                                    }
                                    else {
                                        switch (type) {
                                            case "email":
                                                // The email is saved trimmed. A save error is
                                                // reported as the address being in use, the old
                                                // address is put back, and the form stays open so it
                                                // can be corrected.
                                                ParseUser.getCurrentUser().setEmail(new_email_et.getText().toString().trim());
                                                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (e == null) {
                                                            toast("Email changed...");
                                                            // With the form open, onBackPressed only collapses
                                                            // it, so a successful save returns to the settings
                                                            // list rather than leaving the screen.
                                                            onBackPressed();
                                                        }
                                                        else {
                                                            ParseUser.getCurrentUser().revert("email");
                                                            toast("Email in use...");
                                                        }
                                                    }
                                                });
                                                break;
                                            case "password":
                                                ParseUser.getCurrentUser().setPassword(new_password_et.getText().toString());
                                                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (e == null) {
                                                            toast("Password changed...");
                                                            onBackPressed();
                                                        }
                                                        else {
                                                            // revert drops the unsaved new password from the
                                                            // current user object, as the email branch does, so
                                                            // it is not carried into a later save.
                                                            ParseUser.getCurrentUser().revert("password");
                                                            toast("Could not change password...");
                                                        }
                                                    }
                                                });
                                                break;
                                            case "delete":
                                                //delete user
                                                //query for tasks and delete them
                                                ParseQuery<ParseObject> query = new ParseQuery<>("Task");

                                                query.findInBackground(new FindCallback<ParseObject>() {
                                                    @Override
                                                    public void done(List<ParseObject> parseObjects, ParseException e) {
                                                        if (e != null) {
                                                            toast("Could not delete account...");
                                                            return;
                                                        }
                                                        // The task deletion and the user deletion both run
                                                        // in the background without waiting for them; logOut
                                                        // then clears the local session, and the screen
                                                        // moves to LoginActivity whatever their outcome.
                                                        ParseObject.deleteAllInBackground(parseObjects);
                                                        //deleting current user, finally
                                                        try {
                                                            // A NullPointerException here, such as from there
                                                            // being no current user, is swallowed so the move to
                                                            // the login screen still happens.
                                                            ParseUser.getCurrentUser().deleteInBackground();
                                                            ParseUser.logOut();
                                                        }
                                                        catch (NullPointerException error) {
                                                            //nothing
                                                        }
                                                        // finish removes this activity so it is not left
                                                        // beneath the login screen.
                                                        Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                //nothing
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                //nothing
            }
        }).start();
    }

    /**
     * Reverses expandChange: the form slides down to the screen height over 300 ms, and the main
     * content comes back 100 ms in, while the form is still moving.
     */
    public void collapse() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float screenHeight = outMetrics.heightPixels;

        // Cancelling a slide-in still running fires its end handler, which attaches the button's
        // listener before the slide-out begins.
        ViewPropertyAnimator.animate(change_layout).cancel();
        ViewPropertyAnimator.animate(change_layout).setDuration(300).y(screenHeight).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                //nothing
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A back press during the slide-out calls collapse again, whose cancel runs this
                // handler early; the slide then restarts from the form's current position.
                expanded = false;

                //set visibility of change fxns to gone again
                change_button_card.setVisibility(View.GONE);
                curr_password_card.setVisibility(View.GONE);
                new_password_card.setVisibility(View.GONE);
                repeat_password_card.setVisibility(View.GONE);
                new_email_card.setVisibility(View.GONE);

                //clear text
                curr_password_et.setText("");
                new_password_et.setText("");
                new_email_et.setText("");
                repeat_password_et.setText("");
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                //nothing
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                //nothing
            }
        }).start();

        // After 100 ms, a third of the way into the slide-out, the main content is made visible
        // again and faded to full opacity over 100 ms; any fade-out from expandChange still
        // running is cancelled first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.settings_content).setVisibility(View.VISIBLE);
                ViewPropertyAnimator.animate(findViewById(R.id.settings_content)).cancel();
                ViewPropertyAnimator.animate(findViewById(R.id.settings_content)).alpha(1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        //nothing
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        //nothing
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        //nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        //nothing
                    }
                }).setDuration(100).start();
            }
        },100);
    }

    public void toast(String message) {
        // Each call looks the text view up again in the shared toast layout and shows the one
        // Toast built in onCreate.
        TextView toastText = (TextView) toastView.findViewById(R.id.toastText);
        toastText.setText(message);
        mToast.show();
    }

    public boolean emailIsValid(String email) {
        Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi gives 10 × 3 = 30 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * Inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp; expandChange uses it on the
     * action bar height.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }
}
