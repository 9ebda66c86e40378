/*
 * Shows one label and value pair per row. Each inner list supplies its label at index 0 and its
 * value at index 1, so each one needs at least two entries. The row count comes from the outer
 * list passed to the superclass.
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

public class DriveInfoAdapter extends ArrayAdapter{

    private int resourceLayout;
    private Context mContext;
    private ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
    public DriveInfoAdapter(Context context, int resource, ArrayList<ArrayList<String>> aData) {
        super(context, resource, aData);
        this.resourceLayout = resource;
        this.mContext = context;
        this.data = aData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(mContext);
            v = vi.inflate(resourceLayout, null);
        }

        TextView tv = v.findViewById(R.id.monitoring_parameter_selection_txt);
        tv.setText(data.get(position).get(0));
        // The same variable is reused for the value view; both texts are set on every bind, so a
        // recycled row never keeps an earlier pair.
        tv= v.findViewById(R.id.drive_info_val_txt);
        tv.setText(data.get(position).get(1));

        return v;
    }

}
