/*
 * Shows one week of the schedule as a list. The "POSITION" argument set by CollectionPagerAdapter
 * selects an entry of MainActivity.scheduleWeeks, and that week's day list itself backs a
 * ScheduleAdapter. The fragment therefore shows whatever days that ScheduleWeek holds when the
 * view is created.
 */
package se.caltazo.mahcoursecal.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public  class ScheduleListFragment extends Fragment {

    ListView mListView;
    ArrayAdapter<ScheduleDay> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The index comes only from the arguments, which the framework keeps across recreation, so
        // a restored page looks up the same index again.
        int position = getArguments().getInt("POSITION");
        View v = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        mListView = (ListView) v.findViewById(R.id.list_view);
        mAdapter = new ScheduleAdapter(getActivity(), R.layout.list_parent_item, getWeek(position));
        mListView.setAdapter(mAdapter);
        return v;
    }

    /**
     * The index must still be valid in MainActivity.scheduleWeeks, which is cleared and refilled
     * on each MainActivity parse.
     */
    private List<ScheduleDay> getWeek(int position) {
        synchronized (MainActivity.scheduleWeeks) {
            return MainActivity.scheduleWeeks.get(position).dayList;
        }
    }
}
