/*
 * Shows one string per row, taken from the list at the row's position and placed in the alarm-log
 * name view. The row count is the size of the list passed to the superclass. Views are recycled
 * when offered and inflated only when none is given.
 */
package com.quadefen.ximaindustryapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadefen.ximaindustryapp.R;

import java.util.ArrayList;

public class OfflineParamListAdapter extends ArrayAdapter{

    private int resourceLayout;
    private Context mContext;
    private ArrayList<String> drive_data = new ArrayList<String>();

    public OfflineParamListAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
        this.resourceLayout = resource;
        this.mContext = context;
        this.drive_data = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {

            LayoutInflater vi;
            vi = LayoutInflater.from(mContext);
            v = vi.inflate(resourceLayout, null);
        }

        String data_txt = drive_data.get(position);
        TextView view_txt = v.findViewById(R.id.alarmlog_listview_name);
        view_txt.setText(data_txt);

        return v;
    }

}
