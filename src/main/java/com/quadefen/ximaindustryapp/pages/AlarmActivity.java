/*
 * Shows a screen of alarm counters taken from the shared Utils.alarm_data list: five counts drawn
 * as progress bars and as numbers, plus a last-alarm text looked up in Utils.alarm_table. onCreate
 * binds the views through setup_layout before it reads any data, because the progress bars and the
 * last-error text it fills are fields assigned there. Labels come from Utils.Lang_prefs, with the
 * bundled string resources as defaults, and fonts and layout direction come from Utils. If any
 * step of reading or showing the data throws, an error dialog is shown instead.
 */
package com.quadefen.ximaindustryapp.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

public class AlarmActivity extends AppCompatActivity {

    private ImageView home_img;
    TextView alarm_history_txt, alarm_shortcircuit_txt, alarm_overcurrent_txt, alarm_overheat_txt, alarm_overvoltage_txt, alarm_overpower_txt,
            alarm_lasterror_txt, alarm_lasterror_error_txt;
    LinearLayout transfer_save_layout, transfer_upload_layout;

    /**
     * These bars stay null until setup_layout assigns them, so they can only be used after that
     * call.
     */
    ProgressBar alarm_shortcircuit_progress, alarm_overcurrent_progress, alarm_overheat_progress, alarm_overvoltage_progress, alarm_overpower_progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        home_img = (ImageView) findViewById(R.id.home_img);

        TextView connection_txt = (TextView)findViewById(R.id.connection_txt);
        // The stored preference text is used when the key exists, and the bundled resource string
        // otherwise.
        connection_txt.setText(Utils.Lang_prefs.getString("connected_status_string",getResources().getString(R.string.FA_connected_status_string)));

