/*
 * Groups the events that share one date string. Weekday and week number are copied from the first
 * event, so the list must not be empty; a list built from a multimap key is never empty.
 */
package se.caltazo.mahcoursecal.app;

import java.util.ArrayList;
import java.util.List;

class ScheduleDay {

    public List<ScheduleItem> eventList = new ArrayList<>();

    public String date;
    public String day;
    public String weekNumber;

    public ScheduleDay(String date, List<ScheduleItem> list) {
        this.date = date;
        this.eventList = list;
    setWeekNumber();
        setDay();
    }

    private String setWeekNumber() {
        return this.weekNumber = eventList.get(0).weekNumber;
    }

    private String setDay() {
        return this.day = eventList.get(0).weekDay;
    }
}
