/*
 * Shows parameter rows that combine values read from the drive with names taken either from the
 * drive rows themselves or from server JSON. drive_data supplies the raw value at index 0 of each
 * row. Group, name and decimals type come from indices 5 to 7 when the first drive row has exactly
 * eight entries and server_data is empty, and otherwise from the JSON object at the same position.
 * The row count follows drive_data.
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

import org.json.JSONArray;
import org.json.JSONException;

public class ParamsListAdapter extends ArrayAdapter{

    private int resourceLayout;
    private Context mContext;
    private ArrayList<ArrayList<String>> drive_data = new ArrayList<ArrayList<String>>();
    private JSONArray server_data = new JSONArray();

    public ParamsListAdapter(Context context, int resource, ArrayList<ArrayList<String>> items, JSONArray js_items) {
        super(context, resource, items);
        this.resourceLayout = resource;
        this.mContext = context;
        this.drive_data = items;
        this.server_data = js_items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {

            LayoutInflater vi;
            vi = LayoutInflater.from(mContext);
            v = vi.inflate(resourceLayout, null);
        }
        try {
            // This is the text shown when the decimals type matches none of the four known types.
            String real_val = String.valueOf(0.0F);

            String group_name = "";
            String param_name = "";
            String decimals_type = "";

            // Only row 0 is checked, so a single source applies to every row; in the JSON branch
            // server_data needs an entry for each drive row.
            if(drive_data.get(0).size()==8 && server_data.length()<1){
                group_name = drive_data.get(position).get(5);
                param_name = drive_data.get(position).get(6);
                decimals_type = drive_data.get(position).get(7);
            }else {
                group_name = server_data.getJSONObject(position).get("GroupParam").toString();
                param_name = server_data.getJSONObject(position).get("ParamName").toString();
                decimals_type = server_data.getJSONObject(position).get("Decimals").toString();
            }

            // scale the raw value by its number of decimals
            if (decimals_type.equals("Type_0Des")){
                // For a raw "1234" the row shows "1234.0" under Type_0Des, "123.4" under
                // Type_1Des, "12.34" under Type_2Des and "1.234" under Type_3Des.
                real_val =  String.valueOf(Float.valueOf(drive_data.get(position).get(0)));
            }else if(decimals_type.equals("Type_1Des")){
                real_val =  String.valueOf(Float.valueOf(drive_data.get(position).get(0))/10);
            }else if(decimals_type.equals("Type_2Des")){
                real_val =  String.valueOf(Float.valueOf(drive_data.get(position).get(0))/100);
            }else if(decimals_type.equals("Type_3Des")){
                real_val =  String.valueOf(Float.valueOf(drive_data.get(position).get(0))/1000);
            }

            TextView view_txt = v.findViewById(R.id.alarmlog_listview_name);
            view_txt.setText(group_name);

            view_txt = v.findViewById(R.id.alarmlog_listview_val);
            view_txt.setText(param_name);

            view_txt = v.findViewById(R.id.param_value);
            view_txt.setText(real_val);

        } catch (JSONException e) {
            // A missing JSON key throws before any text is set, so a recycled row keeps whatever
            // it showed before.
            e.printStackTrace();
        }

        return v;
    }

}
