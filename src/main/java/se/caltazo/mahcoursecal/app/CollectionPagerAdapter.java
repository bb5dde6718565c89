/*
 * Builds one pager page per entry in MainActivity.scheduleWeeks, so that list must be filled
 * before the adapter is set. Each page is a new ScheduleListFragment that gets only its index,
 * through the "POSITION" argument, and looks up its own week from it.
 */
package se.caltazo.mahcoursecal.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

class CollectionPagerAdapter extends FragmentStatePagerAdapter {
    public CollectionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ScheduleListFragment();
        Bundle args = new Bundle();
        args.putInt("POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return MainActivity.scheduleWeeks.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Joins MainActivity.week and the week number with nothing between them, so any space must
        // come from the string resource.
        return MainActivity.week + MainActivity.scheduleWeeks.get(position).weekNumber;
    }
}
