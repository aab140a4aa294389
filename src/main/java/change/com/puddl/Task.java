package change.com.puddl;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

/**
 * A homework task stored in the Parse class "Task". TaskObject reads the same fields.
 */
@ParseClassName("Task")
public class Task extends ParseObject {

    public String getCourse() {
        return getString("Course");
    }

    public void setCourse(String course) {
        put("Course", course);
    }

    public void setSummary(String summary) {
        put("Summary", summary);
    }

    public void setDueDate(Date dueDate) {
        put("DueDate", dueDate);
    }

    public void setCompleted(boolean completed) {
        put("Completed", completed);
    }
}
