/*
 * Lists drive parameters by group, asks the connected drive for one chosen parameter over USB or
 * Bluetooth, and lets the user view or change it in a dialog. onCreate builds group names and
 * numbered parameter names from Utils.driver_paramGroups. page_state switches the single ListView
 * between the group list (0) and one group's parameters (1, with 2 handled the same). Tapping a
 * parameter stores its absolute index in param_index and asks the active service for it.
 * start_showParams then opens show_parameters_setting, which reads
 * Utils.offline_single_driver_parametersList; confirming sends a scaled integer back and shows a
 * wait dialog that setParamDialog closes.
 */
package com.quadefen.ximaindustryapp.pages;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.adapters.OfflineParamListAdapter;
import com.quadefen.ximaindustryapp.adapters.ParamsListAdapter;
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.utilities.Utils;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements both MainActivity callback interfaces, so the two static hooks set in onCreate can
 * route parameter reads and writes to this screen.
 */
public class OfflineParameterActivity extends AppCompatActivity implements
        MainActivity.onSetParams,
        MainActivity.onGetParams{
    private ListView param_listview;
    private EditText search_txt;
    private TextView parameter_type_txt;
    private EditText search_param_txt;

    private ImageView home_img;
    private ImageView parameter_type_img;
    private ArrayList<String> params_types ;
    /**
     * Group names, one per entry of Utils.driver_paramGroups that onCreate turns into a group; an
     * index into this list is also an index into parameters_list and Utils.driver_paramGroups.
     */
    private ArrayList<String> parameters_category = new ArrayList<>();
    /**
     * Per group, the display names "PREFIX-1", "PREFIX-2" and so on, in the same order as
     * parameters_category.
     */
    private ArrayList<ArrayList<String >>  parameters_list = new ArrayList<>();
    private String chosen_parameter_type = "PA";
    private boolean show_parameters_setting = false;
    /**
     * 0 while the group list is shown, 1 after a group is opened; 2 is treated like 1 by every
     * check here.
     */
    private int page_state = 0;
    private ParamsListAdapter adapter1;
    private String driveparams;
    private JSONObject parameters_type_json;
    private ArrayList<String> driveParamsArray;
    /**
     * Adapter over parameters_category, kept so onbackpressed_change can restore the group list
     * without rebuilding it.
     */
    private OfflineParamListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_parameter);

        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.main_page_background));
        }
        home_img = findViewById(R.id.home_img);
        TextView connection_txt = findViewById(R.id.connection_txt);
        connection_txt.setText (Utils.Lang_prefs.getString ("connected_status_string", getResources ().getString (R.string.FA_connected_status_string)));
        home_img.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                 // Calls the framework's back handling directly, skipping this class's
                 // onBackPressed, so the screen closes even while a group's parameters are listed.
                 OfflineParameterActivity.super.onBackPressed ();
            }
        });
        ImageView imageView = (ImageView) findViewById(R.id.imageview_xima_icon);
        imageView.setImageResource(R.drawable.xima_icon);
        search_txt = findViewById(R.id.search_param);
        parameter_type_img = findViewById(R.id.parameter_type_img);
        parameter_type_txt = findViewById(R.id.parameter_type_txt);

        search_param_txt = findViewById(R.id.search_param);
        search_txt.setHint(Utils.Lang_prefs.getString("search_txt",getResources().getString(R.string.FA_search_txt)));
        param_listview = findViewById(R.id.parameters_category_list);


        // Static hooks on MainActivity now point at this activity, so start_showParams and
        // setParamDialog are the methods reached through them.
        MainActivity.on_set_params = OfflineParameterActivity.this;
        MainActivity.on_get_params = OfflineParameterActivity.this;


       // Closes any wait dialog still showing when this screen opens.
       if (Utils.waitdialog != null){
           Utils.waitdialog.dismiss();
       }
        parameter_type_img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch event on the header, not just a completed tap, returns from a group to
                // the group list; returning false leaves the event unconsumed.
                if (page_state == 1 || page_state == 2){
                    onbackpressed_change();
                }
                return false;
            }
        });
        parameter_type_txt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (page_state == 1 || page_state == 2){
                    onbackpressed_change();
                }
                return false;
            }
        });

        // Stops two entries short of the end, so i + 1 is always a valid index and the last two
        // entries never become groups; with fewer than three entries no group is built. Example:
        // starts 0, 12, 20, 30 give two groups, "PA" with PA-1 to PA-12 and "PB" with PB-1 to
        // PB-8.
        for (int i = 0; i < Utils.driver_paramGroups.size()- 2; i++){
            // Only the text before the first "-" is kept as the group prefix; entry 1 of each
            // group must be a decimal start index or parseInt throws.
            String [] param_name = Utils.driver_paramGroups.get(i).get(0).split("-");
            String param = param_name[0];
            parameters_category.add(param);
            ArrayList<String> params = new ArrayList<>();
            // Always true inside this loop, so every group gets a name list and the two lists stay
            // aligned.
            if (i < Utils.driver_paramGroups.size()-1) {
                int group_start = Integer.parseInt (Utils.driver_paramGroups.get (i).get (1));
                int next_group_start = Integer.parseInt (Utils.driver_paramGroups.get (i + 1).get (1));

                for (int j = group_start;j < next_group_start;j++){
                    // Names are numbered from 1 within the group, whatever the group's absolute
                    // start index.
                    params.add (param_name[0] + "-" + String.valueOf (j - group_start+1));
                }
                parameters_list.add (params);
            }
        }


        adapter = new OfflineParamListAdapter (this,R.layout.offline_parameters_layout,parameters_category);

        param_listview.setAdapter(adapter);
        param_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (page_state == 0) {
                    // Works on a copy of the group's names, so the new adapter cannot change
                    // parameters_list.
                    ArrayList<String> group_param_names = new ArrayList<>(parameters_list.get(position));
                    OfflineParamListAdapter group_adapter = new OfflineParamListAdapter(OfflineParameterActivity.this,R.layout.offline_parameters_layout,group_param_names);
                    param_listview.setAdapter(group_adapter);
                    page_state = 1;
                    // Remembered so a later tap can turn a row position into an absolute index,
                    // and so the dialog can find the name.
                    param_group = position;
                } else if (page_state == 1 || page_state == 2){
                        // Absolute parameter index is the group's start plus the row position; for
                        // example, start 12 and the third row (position 2) give 14.
                        param_index = Integer.parseInt(Utils.driver_paramGroups.get(param_group).get(1)) + position;

                    // USB takes priority: Bluetooth is used only when no USB device is marked
                    // connected.
                    if (Utils.usb_device_connected_status){
                        show_parameters_setting = true;
                        Utils.usbService.getSingleParameterWithType(OfflineParameterActivity.this,param_index);} else {
                        show_parameters_setting = true;
                        Utils.bluetoothService.getSingleParameterWithType(OfflineParameterActivity.this,param_index);}
                }
            }
        });
    }


    /**
     * Absolute index of the parameter last requested, -1 until one is tapped; the OK button sends
     * it back unchanged.
     */
    int param_index = -1;
    int param_group = -1;
    /**
     * Builds the edit dialog from the last parameter read.
     * Utils.offline_single_driver_parametersList must hold the raw value, minimum, maximum and
     * flag word at indexes 0 to 3, and param_group and param_index must already be set.
     */
    public void show_parameters_setting(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches do not close the dialog; only the exit or OK button dismisses
        // it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_new_edit_parameter);
// Then you have to set the attributes like this:
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.dialog_progressbar);
        // The name shown below is found again by subtracting the group start from param_index,
        // giving the row position within parameters_list.
        DecimalFormat df = new DecimalFormat("0.00");

        ((TextView)dialog.findViewById(R.id.dialog_parameter_name)).setText(parameters_list.get(param_group).get(param_index - Integer.parseInt(Utils.driver_paramGroups.get(param_group).get(1))));
        ((TextView)dialog.findViewById(R.id.dialog_parameter_description)).setVisibility(View.GONE);
        float min_param = Float.valueOf(Utils.offline_single_driver_parametersList.get(1));
        float max_param = Float.valueOf(Utils.offline_single_driver_parametersList.get(2));
        float param_value = Float.valueOf(Utils.offline_single_driver_parametersList.get(0));

        // Bits 5 and 6 of the flag word choose the access mode: 0 editable, 0x20 view only, 0x40
        // or 0x60 unavailable. For example, word 0x25 masks to 0x20.
        int access_mode = (Integer.parseInt(Utils.offline_single_driver_parametersList.get(3)) & 0b01100000);
         float param_unit;
          // The scale is read from the whole flag word, not the masked bits. 0, 1 and 2 mean 0, 1
          // or 2 decimals. For example, raw 1234 with 1 shows 123.4 in steps of 0.1. Any other
          // word leaves the values unscaled, in steps of 1.
          if (Float.valueOf(Utils.offline_single_driver_parametersList.get(3)) == 0){
              param_unit =  1;
              df = new DecimalFormat("0");
          }else if (Float.valueOf(Utils.offline_single_driver_parametersList.get(3)) == 1){
              // Step for the + and − buttons, in displayed units; the OK button divides by it to
              // get back a raw integer.
              param_unit =  (1/10f);

              df = new DecimalFormat("0.0");
              param_value = param_value/10;
              min_param = min_param/10;
              max_param = max_param/10;
          }else if (Float.valueOf(Utils.offline_single_driver_parametersList.get(3)) == 2){
              param_unit =  (1/100f);

              df = new DecimalFormat("0.00");
              param_value = param_value/100;
              min_param = min_param/100;
              max_param = max_param/100;
          }
        else {

              param_unit = 1f;}
        // Captured copies, since the listeners below can only use final or effectively final
        // locals and min, max and df are reassigned above.
        final float param_unit_final = param_unit;
        final float max_param_final = max_param;
        final float min_param_final = min_param;
        final DecimalFormat df_final = df;
        // Progress is the value's percentage of the range; for example, min 0, max 200 and value
        // 50 give 25.
        seekBar.setProgress((int) ((param_value-min_param)*100/(max_param-min_param)));

        ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).setText(String.valueOf(df.format(param_value)));

        ((TextView)dialog.findViewById(R.id.dialog_max_value_txt)).setText(String.valueOf(df.format(max_param)));
        ((TextView)dialog.findViewById(R.id.dialog_min_value_txt)).setText(String.valueOf(df.format(min_param)));

        final ArrayList<String> values = new ArrayList<String>();
        final String[] namespace = new String[(int) (max_param-min_param+1)];

        // One-element holder for the value being edited, shared and changed by every listener
        // below.
        final float[] final_param_value = {param_value};
        // Only mode 0 wires editing and sending; the other two modes hide the controls and show
        // the value or "UNAVAILABLE".
        if (access_mode == 0){
            ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {
                        // Runs on every edit, including setText from the buttons and SeekBar, so
                        // the stored value becomes the figure as displayed after DecimalFormat
                        // rounding. Out-of-range or non-numeric text is ignored and the SeekBar is
                        // not moved here.
                        Float param_value = Float.valueOf(((EditText)dialog.findViewById(R.id.dialog_parameter_value)).getText().toString());
                        if (param_value <= max_param_final && param_value >= min_param_final){
                            final_param_value[0] = param_value;
                        }
                    }catch (Exception exception){

                    }

                }
            });

            ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).setOnClickListener (new View.OnClickListener () {
                // Selects all text on a tap, so typing replaces the whole value.
                @Override
                public void onClick(View view) {
                    ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).selectAll ();
                }
            });


        ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is handled; returning false for others leaves them to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Float param_value = null;
                    try {
                        param_value = Float.valueOf(((EditText)dialog.findViewById(R.id.dialog_parameter_value)).getText().toString());
                    } catch (NumberFormatException e) {
                        // non-numeric input falls back to the last valid value
                    }
                    // The range check is inclusive, as when typing. Any other value, or text that
                    // is no number, puts the last accepted value back into the field.
                    if (param_value != null && param_value <= max_param_final && param_value >= min_param_final){

                        ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).setText(String.valueOf(df_final.format(param_value)));
                        final_param_value[0] = param_value;
                        // Moves the SeekBar only for an accepted value, keeping bar and text in
                        // step.
                        seekBar.setProgress((int) ((final_param_value[0]-min_param_final)*100/(max_param_final-min_param_final)));

                    }else {
                        ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).setText(String.valueOf(df_final.format(final_param_value[0])));
                    }
                    // Hides the keyboard and drops focus once the value is settled.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(((EditText)dialog.findViewById(R.id.dialog_parameter_value)).getWindowToken(), 0);
                    ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).clearFocus();
                    handled = true;
                }
                return handled;
            }
        });

        ((ImageView)dialog.findViewById(R.id.dialog_add_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps only while below the maximum; the SeekBar is updated from the new value.
                if (final_param_value[0] < max_param_final){
                    final_param_value[0] = final_param_value[0] + param_unit_final;
                    ((TextView)dialog.findViewById(R.id.dialog_parameter_value)).setText(String.valueOf(df_final.format(final_param_value[0])));
                    seekBar.setProgress((int) ((final_param_value[0]-min_param_final)*100/(max_param_final-min_param_final)));}

            }
        });
        ((ImageView)dialog.findViewById(R.id.dialog_minus_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps down only while above the minimum, mirroring the + button.
                if (final_param_value[0] > min_param_final){
                    final_param_value[0] = final_param_value[0] - param_unit_final;
                    ((TextView)dialog.findViewById(R.id.dialog_parameter_value)).setText(String.valueOf(df_final.format(final_param_value[0])));
                    ((SeekBar)dialog.findViewById(R.id.dialog_progressbar)).setProgress((int) ((final_param_value[0]-min_param_final)*100/(max_param_final-min_param_final)));}
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's moves set the value, to the 1% point of the range. For example,
                // range 0 to 50 at 37 gives 18.5. The code's setProgress leaves it.
                if (fromUser){
                    final_param_value[0] = (max_param_final-min_param_final)*(progress/100f) + min_param_final;
                    ((TextView) dialog.findViewById(R.id.dialog_parameter_value)).setText(String.valueOf(df_final.format(final_param_value[0])));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        ((ImageView)dialog.findViewById(R.id.dialog_ok_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.usb_device_connected_status){
                    // Sends the value as a raw integer by undoing the scaling; for example, 123.4
                    // with step 0.1 gives 1234, and 12.5 with step 1 gives 13.
                    Utils.usbService.setParameters(OfflineParameterActivity.this,param_index,Math.round(final_param_value[0]/param_unit_final));
                }
                else {
                    Utils.bluetoothService.setParameters(OfflineParameterActivity.this,param_index,Math.round(final_param_value[0]/param_unit_final));
                }
                dialog.dismiss();
                // Shown until setParamDialog dismisses it.
                Utils.waitdialog = new CustomProgressDialog (OfflineParameterActivity.this,"Syncing parameters...",false);

                try {
                    // Any exception from showing the wait dialog is swallowed, so the tap still
                    // completes.
                    Utils.waitdialog.show ();
                }catch (Exception ignored){
                }
            }
        });
        }
        else if (access_mode == 0b00100000){
            ((ImageView)dialog.findViewById(R.id.dialog_ok_button)).setVisibility(View.GONE);
            // View-only mode: the value stays visible but the SeekBar, step buttons, limits and OK
            // button are hidden, leaving only exit.
            seekBar.setVisibility(View.GONE);
            ((ImageView)dialog.findViewById(R.id.dialog_minus_button)).setVisibility(View.GONE);
            ((ImageView)dialog.findViewById(R.id.dialog_add_button)).setVisibility(View.GONE);
            ((TextView)dialog.findViewById(R.id.dialog_max_value_txt)).setVisibility(View.GONE);
            ((TextView)dialog.findViewById(R.id.dialog_min_value_txt)).setVisibility(View.GONE);

        }else if (access_mode == 0b01000000 || access_mode == 0b01100000){
            ((ImageView)dialog.findViewById(R.id.dialog_ok_button)).setVisibility(View.GONE);
            // Same hidden controls as view-only, but the value field is overwritten with
            // "UNAVAILABLE".
            seekBar.setVisibility(View.GONE);
            ((ImageView)dialog.findViewById(R.id.dialog_minus_button)).setVisibility(View.GONE);
            ((ImageView)dialog.findViewById(R.id.dialog_add_button)).setVisibility(View.GONE);
            ((TextView)dialog.findViewById(R.id.dialog_max_value_txt)).setVisibility(View.GONE);
            ((TextView)dialog.findViewById(R.id.dialog_min_value_txt)).setVisibility(View.GONE);
            ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).setText("UNAVAILABLE");

        }


        ((ImageView) dialog.findViewById(R.id.dialog_exit_button)).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the flag that the list tap set before requesting this parameter.
                        show_parameters_setting = false;
                        dialog.dismiss();
                    } });
        dialog.show ();
    }


    /**
     * Returns to the group list: resets the header, sets page_state to 0, restores the saved group
     * adapter and empties the search field.
     */
    public void onbackpressed_change(){
        parameter_type_img.setImageResource(R.drawable.parameters);
        parameter_type_txt.setText("Parameters");
        page_state = 0;
        param_listview.setAdapter(adapter);
        search_txt.setText("");
    }

    @Override
    public void onBackPressed() {
        // Back inside a group returns to the group list; only from the group list does it close
        // the screen.
        if (page_state == 1 || page_state == 2){
            onbackpressed_change();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Called through MainActivity.onGetParams; opens the dialog from the parameter data read last.
     */
    @Override
    public void start_showParams() {
        show_parameters_setting();
    }

    /**
     * Called through MainActivity.onSetParams after a write; reports success and closes the wait
     * dialog shown by the OK button, if any.
     */
    @Override
    public void setParamDialog() {
        Toasty.success(OfflineParameterActivity.this, "Parameters set successfully", Toast.LENGTH_SHORT).show();
        Log.d("logd","setParamDialog");
        if (Utils.waitdialog != null) Utils.waitdialog.dismiss();
    }

}
