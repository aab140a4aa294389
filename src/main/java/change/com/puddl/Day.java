/*
 * Holds a list of courses; the getter returns that same list, so callers change it directly.
 */
package change.com.puddl;

import java.util.ArrayList;

public class Day {
    private ArrayList<Course> classes;

    public Day(){
        classes = new ArrayList<Course>();
    }

    public ArrayList<Course> getClasses() {
        return classes;
    }
}
