/*
 * Shows each Program as a row, with its name as the title and its id string as the subtitle, and
 * reuses a recycled row when the list offers one.
 */
package se.caltazo.mahcoursecal.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class SearchKronoxAdapter extends ArrayAdapter<Program> {

    private int mLayoutId;
    /**
     * Same list the superclass holds, so additions made by the activity and clears made through
     * the adapter are what getView reads.
     */
    private ArrayList<Program> mProgram;

    public SearchKronoxAdapter(Context context, int resourceId, ArrayList<Program> objects) {
        super(context, resourceId, objects);
        mLayoutId = resourceId;
        mProgram = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row is inflated only when there is no recycled view to reuse.
            row = inflater.inflate(mLayoutId, null);
        }
        Program program = mProgram.get(position);
        if (program != null) {
            TextView programNameView = (TextView) row.findViewById(R.id.adapter_searchkronox_listitem_title);
            TextView programIdView = (TextView) row.findViewById(R.id.adapter_searchkronox_listitem_subtitle);
            programNameView.setText(program.getProgramName());
            programIdView.setText(program.getProgramId());
        }
        return row;
    }
}
