/*
 * Lets the user search schedule programs or courses by typing and hands the chosen one back to
 * StartActivity. Each text change of three or more characters asks KronoxClient for matches of the
 * kind given in the "typ" extra. A reply turns each JSON entry's label and value into a Program in
 * mPrograms, which the adapter shows. Tapping a row starts StartActivity with the trimmed code,
 * the cleaned name and the same "typ". The helpers strip HTML, then split the label on commas and
 * the stored id on spaces.
 */
package se.caltazo.mahcoursecal.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchKronoxActivity extends Activity {
    private KronoxClient mKronoxClient;
    private SearchKronoxAdapter mAdapter;
    /**
     * The adapter is built over this same list, so clearing the adapter empties it.
     */
    private ArrayList<Program> mPrograms;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchkronox);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        final SearchView mSearchView = (SearchView) findViewById(R.id.activity_searchkronox_searchview);
        mKronoxClient = new KronoxClient();
        mPrograms = new ArrayList<>();
        mListView = (ListView) findViewById(R.id.activity_searchkronox_listview);
        mAdapter = new SearchKronoxAdapter(this, R.layout.adapter_searchkronox_listitem, mPrograms);
        // Read once here because the search and click handlers both need its "typ" entry, so the
        // activity must be started with extras.
        final Bundle extras = getIntent().getExtras();

        mSearchView.setFocusable(true);
        mSearchView.requestFocus();
        mSearchView.setIconified(false);
        mSearchView.requestFocusFromTouch();
        mAdapter.clear();
        if (mSearchView == null) {
            mAdapter.clear();
        }

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Searching happens on text change, not on submit
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Fewer than three characters sends no request and leaves the list as it is; "ab"
                // searches nothing, while "abc" does.
                if (newText.length() >= 3) {
                    mKronoxClient.getPrograms(new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(JSONArray jsonArray) {
                            // A reply to text that has changed since is dropped, so a late answer
                            // to an older query can't replace the hits of the newer one.
                            if (!newText.equals(mSearchView.getQuery().toString())) {
                                return;
                            }
                            // Because the adapter is built over mPrograms, this empties that list
                            // too, so each reply replaces the hits instead of adding to them.
                            mAdapter.clear();
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject current = (JSONObject) jsonArray.get(i);
                                    // Value "X1" with label "a, Name, b, c" gives the name "Name"
                                    // and the subtitle "X1 - b, c".
                                    mPrograms.add(new Program(
                                            cleanProgramName(current.getString("label")),
                                            current.getString("value") + " - " + getAdditionalInfo(current.getString("label"))));
                                    mListView.setAdapter(mAdapter);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, extras.getString("typ"), newText);
                }
                return true;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Program program = (Program) parent.getItemAtPosition(position);
                Intent intent = new Intent(getApplication(), StartActivity.class);
                // The stored id holds "value - info", so only its first space-separated word is
                // passed on as the code.
                intent.putExtra("programId", getOnlyProgramCode(program.getProgramId()));
                intent.putExtra("programName", cleanProgramName(program.getProgramName()));
                intent.putExtra("typ", extras.getString("typ"));
                startActivity(intent);
            }
        });
    }

    /**
     * Returns the second comma field when there are at least four fields; otherwise it returns the
     * whole stripped text.
     */
    private static String cleanProgramName(String s) {
        String withoutHTML = Html.fromHtml(s).toString();
        String[] info = withoutHTML.split(",");
        if (info.length > 3)
            return info[1].trim();

        return withoutHTML;
    }

    /**
     * Joins the third and fourth comma fields when there are at least four fields; otherwise it
     * returns the whole stripped text.
     */
    private static String getAdditionalInfo(String s) {
        String withoutHTML = Html.fromHtml(s).toString();
        String[] info = withoutHTML.split(",");
        if (info.length > 3)
            return info[2].trim() + ", " + info[3].trim();

        return withoutHTML;
    }

    /**
     * "X1 - b, c" gives "X1"; text without a space comes back whole.
     */
    private static String getOnlyProgramCode(String s) {
        String withoutHTML = Html.fromHtml(s).toString();
        String[] info = withoutHTML.split(" ");
        if (info.length > 1)
            return info[0].trim();

        return withoutHTML;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
