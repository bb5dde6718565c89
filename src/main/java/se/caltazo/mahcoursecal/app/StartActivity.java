/*
 * First screen of the app: it chooses whether to search programs or courses and, once a choice
 * comes back, opens MainActivity with a schedule feed URL. When a "kronoxurl" preference is
 * already stored, it starts MainActivity and finishes. The two selection buttons open
 * SearchKronoxActivity with "typ" set to "program" or "kurs". That activity restarts this one with
 * "typ", "programId" and "programName" extras, which mark the matching button and show the
 * floating button. The floating button joins the feed URL, a "k." or "p." prefix and the id.
 */
package se.caltazo.mahcoursecal.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;

public class StartActivity extends Activity {

    private String mResourcePrefix;
    private String mRadioValue;
    private String mReturnedFromBundle = null;
    /**
     * The query string ends with the resurser= parameter, so a prefix and an id can be appended
     * directly.
     */
    private static final String SCHEDULE_FEED_URL = "http://schema.mah.se/setup/jsp/SchemaICAL.ics?startDatum=idag&intervallTyp=m&intervallAntal=6&moment=&sokMedAND=true&forklaringar=true&resurser=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only presence matters here; null means no schedule has been chosen yet.
        String mSchedulePreferenceAlreadySet = preferences.getString("kronoxurl", null);
        if (mSchedulePreferenceAlreadySet != null) {
            Intent intent = new Intent(getApplication(), MainActivity.class);
            startActivity(intent);
            // finish() does not end this method, so the layout and listeners below are still set
            // up for this instance.
            finish();
        }

        setContentView(R.layout.activity_start);
        FloatingActionButton mFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        Button mProgramButton = (Button) findViewById(R.id.activity_start_program);
        Button mKursButton = (Button) findViewById(R.id.activity_start_kurs);
        TextView titleText = (TextView) findViewById(R.id.name);
        TextView subtitleText = (TextView) findViewById(R.id.id);
        final Bundle extras = getIntent().getExtras();

        // A plain launch has no extras, which leaves both selection buttons unselected and the
        // floating button as the layout defines it.
        if (extras != null) {
            if (extras.getString("typ") != null) {
                if (mSchedulePreferenceAlreadySet == null) {
                    // The button is shown only here, and mResourcePrefix and mReturnedFromBundle are
                    // set only here, so it never appears without both.
                    mFloatingActionButton.setVisibility(View.VISIBLE);
                    mReturnedFromBundle = extras.getString("programId");
                    String returnedTitle = extras.getString("programName");
                    // Any typ containing "kurs" counts as a course; anything else, including
                    // "program", counts as a program.
                    if (extras.getString("typ").contains("kurs")) {
                        mResourcePrefix = "k.";
                        mKursButton.setSelected(true);
                        mKursButton.setTextColor(getResources().getColor(R.color.almost_white));

                        subtitleText.setText(mReturnedFromBundle);
                        titleText.setText(returnedTitle);
                    } else {
                        mResourcePrefix = "p.";
                        mProgramButton.setSelected(true);
                        mProgramButton.setTextColor(getResources().getColor(R.color.almost_white));
                        subtitleText.setText(mReturnedFromBundle);
                        titleText.setText(returnedTitle);
                    }
                }
            }
        }

        mProgramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkConnected()) {
                    Intent intent = new Intent(getApplication(), SearchKronoxActivity.class);
                    // mRadioValue is only passed on as the "typ" extra, and SearchKronoxActivity
                    // sends it back unchanged when a row is picked.
                    mRadioValue = "program";
                    intent.putExtra("typ", mRadioValue);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.connection_problem, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mKursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkConnected()) {
                    Intent intent = new Intent(getApplication(), SearchKronoxActivity.class);
                    mRadioValue = "kurs";
                    intent.putExtra("typ", mRadioValue);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.connection_problem, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkConnected()) {
                    Intent mainIntent = new Intent(getApplication(), MainActivity.class);
                    // Prefix "k." and id "X1" append "k.X1" to the feed URL's resurser parameter.
                    mainIntent.putExtra("url", SCHEDULE_FEED_URL + mResourcePrefix + mReturnedFromBundle);
                    // These flags clear the back stack, so Back from MainActivity does not return
                    // to this screen or to the search.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.connection_problem, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns true whenever an active network is reported, whatever its state.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return true;
    }
}
