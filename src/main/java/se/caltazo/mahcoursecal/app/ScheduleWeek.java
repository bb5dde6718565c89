/*
 * Holds the days of one week number in the order MainActivity grouped them; the constructor
 * replaces the initial list.
 */
package se.caltazo.mahcoursecal.app;

import java.util.ArrayList;
import java.util.List;

class ScheduleWeek {

    public List<ScheduleDay> dayList = new ArrayList<>();
    public String weekNumber;

    public ScheduleWeek(String weekNumber, List<ScheduleDay> list) {
        this.weekNumber = weekNumber;
        this.dayList = list;
    }
}
