/*
 * Shows drive parameters grouped by category, lets the user open a category or search by name, and
 * edits one parameter in a dialog that writes the new value over USB or Bluetooth. Parameter
 * descriptors arrive as a JSON array in the "data" extra and categories as a JSON object in
 * "datatype"; descriptor index n lines up with row n of the value lists held in Utils. page_state
 * tracks the level shown: 0 for categories, 1 for one category's parameters, 2 for search results.
 * The activity registers itself as MainActivity's static set and get listeners, so setParamDialog
 * runs after a write and start_showParams runs when values are to be shown again.
 */
package com.quadefen.ximaindustryapp.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.quadefen.ximaindustryapp.adapters.NewParameterListAdapter;
import com.quadefen.ximaindustryapp.adapters.ParamsListAdapter;
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.utilities.Utils;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two MainActivity callback interfaces so service replies can refresh this screen
 * or open the edit dialog.
 */
public class ParameterActivity extends AppCompatActivity implements MainActivity.onSetParams, MainActivity.onGetParams{

    /**
     * Each inner list is [category key, category value] taken from the "datatype" object; if
     * reading the value throws, the list holds only the key.
     */
    private ArrayList<ArrayList<String>> parameters_category = new ArrayList<>();
    private ListView param_listview;
    private NewParameterListAdapter adapter;
    private ParamsListAdapter params_adapter;
    private EditText search_txt;
    /**
     * Raw JSON text of every descriptor, parsed again each time a list is built, so descriptor
     * index n always matches row n of Utils.driver_parametersList and
     * Utils.driver_parametersListValues.
     */
    private String driveparams;
    /**
     * Substring filter that start_showParams reapplies when it rebuilds the list; a category click
     * or the search text sets it.
     */
    private String chosen_parameter_type = "PA";
    private JSONObject parameters_type_json;
    private ArrayList<String> params_types;
    /**
     * Set when a Bluetooth read is requested before the dialog opens; start_showParams then opens
     * the dialog instead of refreshing the list.
     */
    private boolean show_parameters_setting = false;

    private TextView parameter_type_txt;
    private EditText search_param_txt;
    private ImageView parameter_type_img;
    private ArrayList<String> driveParamsArray;
    /**
     * 0 shows categories, 1 shows one category's parameters, 2 shows search results; back
     * navigation and row clicks branch on it.
     */
    private int page_state = 0;

