/*
 * Downloads an iCalendar feed from a stored URL into a private file, parses it with ical4j and
 * groups its events into days and then weeks, which the pager shows one week per page. onCreate
 * picks the URL and starts a BackgroundTask, which downloads and then parses off the main thread.
 * Its onPostExecute then shows either the pager or a not-found screen. The static lists are shared
 * with CollectionPagerAdapter and ScheduleListFragment, which read scheduleWeeks directly.
 * Removing the saved URL sends the user back to StartActivity, which is expected to supply a new
 * one.
 */
package se.caltazo.mahcoursecal.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.common.collect.LinkedListMultimap;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

public class MainActivity extends FragmentActivity {

    /**
     * Set in onCreate before the task starts and read by downloadCalendar.
     */
    private static String KRONOX_URL = "";

    private static final String TAG_FRAGMENT = "about_fragment";

    /**
     * scheduleItems holds every VEvent in feed order, scheduleDays groups them by date, and
     * scheduleWeeks groups the days by week number. scheduleWeeks is public so the pager and its
     * pages can read it.
     */
    private static final ArrayList<ScheduleItem> scheduleItems = new ArrayList<>();
    private static final ArrayList<ScheduleDay> scheduleDays = new ArrayList<>();
    public static ArrayList<ScheduleWeek> scheduleWeeks = new ArrayList<>();

    private SharedPreferences.Editor mEditor;

    /**
     * The localized week word, read by CollectionPagerAdapter for page titles; it is set in
     * onCreate before any adapter exists.
     */
    public static String week;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        week = getResources().getString(R.string.week);
        Bundle bundle = getIntent().getExtras();
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mSharedPreferences.edit();


            // A saved URL wins over the intent extra. The "url" extra is read and stored only when
            // the key is missing, as on first launch or after the clear action or the go-back
            // button removed it.
            if (mSharedPreferences.getString("kronoxurl", null) == null) {
                KRONOX_URL = bundle.getString("url");
                mEditor.putString("kronoxurl", KRONOX_URL);
                mEditor.apply();
            } else {
                KRONOX_URL = mSharedPreferences.getString("kronoxurl", null);
            }

        // Opening a URL on the main thread is refused by Android, so the download and the parse
        // run in the task.
        new BackgroundTask().execute();
        }


    /**
     * Streams the feed into the app-private file "schema", replacing the previous copy.
     */
    private void downloadCalendar() throws IOException {
        URL url = new URL(KRONOX_URL);
        InputStream in = url.openStream();
        DataInputStream dataInputStream = new DataInputStream(in);

        FileOutputStream fsOut = getApplicationContext().openFileOutput("schema", MODE_PRIVATE);

        int bytesRead;
        byte[] buffer = new byte[4096];

        try {
            // The loop stops at end of stream, where read returns -1, and copies each chunk as it
            // arrives.
            while ((bytesRead = dataInputStream.read(buffer)) > 0) {
                fsOut.write(buffer, 0, bytesRead);
            }
        } finally {
            fsOut.close();
            dataInputStream.close();
        }
    }

    private void parseCalendar() throws IOException, ParserException {
        // The lists are static and outlive the activity, so each parse empties them before it
        // fills them. Otherwise a second launch, or a task left from before a rotation, would
        // append duplicate items, days and weeks. Tasks run one at a time.
        scheduleItems.clear();
        scheduleDays.clear();
        FileInputStream fin = getApplicationContext().openFileInput("schema");
        CalendarBuilder builder = new CalendarBuilder();
        // If build throws ParserException, scheduleItems stays as just cleared, so onPostExecute
        // shows the not-found screen.
        Calendar calendar = builder.build(fin);
        fin.close();
            // Only VEvent components become items; other components in the feed are skipped.
            for (Object o : calendar.getComponents()) {
                Component component = (Component) o;
                if (component instanceof VEvent) {
                    scheduleItems.add(new ScheduleItem((VEvent) component));
                }
            }

        // LinkedListMultimap keeps keys in first-insertion order, so days appear in the order of
        // their first event, and each day keeps its events in feed order. For example, events
        // dated A, B, A give day A with two events, then day B.
        LinkedListMultimap<String, ScheduleItem> daysListMultimap = LinkedListMultimap.create();

        for (int i = 0; i < scheduleItems.size(); i++) {
            String date = scheduleItems.get(i).date;
            daysListMultimap.put(date, scheduleItems.get(i));
        }

        for (String key : daysListMultimap.keySet()) {
            scheduleDays.add(new ScheduleDay(key, daysListMultimap.get(key)));
        }

        // The same grouping one level up, with days keyed by their week-number string.
        LinkedListMultimap<String, ScheduleDay> weeksListMultiMap = LinkedListMultimap.create();

        for (int i = 0; i < scheduleDays.size(); i++) {
            String week = scheduleDays.get(i).weekNumber;
            weeksListMultiMap.put(week, scheduleDays.get(i));
        }

        // Pages read scheduleWeeks on the main thread, also pages restored by a rotation while
        // this runs, so it is refilled under its own lock.
        synchronized (scheduleWeeks) {
            scheduleWeeks.clear();
            for (String key : weeksListMultiMap.keySet()) {
                scheduleWeeks.add(new ScheduleWeek(key, weeksListMultiMap.get(key)));
            }
        }
    }

    /**
     * The download and the parse run in sequence, and a failed download is only logged. The parse
     * then reads whatever "schema" file is already stored, and if there is none, openFileInput's
     * IOException is logged too.
     */
    private class BackgroundTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                downloadCalendar();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                parseCalendar();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // An empty scheduleItems means the parse failed or the feed had no events; either way
            // the not-found layout replaces the whole content view.
            if (scheduleItems.isEmpty()) {
                setContentView(R.layout.schedule_not_found);

                Button gobackButton = (Button) findViewById(R.id.goback);
                gobackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing the key makes the next MainActivity read the intent extra
                        // again. commit writes before StartActivity opens, and finish drops this
                        // screen from the back stack.
                        mEditor.remove("kronoxurl");
                        mEditor.commit();
                        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            } else {
                // The tab strip is made visible only once there are weeks to title.
                PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
                pagerTabStrip.setVisibility(PagerTabStrip.VISIBLE);
                pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.red_paint));
                pagerTabStrip.setDrawFullUnderline(true);
                ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
                // The adapter is set only after the parse, so getCount reads a filled
                // scheduleWeeks.
                viewPager.setAdapter(buildAdapter());
            }
        }
    }

    private PagerAdapter buildAdapter() {
        return new CollectionPagerAdapter(getSupportFragmentManager());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.about:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return true;
            // Does the same as the go-back button, but without finish, so this activity stays
            // under StartActivity.
            case R.id.action_clear:
                mEditor.remove("kronoxurl");
                mEditor.commit();
                Intent mIntent = new Intent(this, StartActivity.class);
                startActivity(mIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
