/*
 * Shows each ScheduleDay as one list row: a header with weekday and date, then one child view per
 * event. Course and teacher ids are shown as names. Each space-separated id is looked up first in
 * the default SharedPreferences, which serve as a cache. On a miss it is fetched through
 * KronoxClient, whose callback cuts the name out of the reply, adds it to the text view and stores
 * it. Rows are recycled through a ViewHolder, while child views are rebuilt on every getView call.
 */
package se.caltazo.mahcoursecal.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScheduleAdapter extends ArrayAdapter<ScheduleDay> {

    private final List<ScheduleDay> mDayList;
    private final Activity mContext;
    /**
     * Field initializers run after super(...), so getContext() is already set when the preferences
     * are fetched.
     */
    private final KronoxClient mKronoxClient = new KronoxClient();
    private final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    private final SharedPreferences.Editor mEditor = mSharedPreferences.edit();

    public ScheduleAdapter(Activity context, int resource, List<ScheduleDay> objects) {
        super(context, resource, objects);
        this.mDayList = objects;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A new row is inflated once and its three header views are kept in its tag; a recycled
        // row reuses them.
        if (row == null) {
            row = mContext.getLayoutInflater().inflate(R.layout.list_parent_item, null);
            holder = new ViewHolder();
            holder.day = (TextView) row.findViewById(R.id.day);
            holder.date = (TextView) row.findViewById(R.id.date);
            holder.parentLayout = (LinearLayout) row.findViewById(R.id.sublist);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // A recycled row still holds the previous day's events, so the sublist is emptied before
        // the children are added.
        holder.parentLayout.removeAllViews();
        holder.day.setText(mDayList.get(position).day);
        holder.date.setText(mDayList.get(position).date);

        for (ScheduleItem s : mDayList.get(position).eventList) {
            View child = mContext.getLayoutInflater().inflate(R.layout.list_child_item, null);
            TextView course = (TextView) child.findViewById(R.id.course);
            getRealCourseName(s.courseId, course);
            TextView teacher = (TextView) child.findViewById(R.id.teacher);
            getRealTeacherName(s.teacherId, teacher);
            TextView startTime = (TextView) child.findViewById(R.id.start_time);
            startTime.setText(s.startTime);
            TextView endTime = (TextView) child.findViewById(R.id.end_time);
            endTime.setText(s.endTime);
            TextView activity = (TextView) child.findViewById(R.id.activity);
            activity.setText(s.activity);
            TextView location = (TextView) child.findViewById(R.id.location);
            // ScheduleItem leaves location null when the event has no LOCATION, and that shows the
            // ingen_sal string.
            if (s.location != null) {
                location.setText(s.location);
            } else {
            location.setText(R.string.ingen_sal);
            }
            holder.parentLayout.addView(child);
        }
        return row;
    }

    /**
     * id may hold several ids separated by spaces, and "none" in the first one means no teacher,
     * the value ScheduleItem sets when the summary lacks a signature. Cached names are added at
     * once in id order, fetched ones whenever their replies arrive, and each time the view is set
     * to the whole joined list. For example, "ab cd" with ab cached shows "Name1", then "Name1,
     * Name2" once cd is fetched. Fetched names are stored under the reply's "value" field.
     */
    void getRealTeacherName(String id, final TextView tv) {
        String[] idArray = id.split(" ");
        final ArrayList<String> teachers = new ArrayList<>();
        if (idArray[0].contains("none")) {
            tv.setText(R.string.no_teacher);
        } else {
            for (int i = 0; i < idArray.length; i++) {
                if (mSharedPreferences.getString(idArray[i], null) != null) {
                    teachers.add(mSharedPreferences.getString(idArray[i], null));
                    String teachersNames = TextUtils.join(", ", teachers);
                    tv.setText(teachersNames);
                } else {
                    mKronoxClient.getTeacherRealName(new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(JSONArray response) {
                            try {
                                // Only the first entry of the reply array is used.
                                JSONObject item = (JSONObject) response.get(0);
                                String label = item.getString("label");
                                String key = item.getString("value");
                                String gt = ">";
                                // The name starts three characters after ">, " and ends at
                                // "</font>". For a label "abc>, Anna Berg</font>", startIndex is 3
                                // and the name is substring(6, 15), "Anna Berg".
                                int startIndex = label.indexOf(gt + ", ");
                                int endIndex = label.indexOf("</font>");
                                // A label without ">, " is ignored and leaves the view unchanged.
                                if (startIndex != -1) {
                                    teachers.add(label.substring(gt.length() + startIndex + 2, endIndex));
                                    String teachersNames = TextUtils.join(", ", teachers);
                                    tv.setText(teachersNames);
                                    mEditor.putString(key, label.substring(gt.length() + startIndex + 2, endIndex));
                                    mEditor.commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, idArray[i]);
                }
            }
        }
    }

    /**
     * Uses the same cache-then-fetch scheme as getRealTeacherName, but with course requests and a
     * literal text for "none".
     */
    private void getRealCourseName(String id, final TextView tv) {
        String[] idArray = id.split(" ");
        final ArrayList<String> courses = new ArrayList<>();
        if (idArray[0].contains("none")) {
            tv.setText("Inget kursnamn");
        } else {
            for (int i = 0; i < idArray.length; i++) {
                if (mSharedPreferences.getString(idArray[i], null) != null) {
                    courses.add(mSharedPreferences.getString(idArray[i], null));
                    String coursesNames = TextUtils.join(", ", courses);
                    tv.setText(coursesNames);
                } else {
                    mKronoxClient.getCourseRealName(new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(JSONArray response) {
                            try {
                                JSONObject item = (JSONObject) response.get(0);
                                String label = item.getString("label");
                                String key = item.getString("value");
                                String gt = ">";
                                int startIndex = label.indexOf(gt + ", ");
                                int endIndex = label.indexOf("</font>");
                                if (startIndex != -1) {
                                    courses.add(label.substring(gt.length() + startIndex + 2, endIndex));
                                    String coursesNames = TextUtils.join(", ", courses);
                                    tv.setText(coursesNames);
                                    mEditor.putString(key, label.substring(gt.length() + startIndex + 2, endIndex));
                                    mEditor.commit();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, idArray[i]);
                }
            }
        }
    }

    /**
     * Holds the header views of a row, stored in the row's tag.
     */
    private static class ViewHolder {
        TextView day;
        TextView date;
        LinearLayout parentLayout;
    }
}
