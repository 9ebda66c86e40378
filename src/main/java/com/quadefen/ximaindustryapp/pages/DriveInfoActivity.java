/*
 * Shows a drive's information as rows of a key and its values, built from two JSON strings passed
 * in the launching intent. Keys of the data object become row labels. The datatype array is
 * consulted only for values that look like group references, and each match is replaced by a name
 * taken from Utils.driver_parametersList at the same index. The rows go to a DriveInfoAdapter once
 * parsing ends.
 */
package com.quadefen.ximaindustryapp.pages;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.adapters.DriveInfoAdapter;
import com.quadefen.ximaindustryapp.utilities.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveInfoActivity extends AppCompatActivity {

    private ArrayList<ArrayList<String>> driveinfo;
    private ListView drive_info_listview;
    private ImageView home_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_info);

        Window window = getWindow();
        // Coloring the status bar needs the translucent flag cleared and system bar backgrounds
        // drawn; setStatusBarColor exists only from Lollipop on.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(this.getResources().getColor(R.color.main_page_background));
        }

        drive_info_listview = findViewById(R.id.drive_info_listview);
        home_img = findViewById(R.id.home_img);

        TextView connection_txt = findViewById(R.id.connection_txt);
        connection_txt.setText(Utils.Lang_prefs.getString("connected_status_string", getResources().getString(R.string.FA_connected_status_string)));
        home_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the superclass back handling directly.
                DriveInfoActivity.super.onBackPressed();
            }
        });

        ImageView xima_icon = findViewById(R.id.imageview_xima_icon);
        xima_icon.setImageResource(R.drawable.xima_icon);

        Intent intent = getIntent();
        // Both extras must be present: with no extras, or a missing key, toString is called on
        // null.
        String jsonData = intent.getExtras().get("data").toString();
        String datajson = intent.getExtras().get("datatype").toString();


        driveinfo = new ArrayList<>();
        try {
            JSONObject jObject = new JSONObject(jsonData);
            Iterator<?> keys = jObject.keys();

            while( keys.hasNext() ) {
                ArrayList<String> tempInfo = new ArrayList<>();

                String key = (String)keys.next();
                tempInfo.add(key);

                try {
                    String value = jObject.get(key).toString();

                    // A value counts as a group reference when it contains a hyphen and either SE
                    // or Hi: SE-01 and Hi-2 are looked up, while SE01 is shown as it is.
                    if(
                            (value.contains("SE") && value.contains("-")) ||
                            (value.contains("Hi") && value.contains("-"))
                    )
                    {
                        JSONArray datajsonarray = new JSONArray(datajson);

                        // Every array entry whose GroupParam equals the value adds one name, so a
                        // row can get several values, or only its key when nothing matches; index
                        // i must line up with driver_parametersList.
                        for(int i=0;i<datajsonarray.length();i++)
                        {
                            if(datajsonarray.getJSONObject(i).get("GroupParam").toString().equals(value))
                            {
                               tempInfo.add(Utils.driver_parametersList.get(i).get(0));
                            }
                        }
                    }
                    else
                    {
                        tempInfo.add(value);
                    }
                } catch (JSONException e) {
                    // a malformed entry is still listed with what was read so far
                }

                driveinfo.add(tempInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Built even after a parse failure, from whatever rows were collected; invalid data JSON
        // leaves the list empty.
        DriveInfoAdapter driveInfoAdapter = new DriveInfoAdapter(this,R.layout.listview_drive_info, driveinfo);
        drive_info_listview.setAdapter(driveInfoAdapter);

    }
}