    private ImageView home_img;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parameter);

        Window window = this.getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Setting the status bar colour is guarded because the call exists only from Lollipop
            // on.
            window.setStatusBarColor(getResources().getColor(R.color.main_page_background));
        }
        home_img = (ImageView)findViewById(R.id.home_img);

        TextView connection_txt = (TextView)findViewById(R.id.connection_txt);

        connection_txt.setText(Utils.Lang_prefs.getString("connected_status_string" , getResources().getString(R.string.FA_connected_status_string)));
        home_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the superclass directly and skips this class's onBackPressed, so the home
                // icon always leaves the activity, even at levels 1 and 2.
                ParameterActivity.super.onBackPressed();
            }
        });

        ImageView xima_icon = (ImageView)findViewById(R.id.imageview_xima_icon);
        xima_icon.setImageResource(R.drawable.xima_icon);


        param_listview = (ListView) findViewById(R.id.parameters_category_list);
        search_txt = (EditText)findViewById(R.id.search_param);

        parameter_type_img = (ImageView)findViewById(R.id.parameter_type_img);
        parameter_type_txt = (TextView)findViewById(R.id.parameter_type_txt);
        search_param_txt = (EditText)findViewById(R.id.search_param);


        search_txt.setHint(Utils.Lang_prefs.getString("search_txt" , getResources().getString(R.string.FA_search_txt)));


        // These static hooks are how the USB and Bluetooth services reach this screen; they point
        // at the most recently created instance.
        MainActivity.on_set_params = this;
        MainActivity.on_get_params = this;


        final Intent intent = getIntent();
        // The "data" extra's string form is kept and parsed as a JSON array below and in every
        // list builder.
        driveparams = (intent.getExtras().get("data")).toString();
        try {
            parameters_type_json = new JSONObject((intent.getExtras().get("datatype")).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        driveParamsArray = new ArrayList<>();


        try {
            JSONArray jsonArray = new JSONArray(driveparams);
            for (int i = 0; i < jsonArray.length(); i ++){
                // Holds each descriptor's GroupParam in array order, so indexOf on a shown name
                // gives the absolute index used for the dialog and the write calls.
                driveParamsArray.add(jsonArray.getJSONObject(i).get("GroupParam").toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }





        // Touching the header icon at level 1 or 2 acts as back; returning false leaves the touch
        // unconsumed.
        parameter_type_img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (page_state ==1 || page_state ==2){
                    onbackpressed_change();
                }
                return false;
            }
        });

        // The header text gets the same back behaviour as the icon.
        parameter_type_txt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (page_state ==1 || page_state ==2){
                    onbackpressed_change();
                }
                return false;
            }
        });

        params_types = new ArrayList<>();


        // Keys containing "Hi" or "ob" are skipped, so they add no category and no entry to
        // params_types.
        Iterator<String> iter = parameters_type_json.keys();
         while (iter.hasNext()) {
            ArrayList<String> category = new ArrayList<>();
            String key = iter.next();
            if (!key.contains("Hi") && !key.contains("ob") ){
                category.add(key);
                try {
                    params_types.add(parameters_type_json.get(key).toString());
                    category.add(parameters_type_json.get(key).toString());
                } catch (JSONException e) {

                }
            parameters_category.add(category);
            }
        }

        // With DRIVE_TYPE 0 or password_check 2 every category is listed; with DRIVE_TYPE 1
        // otherwise, only the first category is offered.
        if (Utils.DRIVE_TYPE==0 || Utils.password_check== 2) {
            adapter = new NewParameterListAdapter(this, R.layout.new_parameters_category_layout, parameters_category);
        }else{
            if (Utils.DRIVE_TYPE== 1){
                ArrayList<ArrayList<String>> para_cate = new ArrayList<>();
                para_cate.add(parameters_category.get(0));
                adapter = new NewParameterListAdapter(this, R.layout.new_parameters_category_layout, para_cate);

            }

        }
        param_listview.setAdapter(adapter);


        // A one-element array lets the anonymous click listener replace the descriptor array it
        // builds.
        final JSONArray[] paramTypeArray = {new JSONArray()};

        param_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // At level 0 a click picks a category. Descriptors whose GroupParam contains the
                // category key and whose ParamType is not Type_Null are kept, with their values,
                // in the same order.
                if (page_state == 0) {
                    String parameter_name = parameters_category.get(position).get(0);
                    paramTypeArray[0] = new JSONArray();
                    ArrayList<ArrayList<String>> driver_parametersList = new ArrayList<>();
                    try {
                        JSONArray jsonArray = new JSONArray(driveparams);
                        for (int n = 0; n < jsonArray.length(); n++) {
                            if (jsonArray.getJSONObject(n).get("GroupParam").toString().contains(parameter_name) && !jsonArray.getJSONObject(n).get("ParamType").toString().contains("Type_Null")) {
                                paramTypeArray[0].put(jsonArray.getJSONObject(n));
                                // Over USB the full value row is copied from
                                // Utils.driver_parametersList; over Bluetooth the single value
                                // from Utils.driver_parametersListValues is wrapped in a one-item
                                // row. Both are looked up by descriptor index n.
                                if (Utils.usb_device_connected_status) {
                                    driver_parametersList.add(Utils.driver_parametersList.get(n));
                                } else {
                                    ArrayList<String> temp_para = new ArrayList<>();
                                    temp_para.add(Utils.driver_parametersListValues.get(n));
                                    driver_parametersList.add(temp_para);
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("logd", e.getMessage());
                        Toasty.error(ParameterActivity.this, "Get all parameters error", Toast.LENGTH_SHORT).show();
                    }
                    // Keeping the category key lets start_showParams rebuild this same list after
                    // a write.
                    chosen_parameter_type = parameter_name;
                    params_adapter = new ParamsListAdapter(ParameterActivity.this, R.layout.new_parameters_layout, driver_parametersList, paramTypeArray[0]);
                    param_listview.setAdapter(params_adapter);
                    parameter_type_txt.setText(parameters_category.get(position).get(0));
                    parameter_type_img.setImageResource(R.drawable.ic_arrow_left);
                    page_state = 1;
                    param_listview.setSelection(0);
                }else{
                    if (page_state == 1 || page_state==2){
                        // The clicked row's name is mapped back to its absolute descriptor index;
                        // it is -1 if the name is not found. param_position keeps the row so
                        // start_showParams can scroll back to it.
                        param_index = driveParamsArray.indexOf(((TextView)view.findViewById(R.id.alarmlog_listview_name)).getText().toString());
                        param_position = position;
                        // Over USB the dialog opens at once from the values already held. Over
                        // Bluetooth a fresh single read is requested first, and the flag makes
                        // start_showParams open the dialog when that read is answered.
                        if (Utils.usb_device_connected_status) {
                            show_parameters_setting();
                        }else{
                            show_parameters_setting = true;
                            Utils.bluetoothService.getSingleParameter(ParameterActivity.this , param_index);
                        }
                    }
                }
            }
        });


        search_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searching starts at two characters. Typing "pa" matches a GroupParam such as
                // "PA01" through the lowercase check, but "Pa" matches only names that contain
                // exactly "Pa", because the typed text is not lowercased.
                if (search_txt.getText().toString().length()>1) {
                    String parameter_name = search_txt.getText().toString();
                    JSONArray paramTypeArray = new JSONArray();
                    // Storing the search text as the filter lets a refresh after a write reapply
                    // the same search.
                    chosen_parameter_type = parameter_name;
                    ArrayList<ArrayList<String>> driver_parametersList = new ArrayList<>();
                    try {
                        JSONArray jsonArray = new JSONArray(driveparams);
                        for (int n = 0; n < jsonArray.length(); n++) {
                            if ((jsonArray.getJSONObject(n).get("GroupParam").toString().contains(parameter_name) || jsonArray.getJSONObject(n).get("GroupParam").toString().toLowerCase().contains(parameter_name)) && !jsonArray.getJSONObject(n).get("ParamType").toString().contains("Type_Null")) {
                                paramTypeArray.put(jsonArray.getJSONObject(n));
                                if (Utils.usb_device_connected_status) {
                                    driver_parametersList.add(Utils.driver_parametersList.get(n));
                                } else {
                                    ArrayList<String> temp_para = new ArrayList<>();
                                    temp_para.add(Utils.driver_parametersListValues.get(n));
                                    driver_parametersList.add(temp_para);
                                }

                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("logd", e.getMessage());
                    }
                    params_adapter = new ParamsListAdapter(ParameterActivity.this, R.layout.new_parameters_layout, driver_parametersList, paramTypeArray);
                    param_listview.setAdapter(params_adapter);
                    parameter_type_txt.setText(parameter_name);
                    parameter_type_img.setImageResource(R.drawable.ic_arrow_left);
                    // With fewer than two characters nothing is rebuilt, so clearing the box
                    // leaves the current list and page_state as they are.
                    page_state = 2;
                }
            }
        });

    }

    /**
     * Absolute index of the parameter being edited, shared by the click handler, the dialog and
     * setParamDialog; it is -1 until a row is clicked.
     */
    int param_index = -1;
    int param_position = 0;

    /**
     * Builds the edit dialog for param_index. It reads the name, description and Decimals from the
     * descriptor, and the current, minimum and maximum from the matching
     * Utils.driver_parametersList row. On the Bluetooth path that row must already hold the fresh
     * read.
     */
    public void show_parameters_setting() {

        final Dialog dialog = new Dialog(ParameterActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the exit and OK buttons close the dialog.
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.dialog_new_edit_parameter);


        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        final SeekBar seekBar = dialog.findViewById(R.id.dialog_progressbar);
        DecimalFormat df = new DecimalFormat("0.00");
        String type = null;
        try {
            JSONArray jsonArray = new JSONArray(driveparams);
            type = jsonArray.getJSONObject(param_index).get("Decimals").toString();
            ((TextView)dialog.findViewById(R.id.dialog_parameter_name)).setText(jsonArray.getJSONObject(param_index).get("GroupParam").toString());
            ((TextView)dialog.findViewById(R.id.dialog_parameter_description)).setText(jsonArray.getJSONObject(param_index).get("ParamName").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Value rows hold current, minimum and maximum at positions 0, 1 and 2, as integers scaled
        // by the decimal count.
        float min_param = Float.valueOf(Utils.driver_parametersList.get(param_index).get(1));
        float max_param = Float.valueOf(Utils.driver_parametersList.get(param_index).get(2));
        float current_param = Float.valueOf(Utils.driver_parametersList.get(param_index).get(0));
        float step= 1;
        // Decimals sets the scale. Type_1Des turns raw 255, 0 and 500 into 25.5, 0.0 and 50.0 with
        // step 0.1. A type outside the three known values keeps the raw numbers, step 1 and the
        // "0.00" format.
        if (type.equals("Type_0Des")){
            df = new DecimalFormat("0");
            step = 1;

        }else if (type.equals("Type_1Des")){
            df = new DecimalFormat("0.0");
            current_param = current_param/10;
            min_param = min_param /10;
            max_param = max_param /10;
            step= 0.1f;
        }else if (type.equals("Type_2Des")){
            df = new DecimalFormat("0.00");
            current_param = current_param/100;
            min_param = min_param /100;
            max_param = max_param /100;
            step= 0.01f;
        }

        float range = max_param - min_param;
        // Progress is the value's position in the range as a percentage, so 25.5 in 0..50 gives
        // (25.5 - 0) * 100 / 50 = 51.
        seekBar.setProgress((int) ((current_param - min_param) *100/range));
        ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).setText(String.valueOf(df.format(current_param)));


        ((TextView)dialog.findViewById(R.id.dialog_max_value_txt)).setText(String.valueOf(df.format(max_param)));
        ((TextView)dialog.findViewById(R.id.dialog_min_value_txt)).setText(String.valueOf(df.format(min_param)));

        String [] seg_data = new String[(int)range+1];
        ArrayList<String> seg_data_final = new ArrayList<>();


        // One-element array and final copies let the anonymous listeners share and change the
        // edited value.
        final float[] final_param = {current_param};

        final float finalMax_param = max_param;
        final float finalMin_param = min_param;
        final DecimalFormat finalDf = df;
        final float finalStep = step;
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
                    Float temp = Float.valueOf(((EditText)dialog.findViewById(R.id.dialog_parameter_value)).getText().toString());
                    // Typed values outside min..max, or text that is not a number, leave
                    // final_param at its last valid value; the text itself is corrected only on
                    // Done.
                    if (temp <= finalMax_param && temp >= finalMin_param) {
                        final_param[0] = temp;
                    }
                }catch (Exception e){

                }
            }
        });

        ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).selectAll();
            }
        });

        ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // On Done a value in range is reformatted and moves the seek bar; anything else
                // restores the last valid value. The keyboard is then hidden and the field loses
                // focus.
                if (actionId== EditorInfo.IME_ACTION_DONE){
                    Float temp = null;
                    try {
                        temp = Float.valueOf(((EditText)dialog.findViewById(R.id.dialog_parameter_value)).getText().toString());
                    } catch (NumberFormatException e) {
                        // non-numeric input falls back to the last valid value
                    }
                    if (temp != null && temp <= finalMax_param && temp >= finalMin_param) {
                        ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).setText(String.valueOf(finalDf.format(temp)));
                        final_param[0] = temp;
                        seekBar.setProgress((int) ((final_param[0] - finalMin_param) *100/(finalMax_param - finalMin_param)));
                    }else{
                        ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).setText(String.valueOf(finalDf.format(final_param[0])));
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(((EditText)dialog.findViewById(R.id.dialog_parameter_value)).getWindowToken(), 0);
                    ((EditText)dialog.findViewById(R.id.dialog_parameter_value)).clearFocus();
                    handled=true;
                }
                return handled;
            }
        });


        ((ImageView)dialog.findViewById(R.id.dialog_add_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bound is checked before adding one step, and the seek bar is moved with the
                // same percent mapping.
                if (final_param[0] < finalMax_param){
                    final_param[0] = final_param[0] + finalStep;
                    ((TextView)dialog.findViewById(R.id.dialog_parameter_value)).setText(String.valueOf(finalDf.format(final_param[0])));
                    seekBar.setProgress((int) ( (final_param[0] - finalMin_param) *100/(finalMax_param - finalMin_param)));
                }
            }
        });


        ((ImageView)dialog.findViewById(R.id.dialog_minus_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the plus button: one step down while the current value is above the
                // minimum.
                if (final_param[0] > finalMin_param){
                    final_param[0] -= finalStep;
                    TextView tempview = (TextView)dialog.findViewById(R.id.dialog_parameter_value);
                    tempview.setText(String.valueOf(finalDf.format(final_param[0])));
                    SeekBar tempseek = (SeekBar)dialog.findViewById(R.id.dialog_progressbar);
                    tempseek.setProgress((int) ( (final_param[0] - finalMin_param) *100/(finalMax_param - finalMin_param)));
                }
            }
        });


        ((SeekBar)dialog.findViewById(R.id.dialog_progressbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is the reverse of the percent mapping. Progress 25 on a 0..50 range gives
                // 12.5. Only the user's moves set the value; the code's setProgress leaves it.
                if (fromUser){
                    final_param[0] = (progress /100.0f) * (finalMax_param - finalMin_param) + finalMin_param;
                    ((TextView)dialog.findViewById(R.id.dialog_parameter_value)).setText(String.valueOf(finalDf.format(final_param[0])));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((ImageView)dialog.findViewById(R.id.dialog_exit_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag means a later Bluetooth reply refreshes the list instead of
                // reopening the dialog.
                show_parameters_setting = false;
                dialog.dismiss();
            }
        });

        ((ImageView)dialog.findViewById(R.id.dialog_ok_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.usb_device_connected_status) {
                    // The value is sent back in raw units as value divided by step. Rounding
                    // absorbs float error: 25.5 / 0.1 gives about 254.99997, which rounds to 255.
                    Utils.usbService.setParameters(ParameterActivity.this,  param_index , Math.round(final_param[0]/ finalStep));
                } else {
                    Utils.bluetoothService.setParameters(ParameterActivity.this, param_index, Math.round(final_param[0]/ finalStep));

                }
                dialog.dismiss();
                // The wait dialog is kept in Utils so start_showParams can dismiss it once
                // refreshed values arrive; a failure to show it is ignored.
                Utils.waitdialog = new CustomProgressDialog(ParameterActivity.this, "Syncing parameters...", false);
                try{
                    Utils.waitdialog.show();
                }catch(Exception e){

                }
            }
        });

        dialog.show();
    }


    /**
     * Returns to level 0 with the category adapter. Clearing the search box fires its watcher, but
     * an empty text rebuilds nothing.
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
        // At level 1 or 2, back returns to the category list instead of closing the activity.
        if (page_state == 1 || page_state== 2) {
            onbackpressed_change();
        }else{
            super.onBackPressed();
        }

    }

    /**
     * Runs after a write has been accepted. Over USB the whole value list is cleared and requested
     * again from index 0 to Utils.drive_parameterlist_size; over Bluetooth only the edited
     * parameter is read again.
     */
    @Override
    public void setParamDialog() {
        Toasty.success(this, "Parameters set successfully", Toast.LENGTH_SHORT).show();
        Log.d("logd" , "setParamDialog");
        if (Utils.usb_device_connected_status) {
            Utils.driver_parametersList = new ArrayList<>();
            Utils.usbService.getAllParameters(this, 0, Utils.drive_parameterlist_size , false);
        } else {
            Utils.bluetoothService.getSingleParameter(this, param_index);
        }
    }


    /**
     * Rebuilds the parameter rows with chosen_parameter_type, using the same case check as the
     * search. This applies to both category and search results, since either path stores its
     * filter there.
     */
    @Override
    public void start_showParams(){
        JSONArray paramTypeArray = new JSONArray();
        Log.d("logd" , "start_showParams");
        ArrayList<ArrayList<String>> driver_parametersList = new ArrayList<>();
        try{
            JSONArray jsonArray = new JSONArray(driveparams);
            for (int n =0;n < jsonArray.length() ; n++ ){
                if ((jsonArray.getJSONObject(n).get("GroupParam").toString().contains(chosen_parameter_type) || jsonArray.getJSONObject(n).get("GroupParam").toString().toLowerCase().contains(chosen_parameter_type) ) && !jsonArray.getJSONObject(n).get("ParamType").toString().contains("Type_Null")){
                    paramTypeArray.put(jsonArray.getJSONObject(n));

                    if (Utils.usb_device_connected_status){

                        driver_parametersList.add(Utils.driver_parametersList.get(n));

                    }else {
                        ArrayList<String> temp_para = new ArrayList<>();
                        temp_para.add(Utils.driver_parametersListValues.get(n));
                        driver_parametersList.add(temp_para);
                    }

                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("logd" , e.getMessage());
            Toasty.error(ParameterActivity.this, "Get all parameters error", Toast.LENGTH_SHORT).show();
        }
        // A normal refresh dismisses the wait dialog and shows the rebuilt rows. When the flag is
        // set, it is cleared before the dialog opens, so the refresh that follows a write updates
        // the list instead of reopening the dialog.
        if (!show_parameters_setting) {
            if (Utils.waitdialog!=null){
                Utils.waitdialog.dismiss();
            }
            params_adapter = new ParamsListAdapter(ParameterActivity.this, R.layout.new_parameters_layout, driver_parametersList , paramTypeArray);
            param_listview.setAdapter(params_adapter);
        }else{
            show_parameters_setting = false;
            show_parameters_setting();
        }
        // Scrolls back to the row the user last clicked so the edited parameter stays in view.
        param_listview.setSelection (param_position);
    }
}
