/*
 * Turns one iCalendar VEvent into display strings. Times, weekday, date and week number are
 * formatted in the Europe/Stockholm zone. Course id, teacher id and activity are cut out of the
 * SUMMARY text between fixed labels. The constructor fills each field once through private
 * setters. MainActivity groups days by the date string and weeks by the week number.
 */
package se.caltazo.mahcoursecal.app;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.fortuna.ical4j.model.component.VEvent;

class ScheduleItem {

    /**
     * The formatters are per instance and get their zone in the constructor; weekday and month
     * names follow the device locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private SimpleDateFormat weekDayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    /**
     * No locale is passed, so the week numbering follows the default locale's rules for first day
     * of week and minimal days.
     */
    private SimpleDateFormat weekFormat = new SimpleDateFormat("w");

public String startTime;
    public String endTime;
    public String date;
    public String weekDay;
    public String location;
    public String courseId;
    public String teacherId;
    public String weekNumber;
    public String activity;

    public ScheduleItem(VEvent v) {
        // The zones must be set before the setters below format anything.
        timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
        weekDayFormat.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
        weekFormat.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
        setStartTime(v);
        setEndTime(v);
        setWeekDay(v);
        setDate(v);
        setLocation(v);
        setCourseId(v);
        setTeacherId(v);
        setActivity(v);
        setWeekNumber(v);
    }

    private String setStartTime(VEvent v) {
        return this.startTime = timeFormat.format(v.getStartDate().getDate());
    }

    private String setEndTime(VEvent v) {
        return this.endTime = timeFormat.format(v.getEndDate().getDate());
    }

    private String setWeekDay(VEvent v) {
        String s = weekDayFormat.format(v.getStartDate().getDate());
        // Only the first letter is upper-cased, so "måndag" becomes "Måndag".
        return this.weekDay = s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    private String setDate(VEvent v) {
        // Two events on the same local day give equal strings and so share one ScheduleDay.
        return this.date = dateFormat.format(v.getStartDate().getDate());
    }

    private String setLocation(VEvent v) {
        // An event without LOCATION keeps location null, which the adapter shows as no room.
        if (v.getLocation() == null) {
            return null;
        }
        // Spaces become line breaks, so a value "A B" shows on two lines.
        String s = v.getLocation().getValue().replace(" ", "\n");
        if (s != null) {
            this.location = s;
        } else {
            this.location = "no location available";
        }
        return s;
    }

    /**
     * The course id is the text after "Kurs.grp: " and before the first of " Sign:", " Moment:" or
     * " Aktivitetstyp:" found, tried in that order. For example, "Kurs.grp: X1 Y2 Sign: ab Moment:
     * ..." gives "X1 Y2", which the adapter later splits on spaces.
     */
    private String setCourseId(VEvent v) {
        String s;
String summary = v.getSummary().getValue();
        String start = "Kurs.grp: ";
        int startIndex = summary.indexOf(start);
        int endIndex = summary.indexOf(" Sign:");
        if (endIndex != -1) {
            s = summary.substring(start.length() + startIndex, endIndex);
            this.courseId = s;
        } else if (summary.contains(" Moment:")) {
            endIndex = summary.indexOf(" Moment:");
            s = summary.substring(start.length() + startIndex, endIndex);
            this.courseId = s;
        } else {
            endIndex = summary.indexOf(" Aktivitetstyp:");
            s = summary.substring(start.length() + startIndex, endIndex);
            this.courseId = s;
        }
        return s;
    }

    private String setTeacherId(VEvent v) {
        String s;
        String summary = v.getSummary().getValue();
        String start = " Sign: ";
        // Both labels must be present. The id is then the text between " Sign: " and " Moment: ",
        // such as "ab cd" for two signatures. Otherwise it is "none", which the adapter shows as
        // no teacher.
        if (summary.contains("Sign:") && summary.contains("Moment:")) {
            int startIndex = summary.indexOf(start);
            int endIndex = summary.indexOf(" Moment: ");
            if (startIndex != -1) {
                s = summary.substring(start.length() + startIndex, endIndex);
                this.teacherId = s;
            } else {
                s = "none";
                this.teacherId = s;
            }
        } else {
            s = "none";
            this.teacherId = s;
        }
        return s;
    }

    /**
     * The activity runs from after "Moment: " up to "Aktivitetstyp:", so "Moment: Lab
     * Aktivitetstyp:" gives "Lab " with a trailing space. Without "Moment: " it is empty.
     */
    private String setActivity(VEvent v) {
        String s;
        String summary = v.getSummary().getValue();
        String start = "Moment: ";
        int startIndex = summary.indexOf(start);
        int endIndex = summary.indexOf("Aktivitetstyp:");
        if (startIndex != -1) {
            s = summary.substring(start.length() + startIndex, endIndex);
        } else {
            s = "";
        }
        return this.activity = s;
    }

    private String setWeekNumber(VEvent v) {
        return this.weekNumber = weekFormat.format(v.getStartDate().getDate());
    }
}
