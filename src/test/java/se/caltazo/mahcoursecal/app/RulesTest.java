/*
 * Checks the rules the user flows depend on: how an event's summary, location and times are read,
 * how days and weeks are grouped, how search labels are cleaned, the program prefix in the feed
 * URL, and the fixed texts for "none" values. item() builds one ScheduleItem from an ical4j VEvent
 * with fixed times. clean() calls private static methods of SearchKronoxActivity through
 * reflection. The grouping test writes a calendar into the app's "schema" file and then reads
 * MainActivity's static scheduleWeeks once showSchedule from UserFlowsTest returns.
 */
package se.caltazo.mahcoursecal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.caltazo.mahcoursecal.app.UserFlowsTest.preferences;
import static se.caltazo.mahcoursecal.app.UserFlowsTest.text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the user flows rest on: reading an event, grouping days and weeks, cleaning search
 * labels, the feed URL and the fixed texts for "none".
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Every item runs from 23:30 to 01:15 UTC, which is 00:30 to 02:15 on the next day in
     * Stockholm winter time (UTC+1); roomsAndTimesAreShownInStockholm relies on that shift.
     */
    private static ScheduleItem item(String summary, String location) throws Exception {
        VEvent event = new VEvent(new DateTime("20270117T233000Z"), new DateTime("20270118T011500Z"), summary);
        // The location is optional so that the null case can be tested; a VEvent without a
        // Location property gives a null item.location.
        if (location != null) {
            event.getProperties().add(new Location(location));
        }
        return new ScheduleItem(event);
    }

    private static void assertRead(String summary, String course, String teacher, String activity) throws Exception {
        // The room is fixed to "R" because only the fields taken from the summary are checked.
        ScheduleItem item = item(summary, "R");
        assertEquals(course, item.courseId);
        assertEquals(teacher, item.teacherId);
        assertEquals(activity, item.activity);
    }

    @Test
    public void summaryGivesCourseTeacherAndActivity() throws Exception {
        // The course and teacher lists keep their inner spaces, and the Moment text keeps the
        // space before "Aktivitetstyp". A Sign field followed directly by Aktivitetstyp, or no
        // Sign field at all, gives the teacher "none"; a missing Moment gives an empty activity.
        assertRead("Kurs.grp: DA357A DA358A Sign: ab1234 cd5678 Moment: Lab 1 Aktivitetstyp: Laboration",
                "DA357A DA358A", "ab1234 cd5678", "Lab 1 ");
        assertRead("Kurs.grp: DA357A Sign: ab1234 Aktivitetstyp: Laboration", "DA357A", "none", "");
        assertRead("Kurs.grp: DA357A Moment: Lab 1 Aktivitetstyp: Laboration", "DA357A", "none", "Lab 1 ");
        assertRead("Kurs.grp: DA357A Aktivitetstyp: Tentamen", "DA357A", "none", "");
    }

    @Test
    public void roomsAndTimesAreShownInStockholm() throws Exception {
        // Rooms separated by a space are shown one per line.
        ScheduleItem item = item("Kurs.grp: X Aktivitetstyp: Y", "NI:A0406 NI:A0408");
        assertEquals("NI:A0406\nNI:A0408", item.location);
        assertEquals("00:30", item.startTime);
        assertEquals("02:15", item.endTime);
        // The weekday, date and week number all come from the Stockholm date, which is the day
        // after the UTC date.
        assertEquals("Monday", item.weekDay);
        assertEquals("18 Jan 2027", item.date);
        assertEquals("4", item.weekNumber);
        assertNull(item("Kurs.grp: X Aktivitetstyp: Y", null).location);
    }

    @Test
    public void daysAndWeeksFollowTheOrderOfTheFeed() throws Exception {
        // Builds a minimal iCalendar feed with CRLF line endings. The events are out of order: the
        // first and third fall on the same day in week 5, the second is in week 4 and the fourth
        // is later in week 5.
        StringBuilder feed = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//SV\r\n");
        for (String start : new String[] {"20270126T081500Z", "20270118T081500Z", "20270126T120000Z", "20270129T080000Z"}) {
            // The start stamp doubles as UID, so each event is distinct; DTEND equals DTSTART, so
            // the events have zero length.
            feed.append("BEGIN:VEVENT\r\nUID:").append(start).append("\r\nDTSTART:").append(start)
                    .append("\r\nDTEND:").append(start).append("\r\nSUMMARY:Kurs.grp: X Aktivitetstyp: Y\r\nEND:VEVENT\r\n");
        }
        feed.append("END:VCALENDAR\r\n");
        // Mode 0 is MODE_PRIVATE and overwrites the file. "schema" is the file name MainActivity
        // saves its copy under, as scheduleShowsWeeksDaysEventsAndNames checks.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("schema", 0)) {
            out.write(feed.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Unreachable, so MainActivity parses the saved copy.
        preferences().edit().putString("kronoxurl", "http://schema.mah.se:1/x.ics").commit();
        // The Intent carries no url extra, so the weeks must come from the kronoxurl preference or
        // the saved file.
        UserFlowsTest.showSchedule(new Intent());

        // Weeks follow the order in which they first appear in the feed, so week 5 comes before
        // week 4. The two events on the same day merge into a single ScheduleDay.
        assertEquals(2, MainActivity.scheduleWeeks.size());
        assertEquals("5", MainActivity.scheduleWeeks.get(0).weekNumber);
        assertEquals("4", MainActivity.scheduleWeeks.get(1).weekNumber);
        ScheduleDay tuesday = MainActivity.scheduleWeeks.get(0).dayList.get(0);
        assertEquals("26 Jan 2027", tuesday.date);
        assertEquals(2, tuesday.eventList.size());
        assertEquals("29 Jan 2027", MainActivity.scheduleWeeks.get(0).dayList.get(1).date);
    }

    /**
     * The methods are private and static, so they are made accessible and invoked with a null
     * receiver.
     */
    private static String clean(String method, String label) throws Exception {
        Method m = SearchKronoxActivity.class.getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        return (String) m.invoke(null, label);
    }

    @Test
    public void searchLabelsAreCleaned() throws Exception {
        // For a label wrapped in font tags, cleanProgramName takes the text after the first comma
        // inside the tags, and getAdditionalInfo takes the next two fields after the tags and
        // drops the rest. A label without font tags comes back with its tags stripped and nothing
        // else changed. getOnlyProgramCode keeps the text before " - ", or the whole string when
        // there is none.
        String label = "<font><b>DA357A</b>, Mobila applikationer</font>, Kurs, 7.5 hp, extra";
        assertEquals("Mobila applikationer", clean("cleanProgramName", label));
        assertEquals("Kurs, 7.5 hp", clean("getAdditionalInfo", label));
        assertEquals("DA357A, Mobila, Kurs", clean("cleanProgramName", "<b>DA357A</b>, Mobila, Kurs"));
        assertEquals("DA357A, Mobila, Kurs", clean("getAdditionalInfo", "<b>DA357A</b>, Mobila, Kurs"));
        assertEquals("DA357A", clean("getOnlyProgramCode", "DA357A - Kurs, 7.5 hp"));
        assertEquals("DA357A", clean("getOnlyProgramCode", "DA357A"));
    }

    @Test
    public void feedUrlOfAProgramEndsWithP() {
        // These are the extras SearchKronoxActivity sends back to StartActivity when a hit is
        // picked.
        Intent picked = new Intent().putExtra("typ", "program").putExtra("programId", "TGSYA")
                .putExtra("programName", "Systemutvecklare");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, picked).setup().get();
        assertTrue(start.findViewById(R.id.activity_start_program).isSelected());
        start.findViewById(R.id.fab).performClick();
        Intent main = UserFlowsTest.nextStarted(start, MainActivity.class);
        // A program resource gets the prefix "p."; the course flows expect "k.".
        assertTrue(main.getStringExtra("url").endsWith("&resurser=p.TGSYA"));
    }

    @Test
    public void noneIdsShowFixedTexts() throws Exception {
        // A bare Activity is enough as the Context the adapter inflates its rows with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScheduleDay day = new ScheduleDay("18 Jan 2027",
                Collections.singletonList(item("Kurs.grp: none Aktivitetstyp: Möte", null)));
        // A null convertView makes the adapter inflate a new row, and the row's sublist holds one
        // child view per event.
        ScheduleAdapter adapter = new ScheduleAdapter(activity, R.layout.list_parent_item, Collections.singletonList(day));
        View event = ((ViewGroup) adapter.getView(0, null, null).findViewById(R.id.sublist)).getChildAt(0);
        // The course id "none" is shown as a fixed text. The teacher "none" (the summary has no
        // Sign or Moment) and the null location use string resources.
        assertEquals("Inget kursnamn", text(event, R.id.course));
        assertEquals(activity.getString(R.string.no_teacher), text(event, R.id.teacher));
        assertEquals(activity.getString(R.string.ingen_sal), text(event, R.id.location));
    }
}