        home_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The home icon acts as the back action for this screen.
               onBackPressed();
            }
        });

        ImageView imageview_xima_icon = (ImageView) findViewById(R.id.imageview_xima_icon);
        imageview_xima_icon.setImageResource(R.drawable.xima_icon);

        // This call must come before the try block; otherwise the bar fields are still null and
        // the first setProgress would throw into the error dialog.
        setup_layout();


        try {
            // Alarm counts are shown as a percentage of 50
            alarm_shortcircuit_progress.setProgress((int) (Utils.alarm_data.get(1) / 50.0F * 100.0F));
            // Dividing by 50.0F keeps the math in float, so a count of 10 gives 10 / 50 * 100 = 20
            // instead of an integer zero; indexes 1 to 5 hold the five counters in the order of
            // these rows.
            alarm_overcurrent_progress.setProgress((int) (Utils.alarm_data.get(2) / 50.0F * 100.0F));
            alarm_overheat_progress.setProgress((int) (Utils.alarm_data.get(3) / 50.0F * 100.0F));
            alarm_overvoltage_progress.setProgress((int) (Utils.alarm_data.get(4) / 50.0F * 100.0F));
            alarm_overpower_progress.setProgress((int) (Utils.alarm_data.get(5) / 50.0F * 100.0F));

            TextView alarm_shortcircuit_value = (TextView) findViewById(R.id.alarm_shortcircuit_value);
            // Each number view shows the raw count, not the percentage.
            alarm_shortcircuit_value.setText(String.valueOf(Utils.alarm_data.get(1)));
            TextView alarm_overcurrent_value = (TextView) findViewById(R.id.alarm_overcurrent_value);
            alarm_overcurrent_value.setText(String.valueOf(Utils.alarm_data.get(2)));
            TextView alarm_overheat_value = (TextView) findViewById(R.id.alarm_overheat_value);
            alarm_overheat_value.setText(String.valueOf(Utils.alarm_data.get(3)));
            TextView alarm_overvoltage_value = (TextView) findViewById(R.id.alarm_overvoltage_value);
            alarm_overvoltage_value.setText(String.valueOf(Utils.alarm_data.get(4)));
            TextView alarm_overpower_value = (TextView) findViewById(R.id.alarm_overpower_value);
            alarm_overpower_value.setText(String.valueOf(Utils.alarm_data.get(5)));

            // Index 0 holds a last-alarm code, and zero means no last alarm, so the text is left
            // as the layout sets it.
            if (Utils.alarm_data.get(0) != 0) {
                // The code is one-based into alarm_table, so code 3 reads entry 2, whose text is
                // split on '*'. If an entry has no '*' or the code is past the table's end, an
                // exception is thrown and handled by the catch below.
                String[] info = Utils.alarm_table.get(Utils.alarm_data.get(0) - 1).split("\\*");
                // The second part of the entry is shown above the first.
                alarm_lasterror_error_txt.setText(info[1] + "\n" + info[0]);
            }

        } catch (Exception e) {
            // Any failure above lands here, for example an alarm_data list with fewer than six
            // entries; every text in the dialog is looked up in Lang_prefs with a resource
            // fallback.
            final TwoButtonDialog dialog = new TwoButtonDialog(this, Utils.Lang_prefs.getString("collect_data_error_message",getResources().getString(R.string.FA_collect_data_error_message)), Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt",getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt",getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)), false);
            dialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt",getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
            // Only the cancel button is given a listener here, and it just closes the dialog.
            dialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            try{
                // Showing the dialog is wrapped so that an exception from display does not escape
                // onCreate.
                dialog.show();
            }catch (Exception re){}
        }
    }

    /**
     * Binds every view field, then sets layout direction, fonts and localized titles. onCreate
     * depends on it for the progress bars and the last-error text.
     */
    void setup_layout(){
        alarm_history_txt = (TextView)findViewById(R.id.alarm_history_txt);
        alarm_shortcircuit_txt = (TextView)findViewById(R.id.alarm_shortcircuit_txt);
        alarm_overcurrent_txt = (TextView)findViewById(R.id.alarm_overcurrent_txt);
        alarm_overheat_txt = (TextView)findViewById(R.id.alarm_overheat_txt);
        alarm_overvoltage_txt = (TextView)findViewById(R.id.alarm_overvoltage_txt);
        alarm_overpower_txt = (TextView)findViewById(R.id.alarm_overpower_txt);
        alarm_lasterror_txt = (TextView)findViewById(R.id.alarm_lasterror_txt);
        alarm_lasterror_error_txt = (TextView)findViewById(R.id.alarm_lasterror_error_txt);
        transfer_save_layout = (LinearLayout)findViewById(R.id.transfer_save_layout);
        transfer_upload_layout = (LinearLayout)findViewById(R.id.transfer_upload_layout);

        alarm_shortcircuit_progress = (ProgressBar)findViewById(R.id.alarm_shortcircuit_progress);
        alarm_overcurrent_progress = (ProgressBar)findViewById(R.id.alarm_overcurrent_progress);
        alarm_overheat_progress = (ProgressBar)findViewById(R.id.alarm_overheat_progress);
        alarm_overvoltage_progress = (ProgressBar)findViewById(R.id.alarm_overvoltage_progress);
        alarm_overpower_progress = (ProgressBar)findViewById(R.id.alarm_overpower_progress);

        // Both transfer rows follow the layout direction chosen in Utils.
        transfer_save_layout.setLayoutDirection(Utils.layout_direction);
        transfer_upload_layout.setLayoutDirection(Utils.layout_direction);

        // Each label gets the typeface for the font chosen in Utils.fontManager, looked up again
        // for every view.
        alarm_history_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        alarm_shortcircuit_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        alarm_overcurrent_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        alarm_overheat_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        alarm_overvoltage_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        alarm_overpower_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        alarm_lasterror_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        alarm_lasterror_error_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));

        // The title texts use the same preference-first, resource-fallback lookup as the rest of
        // the screen.
        alarm_history_txt.setText(Utils.Lang_prefs.getString("Alaram_history_title_txt",getResources().getString(R.string.FA_Alaram_history_title_txt)));
        alarm_lasterror_txt.setText(Utils.Lang_prefs.getString("Alaram_history_last_alarm_txt",getResources().getString(R.string.FA_Alaram_history_last_alarm_txt)));

    }
}
