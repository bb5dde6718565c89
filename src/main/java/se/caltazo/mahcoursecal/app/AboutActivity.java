package se.caltazo.mahcoursecal.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened from MainActivity's about menu item. Shows the about text and nothing else.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
