/*
 * Drives each feature the way a user reaches it, under Robolectric. The StartActivity buttons open
 * SearchKronoxActivity, a search answer fills its list, a picked hit returns to StartActivity, and
 * the floating button there opens MainActivity with the feed URL. MainActivity then downloads,
 * saves and pages the schedule. The helpers searchFromStart, search, openSchedule and showSchedule
 * chain these steps; each hands on the Intent the previous screen started, which is read from the
 * Robolectric shadow. Background work is awaited with waitFor. State shared between screens lives
 * in the default SharedPreferences, which hold the remembered URL "kronoxurl" and looked-up names
 * keyed by id.
 */
package se.caltazo.mahcoursecal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Each thing the app offers, started as a user starts it, against the stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class UserFlowsTest {

    /** Polls a bounded number of times, letting the main looper deliver async results. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static SharedPreferences preferences() {
        // These are the preferences in which the app keeps "kronoxurl" and the cached names;
        // Robolectric starts each test with them empty.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void noNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network info, the app treats the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    static Intent nextStarted(Activity activity, Class<?> expected) {
        // Each call consumes the queued start, so successive calls see successive starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The Program or Course button, as the launcher shows it. */
    private static Intent searchFromStart(int button) {
        // Preferences start empty, so StartActivity shows its buttons instead of forwarding to
        // MainActivity as in launcherGoesStraightToTheRememberedSchedule.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(button).performClick();
        return nextStarted(start, SearchKronoxActivity.class);
    }

    /** Types into the search view and waits for the rows of the answer. */
    private static ListView search(SearchKronoxActivity activity, String query, int rows) throws Exception {
        final ListView list = activity.findViewById(R.id.activity_searchkronox_listview);
        ((SearchView) activity.findViewById(R.id.activity_searchkronox_searchview)).setQuery(query, false);
        // This passes as soon as the count matches, so a follow-up query must expect a different
        // row count than the current list, or the old answer would satisfy it.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows));
        return list;
    }

    private static String row(ListView list, int position) {
        // Fresh views are taken from the adapter because the list is never laid out and has no
        // child rows.
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.adapter_searchkronox_listitem_title) + " | "
                + text(row, R.id.adapter_searchkronox_listitem_subtitle);
    }

    /** Picks the first hit of query, then taps the floating button on StartActivity. */
    static Intent openSchedule(int button, String query, int rows) throws Exception {
        Intent searchIntent = searchFromStart(button);
        SearchKronoxActivity search =
                Robolectric.buildActivity(SearchKronoxActivity.class, searchIntent).setup().get();
        ListView list = search(search, query, rows);
        // Taps the first hit with its row view and position 0, as the list would on a touch.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent picked = nextStarted(search, StartActivity.class);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, picked).setup().get();
        start.findViewById(R.id.fab).performClick();
        return nextStarted(start, MainActivity.class);
    }

    /** MainActivity, once its pager got its weeks or the not-found screen came up. */
    static MainActivity showSchedule(Intent intent) throws Exception {
        // Ready means one of two outcomes: the goback view exists only on the not-found screen,
        // and the pager gets its adapter once the weeks arrive.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> main.findViewById(R.id.goback) != null
                || ((ViewPager) main.findViewById(R.id.pager)).getAdapter() != null));
        return main;
    }

    @Test
    public void buttonsOpenSearchWithTheirTyp() {
        // Each button passes its own "typ" extra, "program" or "kurs", to the search.
        assertEquals("program", searchFromStart(R.id.activity_start_program).getStringExtra("typ"));
        assertEquals("kurs", searchFromStart(R.id.activity_start_kurs).getStringExtra("typ"));
    }

    @Test
    public void withoutNetworkToastAndNothingStarts() {
        noNetwork();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // All three taps happen offline, so each should show a toast and start nothing.
        start.findViewById(R.id.activity_start_program).performClick();
        start.findViewById(R.id.activity_start_kurs).performClick();
        Intent picked = new Intent().putExtra("typ", "kurs").putExtra("programId", "DA357A")
                .putExtra("programName", "Mobila applikationer");
        StartActivity selected = Robolectric.buildActivity(StartActivity.class, picked).setup().get();
        selected.findViewById(R.id.fab).performClick();
        assertNull(shadowOf(start).getNextStartedActivity());
        assertNull(shadowOf(selected).getNextStartedActivity());
        assertEquals(start.getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
        // Three toasts for three taps shows that each tap warned once.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void searchListsTheServersHitsAndANewAnswerReplacesThem() throws Exception {
        SearchKronoxActivity search = Robolectric.buildActivity(SearchKronoxActivity.class,
                searchFromStart(R.id.activity_start_kurs)).setup().get();
        ListView list = search(search, "da35", 2);
        assertEquals("Mobila applikationer | DA357A - Kurs, 7.5 hp", row(list, 0));
        assertEquals("Databasteknik | DA358A - Kurs, 7.5 hp", row(list, 1));
        // The count changes from 2 to 1, so the wait sees the new answer, and the same ListView
        // now shows only it.
        search(search, "diskret", 1);
        assertEquals("Diskret matematik | MA161A - Kurs, 15 hp", row(list, 0));
    }

    @Test
    public void fewerThanThreeCharactersSendNoRequest() throws Exception {
        SearchKronoxActivity search = Robolectric.buildActivity(SearchKronoxActivity.class,
                searchFromStart(R.id.activity_start_program)).setup().get();
        // The one-row answer to "system" gives a known list before the short query is typed.
        final ListView list = search(search, "system", 1);
        // "te" would match two programs, had it been sent.
        ((SearchView) search.findViewById(R.id.activity_searchkronox_searchview)).setQuery("te", false);
        // A false result means the list kept one row for the whole polling window, so no answer to
        // "te" arrived.
        assertFalse(waitFor(() -> list.getAdapter().getCount() != 1));
        assertEquals("Systemutvecklare | TGSYA - Program, Teknik och samhälle", row(list, 0));
    }

    @Test
    public void pickingAHitShowsItOnStartActivity() throws Exception {
        SearchKronoxActivity search = Robolectric.buildActivity(SearchKronoxActivity.class,
                searchFromStart(R.id.activity_start_kurs)).setup().get();
        ListView list = search(search, "databas", 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent picked = nextStarted(search, StartActivity.class);
        assertEquals("DA358A", picked.getStringExtra("programId"));
        assertEquals("kurs", picked.getStringExtra("typ"));

        // Started with the picked Intent, StartActivity shows the name and id, marks the kurs
        // button as selected and shows its floating button.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, picked).setup().get();
        assertEquals("Databasteknik", text(start.getWindow().getDecorView(), R.id.name));
        assertEquals("DA358A", text(start.getWindow().getDecorView(), R.id.id));
        assertTrue(start.findViewById(R.id.activity_start_kurs).isSelected());
        assertFalse(start.findViewById(R.id.activity_start_program).isSelected());
        assertEquals(View.VISIBLE, start.findViewById(R.id.fab).getVisibility());

        // The home item is handled, and the declared parent of the search screen is StartActivity.
        assertTrue(shadowOf(search).clickMenuItem(android.R.id.home));
        assertEquals(StartActivity.class.getName(),
                NavUtils.getParentActivityIntent(search).getComponent().getClassName());
    }

    @Test
    public void floatingButtonOpensTheFeedOfTheCourse() throws Exception {
        Intent main = openSchedule(R.id.activity_start_kurs, "mobila", 1);
        assertTrue(main.getStringExtra("url").endsWith("SchemaICAL.ics?startDatum=idag&intervallTyp=m"
                + "&intervallAntal=6&moment=&sokMedAND=true&forklaringar=true&resurser=k.DA357A"));
        // CLEAR_TASK drops the start and search screens from the back stack.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void scheduleShowsWeeksDaysEventsAndNames() throws Exception {
        MainActivity main = showSchedule(openSchedule(R.id.activity_start_program, "datavet", 1));
        // A non-empty "schema" file shows the download was saved; the saved-copy tests depend on
        // this file.
        assertTrue(new File(main.getFilesDir(), "schema").length() > 0);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager_tab_strip).getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Vecka 4", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Vecka 5", pager.getAdapter().getPageTitle(1).toString());

        // instantiateItem creates the week's fragment, so its day list can be read without
        // swiping.
        Fragment week4 = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        ListView days = week4.getView().findViewById(R.id.list_view);
        assertEquals(2, days.getAdapter().getCount());
        View monday = days.getAdapter().getView(0, null, days);
        assertEquals("Monday", text(monday, R.id.day));
        assertEquals("18 Jan 2027", text(monday, R.id.date));
        final ViewGroup events = monday.findViewById(R.id.sublist);
        assertEquals(2, events.getChildCount());
        View lab = events.getChildAt(1);
        assertEquals("10:15", text(lab, R.id.start_time));
        assertEquals("12:00", text(lab, R.id.end_time));
        assertEquals("Laboration 1 ", text(lab, R.id.activity));
        assertEquals("NI:A0406\nNI:A0408", text(lab, R.id.location));
        // Names of teachers and courses arrive asynchronously after the row is built, and several
        // teachers are joined with ", ". Their order is not fixed, which is why they are compared
        // as a set.
        assertTrue(waitFor(() -> text(lab, R.id.teacher).contains(", ") && !text(lab, R.id.course).isEmpty()));
        assertEquals("Mobila applikationer", text(lab, R.id.course));
        assertEquals(new HashSet<>(Arrays.asList("Anna Berg", "Carl Dahl")),
                new HashSet<>(Arrays.asList(text(lab, R.id.teacher).split(", "))));
        // A name that has been looked up is cached in preferences under the teacher's id.
        assertEquals("Anna Berg", preferences().getString("ab1234", null));

        View wednesday = days.getAdapter().getView(1, null, days);
        View noRoom = ((ViewGroup) wednesday.findViewById(R.id.sublist)).getChildAt(0);
        assertEquals(main.getString(R.string.ingen_sal), text(noRoom, R.id.location));

        // A cached name is shown at once and no answer replaces it.
        preferences().edit().putString("MA161A", "Kursnamn ur cachen").commit();
        View cached = ((ViewGroup) days.getAdapter().getView(1, null, days)
                .findViewById(R.id.sublist)).getChildAt(0);
        assertEquals("Kursnamn ur cachen", text(cached, R.id.course));
        assertFalse(waitFor(() -> !text(cached, R.id.course).equals("Kursnamn ur cachen")));
    }

    @Test
    public void rotationDuringAndAfterLoadingKeepsOneCopyOfTheWeeks() throws Exception {
        Intent intent = openSchedule(R.id.activity_start_program, "datavet", 1);
        // Holds the serial task queue, so the first task is still loading when the activity is recreated.
        CountDownLatch hold = new CountDownLatch(1);
        // This blocking task sits first on the serial executor, so MainActivity's load waits
        // behind it until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The recreation happens while the load is still queued; the new activity must get the
        // same weeks.
        controller.recreate();
        hold.countDown();
        // Then recreated after loading, its restored pages read the weeks at once.
        for (int rotation = 0; rotation < 2; rotation++) {
            final ViewPager pager = controller.get().findViewById(R.id.pager);
            assertTrue(waitFor(() -> pager.getAdapter() != null));
            // Exactly two pages, after each recreation, shows the weeks were not added a second
            // time.
            assertEquals(2, pager.getAdapter().getCount());
            controller.recreate();
        }
    }

    @Test
    public void launcherGoesStraightToTheRememberedSchedule() throws Exception {
        showSchedule(openSchedule(R.id.activity_start_kurs, "DA357A", 1));
        // Showing the schedule stored its URL as the remembered one.
        String url = preferences().getString("kronoxurl", null);
        assertTrue(url.endsWith("resurser=k.DA357A"));

        StartActivity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        // With a remembered URL, the launcher finishes at once and starts MainActivity.
        assertTrue(launcher.isFinishing());
        Intent main = nextStarted(launcher, MainActivity.class);
        // The server is down for the remembered URL: the saved copy is shown.
        preferences().edit().putString("kronoxurl", "http://schema.mah.se:1/setup/jsp/SchemaICAL.ics").commit();
        ViewPager pager = showSchedule(main).findViewById(R.id.pager);
        assertEquals("Vecka 4", pager.getAdapter().getPageTitle(0).toString());
    }

    @Test
    public void feedWithoutEventsShowsNotFoundAndGoBackForgetsTheUrl() throws Exception {
        // The "medie" feed has no events, so MainActivity shows the not-found screen.
        MainActivity main = showSchedule(openSchedule(R.id.activity_start_program, "medie", 1));
        assertTrue(preferences().getString("kronoxurl", null).endsWith("resurser=p.KSMEA"));
        // goback forgets the URL, starts StartActivity and finishes MainActivity.
        main.findViewById(R.id.goback).performClick();
        assertNull(preferences().getString("kronoxurl", null));
        nextStarted(main, StartActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void unreachableFeedWithoutSavedCopyShowsNotFound() throws Exception {
        // The URL on port 1 cannot be fetched and this test has no saved file, so the not-found
        // screen is expected.
        Intent intent = new Intent().putExtra("url", "http://schema.mah.se:1/setup/jsp/SchemaICAL.ics");
        assertTrue(showSchedule(intent).findViewById(R.id.goback) != null);
    }

    @Test
    public void menuClearsTheScheduleAndOpensAbout() throws Exception {
        MainActivity main = showSchedule(openSchedule(R.id.activity_start_kurs, "diskret", 1));
        // The about item starts AboutActivity, whose only content view shows the about text.
        assertTrue(shadowOf(main).clickMenuItem(R.id.about));
        Intent about = nextStarted(main, AboutActivity.class);
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        ViewGroup content = aboutActivity.findViewById(android.R.id.content);
        assertEquals(main.getString(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());

        // The clear item forgets the remembered URL and returns to StartActivity.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_clear));
        assertNull(preferences().getString("kronoxurl", null));
        nextStarted(main, StartActivity.class);
    }
}
