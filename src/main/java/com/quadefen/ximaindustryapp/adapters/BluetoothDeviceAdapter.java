/*
 * Shows Bluetooth device names as list rows. Each row shows the string at its position in the list
 * given to the constructor, using the layout resource also given there. In every row the status
 * text gets the chosen font and is then hidden.
 */
package com.quadefen.ximaindustryapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

import java.util.ArrayList;

public class BluetoothDeviceAdapter extends ArrayAdapter {

    private int resourceLayout;
    private Context mContext;
    final ArrayList<String> bluetoothDevices;
    TextView devices_status_txt;

    public BluetoothDeviceAdapter(Context context, int resource, ArrayList<String> aItems) {
        super(context, resource, aItems);
        bluetoothDevices = aItems;
        this.mContext = context;
        this.resourceLayout = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row is reused as it is; only a new row is inflated, with no parent, so the
        // parent's layout params are not applied.
        if (v == null) {

            LayoutInflater vi;
            vi = LayoutInflater.from(mContext);
            v = vi.inflate(resourceLayout, null);
        }

        // This field is overwritten on every bind, so it only holds the status view of the row
        // bound last.
        devices_status_txt = v.findViewById(R.id.listview_bluetooth_devices_status_txt);
        devices_status_txt.setTypeface(FontManager.getTypeface(mContext, Utils.fontManager.getChosenFont()));
        devices_status_txt.setVisibility(View.GONE);
        TextView devices_name_txt = v.findViewById(R.id.listview_bluetooth_devices_name_txt);
        devices_name_txt.setText(bluetoothDevices.get(position));

        return v;
    }

}
