/*
 * Lists upgrade codes, each row holding a code and a selected flag, and marks the codes whose file
 * already exists in local storage. A code of "0" is shown as "TEST" and skips that check. The
 * stored-file marker reads its text from Utils.Lang_prefs, with a string resource as the default.
 */
package com.quadefen.ximaindustryapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

import java.io.File;
import java.util.ArrayList;

public class UpgradeVersionCodeAdapter extends ArrayAdapter{

    private int resourceLayout;
    private Context mContext;
    private ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
    private String store_path = "";
    private String drive_number = "";

    public UpgradeVersionCodeAdapter(Context context, int resource, ArrayList<ArrayList<String>> aData, String path, String drive_number) {
        super(context, resource, aData);
        this.resourceLayout = resource;
        this.mContext = context;
        this.data = aData;
        this.store_path = path;
        this.drive_number = drive_number;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {

            LayoutInflater vi;
            vi = LayoutInflater.from(mContext);
            v = vi.inflate(resourceLayout, null);
        }

        // The "0" row hides the stored marker, so a recycled row never carries it over.
        if(data.get(position).get(0).equals("0")){
            TextView tv = v.findViewById(R.id.upgrade_listview_txt);
            tv.setText("TEST");
            v.findViewById(R.id.upgrade_listview_saved_txt).setVisibility(View.GONE);
        }else {
            TextView tv = v.findViewById(R.id.upgrade_listview_txt);
            tv.setText(data.get(position).get(0));

            // With store_path "/s/", drive_number "7" and code "12", the file checked is
            // "/s/7_12".
            if (new File(store_path + drive_number + "_" + data.get(position).get(0)).exists()) {
                tv = v.findViewById(R.id.upgrade_listview_saved_txt);
                tv.setVisibility(View.VISIBLE);

                tv.setTypeface(FontManager.getTypeface(mContext, Utils.fontManager.getChosenFont()));
                // The preference key "Upgrade_stored_txt" supplies the shown text; the string
                // resource is used when no preference value is present.
                tv.setText(Utils.Lang_prefs.getString("Upgrade_stored_txt", mContext.getResources().getString(R.string.FA_Upgrade_stored_txt)));
            } else {
                tv = v.findViewById(R.id.upgrade_listview_saved_txt);
                // Hidden explicitly so that a recycled view from a stored code does not keep its
                // marker.
                tv.setVisibility(View.GONE);
            }
        }

        // Both branches set a background, so a recycled row always matches its own selected flag;
        // only "true" gets the shaded border.
        if(data.get(position).get(1).equals("true")) {
            ConstraintLayout cl = v.findViewById(R.id.list_layout);
            cl.setBackgroundResource(R.drawable.radius_border_xima_shade);
        }else{
            ConstraintLayout cl = v.findViewById(R.id.list_layout);
            cl.setBackgroundResource(R.drawable.radius_border_white);
        }

        return v;
    }

}
