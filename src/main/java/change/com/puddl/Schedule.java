/*
 * Holds a timetable as a list of days, each holding a list of courses, and converts it to and from
 * one string. serialize writes the type, a time slot for each course of the first day, and then
 * each day's course titles. deserialize splits that string back and gives the i-th course of every
 * day the i-th time slot. numDays and numClasses are set separately from days, and copy relies on
 * them matching the lists.
 */
package change.com.puddl;

import java.util.ArrayList;

public class Schedule
{
    /**
     * Every day is expected to hold the same number of courses, because times are stored per slot
     * rather than per course.
     */
    ArrayList<Day> days = new ArrayList<>();
    int numDays;

    int numClasses;

    /**
     * "WEEK" makes getDayTitle give weekday names, and any other value gives letters.
     */
    private String type;

    public void setType(String type)
    {
        this.type = type;
    }

    public String serialize(Schedule s)
    {
        String ser = "";

        ArrayList<Day> input = s.days;

        // The type written is this instance's own, while the days come from s.
        ser+=type;

        //start and end times
        ser+="::~::";

        // Times come only from the first day, so s must hold at least one day. For example, type
        // WEEK with one day holding Math from 8:00 to 9:00 gives
        // "WEEK::~::T@8:00--9:00::~::D@C@Math".
        Day d = input.get(0);

        for(Course course : d.getClasses())
        {
            ser+="T@";
            ser+=(course.getStartTime() + "--" + course.getEndTime());
        }


        //classes
        ser+="::~::";

        for(Day day : input)
        {
            ser+="D@";
            for(Course course : day.getClasses())
            {
                ser+="C@";
                // Titles must not contain "C@", "D@" or "::~::", or deserialize will split them
                // apart.
                ser+=course.getTitle();
            }
        }

        return ser;
    }

    public Schedule deserialize(String input)
    {
        Schedule s = new Schedule();
        String[] parts = input.split("::~::");

        String type = parts[0];

        // Both arrays begin with an empty piece before the first marker, so slot i is times[i +
        // 1].
        String[] times = parts[1].split("T@");
        String[] days = parts[2].split("D@");

        for(String day : days)
        {
            // Empty pieces, which include days with no classes, are skipped and add no Day.
            if(!day.equals(""))
            {
                Day d = new Day();
                // The limit -1 keeps an empty last title.
                String[] classes = day.split("C@", -1);

                // The piece before the first "C@" is empty and skipped. Every later piece is a
                // title, an empty one included.
                for(int i = 1; i < classes.length; i++)
                {
                    Course c = new Course();
                    c.setTitle(classes[i]);
                    d.getClasses().add(c);
                }

                s.days.add(d);
            }
        }

        for(Day day : s.days)
        {
            for(int i = 0; i < day.getClasses().size(); i++)
            {
                Course c = day.getClasses().get(i);
                // A day needs no more courses than there are time slots, or this index runs past
                // the end of times.
                String time = times[i + 1];

                // The text before "--" is the start and the text after it is the end, so
                // "8:00--9:00" gives 8:00 and 9:00.
                c.setStartTime(time.substring(0, time.indexOf("--")));
                c.setEndTime(time.substring(time.indexOf("--") + 2));
            }
        }

        s.setType(type);
        // The class count is taken from the first day.
        s.setNumClasses(s.days.get(0).getClasses().size());
        s.setNumDays(s.days.size());

        return s;
    }

    public Schedule copy()
    {
        Schedule temp_sched = new Schedule();
        // Loops on numDays and numClasses rather than the list sizes, so those counts must not
        // exceed the lists. Each Day and Course is rebuilt, so the copy shares no Day or Course
        // object with this one.
        for(int day = 0; day < numDays; day++)
        {
            Day d = new Day();
            for(int course = 0; course < numClasses; course++)
            {
                Course c = new Course();
                Course b4 = days.get(day).getClasses().get(course);
                c.setTitle(b4.getTitle());
                c.setStartTime(b4.getStartTime());
                c.setEndTime(b4.getEndTime());
                d.getClasses().add(c);
            }

            temp_sched.days.add(d);
        }

        temp_sched.numDays = numDays;
        temp_sched.numClasses = numClasses;
        temp_sched.type = type;

        return temp_sched;
    }

    public String getDayTitle(int pos)
    {
        String s;

        // type must be set first, because a null type makes equals throw.
        if(type.equals("WEEK"))
        {
            switch(pos)
            {
                case 0:
                    s = "Monday";
                    break;

                case 1:
                    s = "Tuesday";
                    break;

                case 2:
                    s = "Wednesday";
                    break;

                case 3:
                    s = "Thursday";
                    break;

                case 4:
                    s = "Friday";
                    break;

                default:
                    s = "";
                    break;
            }
        }

        else
        {
            // Other types label days by letter starting from pos 0, so 0 gives "A" and 2 gives
            // "C".
            char c = (char) (pos + 'A');
            s = "" + c;
        }

        return s;
    }

    public void setNumClasses(int numClasses)
    {
        this.numClasses = numClasses;
    }

    public void setNumDays(int numDays)
    {
        this.numDays = numDays;
    }
}
