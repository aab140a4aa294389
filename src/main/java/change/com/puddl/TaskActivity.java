/*
 * Detail screen for one task, filled entirely from the launching intent's extras rather than from
 * the server. Three buttons start the web searches that a Suggestion built from the summary
 * returns, and the edit button passes the same extras on to EditTask. Up and Back share one path,
 * which reopens the task list when the CHANGED extra is set.
 */
package change.com.puddl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Shows one task from the extras OBJECT_ID, SUMMARY, NOTES, COURSE, DUEDATE, DUESTRING,
 * COMPLETED and CHANGED, with study searches for its summary and the way to EditTask.
 */
public class TaskActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.task_summary)).setText(intent.getStringExtra("SUMMARY"));
        ((TextView) findViewById(R.id.task_course)).setText(intent.getStringExtra("COURSE"));
        ((TextView) findViewById(R.id.task_due)).setText("Due " + intent.getStringExtra("DUESTRING"));
        ((TextView) findViewById(R.id.task_notes)).setText(intent.getStringExtra("NOTES"));

        // Built once from the summary and shared by the three buttons. Each click starts the
        // intent that the matching generate method returns.
        final Suggestion suggestion = new Suggestion(intent.getStringExtra("SUMMARY"));
        findViewById(R.id.quizlet_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(suggestion.generateQuizletAction());
            }
        });
        findViewById(R.id.sparknotes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(suggestion.generateSparkNotesAction());
            }
        });
        findViewById(R.id.google_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(suggestion.generateGoogleAction());
            }
        });
        // EditTask opens a new TaskActivity when it is done, so this one closes.
        findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent edit = new Intent(TaskActivity.this, EditTask.class);
                // Copies every extra of this screen's intent, so EditTask receives the same task
                // fields, OBJECT_ID included.
                edit.putExtras(getIntent());
                startActivity(edit);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routing Up through onBackPressed makes the CHANGED check apply to both Up and Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After an edit (CHANGED) the task list behind is stale, so it is opened again.
     */
    @Override
    public void onBackPressed() {
        // A missing CHANGED extra counts as false, so a task that was only viewed simply closes.
        if (getIntent().getBooleanExtra("CHANGED", false)) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes the activities above an existing MainActivity. A standard-mode
            // MainActivity is itself recreated, so its list loads afresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
