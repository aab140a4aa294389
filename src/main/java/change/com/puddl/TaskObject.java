package change.com.puddl;

import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps a Task for the lists. The adapter id, the section header and the "no tasks" flag live
 * only here; everything else is read from and written to the wrapped object.
 */
public class TaskObject {

    public ParseObject task;
    private long id;
    private String header;
    private boolean noTasks;

    public TaskObject(ParseObject task) {
        this.task = task;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTaskID() {
        return task.getString("ID");
    }

    public void setTaskID(String taskID) {
        task.put("ID", taskID);
    }

    /**
     * Gives the task a new ID and keeps the one it had in "oldID", so that notification entries
     * stored under the old ID can follow it.
     */
    public void replaceID(String taskID) {
        task.put("oldID", getTaskID());
        setTaskID(taskID);
    }

    public boolean IDisChanged() {
        String oldID = task.getString("oldID");
        return oldID != null && !oldID.equals(getTaskID());
    }

    public String getSummary() {
        return task.getString("Summary");
    }

    public void setSummary(String summary) {
        task.put("Summary", summary);
    }

    public String getNotes() {
        return task.getString("Notes");
    }

    public String getCourse() {
        return task.getString("Course");
    }

    public void setCourse(String course) {
        task.put("Course", course);
    }

    public Date getDueDate() {
        return task.getDate("DueDate");
    }

    public void setDueDate(Date dueDate) {
        task.put("DueDate", dueDate);
    }

    /**
     * For example "Mon, Mar 9 at 2:05 PM".
     */
    public String getDueString() {
        return new SimpleDateFormat("EEE, MMM d 'at' h:mm a").format(getDueDate());
    }

    public boolean isCompleted() {
        return task.getBoolean("Completed");
    }

    public void setCompleted(boolean completed) {
        task.put("Completed", completed);
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public boolean isNoTasks() {
        return noTasks;
    }

    public void setNoTasks(boolean noTasks) {
        this.noTasks = noTasks;
    }
}
