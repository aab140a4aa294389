/*
 * Holds a course's title and its start and end times as plain strings, set and read through
 * accessors; nothing here parses or checks the time text.
 */
package change.com.puddl;

public class Course {
    private String title;
    private String start_time;
    private String end_time;

    public Course() {
    }

    public Course(String title, String color) {
        this.title = title;
    }

    public String getStartTime() {
        return start_time;
    }

    public String getEndTime() {
        return end_time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String t) {
        title = t;
    }

    public void setEndTime(String end) {
        this.end_time = end;
    }

    public void setStartTime(String start) {
        this.start_time = start;
    }
}
