/*
 * Shows a name and a value per row in the alarm-log row views, reading index 0 and index 1 of the
 * inner list at each position. Every inner list must therefore hold at least two strings. The row
 * count follows the outer list passed to the superclass.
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

public class NewParameterListAdapter extends ArrayAdapter{

    private int resourceLayout;
    private Context mContext;
    private ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
    public NewParameterListAdapter(Context context, int resource, ArrayList<ArrayList<String>> items) {
        super(context, resource, items);
        this.resourceLayout = resource;
        this.mContext = context;
        this.data = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {

            LayoutInflater vi;
            vi = LayoutInflater.from(mContext);
            v = vi.inflate(resourceLayout, null);
        }

        TextView view_txt = v.findViewById(R.id.alarmlog_listview_name);
        String data_txt = data.get(position).get(0);
        view_txt.setText(data_txt);

        // The second text is set each time as well, so a recycled row shows only the current
        // item's pair.
        view_txt = v.findViewById(R.id.alarmlog_listview_val);
        data_txt = data.get(position).get(1);
        view_txt.setText(data_txt);

        return v;
    }

}
