/*
 * Shows live drive monitoring over USB or Bluetooth on three pages (dashboard, inputs/outputs and
 * feedback), with page_state choosing which one is active. onCreate builds the views and derives
 * the maximum limits from the drive parameters held in Utils. It also wires the drive buttons,
 * which either write command codes into Utils.MONITORING_COMMAND_STATUS or send step commands
 * directly, and then requests the dashboard's 4-byte parameter set. Switching pages shows a wait
 * dialog and stops monitoring; when setStopDialog arrives it shows the page for page_state and
 * requests that page's parameter set. setDoneDialog starts a ShowMonitoringDashboard task and
 * switches to burst mode, and setdashboard scales incoming values and draws the current page. A
 * page_state of -1, set when leaving, makes the stop callback cancel the task instead of
 * restarting monitoring.
 */
package com.quadefen.ximaindustryapp.pages;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.ShowMonitoringDashboard;
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.services.UsbService;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

/**
 * The callback interfaces of ShowMonitoringDashboard and MainActivity are implemented here;
 * onCreate stores this instance in their static fields, and since each field holds one reference,
 * the most recently created activity is the one that receives the callbacks.
 */
public class MonitoringActivity extends AppCompatActivity implements ShowMonitoringDashboard.onMonitoringReady
        ,MainActivity.onStopMonitor,MainActivity.onConfigMonitorParams,MainActivity.onStartMonitor{
    private ConstraintLayout monitoring_dashboard_layout;
    private ConstraintLayout monitoring_inputoutput_layout;
    private ConstraintLayout monitoring_feedback_layout;
    private ConstraintLayout monitroing_RPM_layout;
    private LinearLayout monitoring_state_layout;
    private LinearLayout monitoring_state_text_layout;
    private LinearLayout monitoring_feedback_state_layout;
    private LinearLayout monitoring_feedback_text_layout;
    private LinearLayout monitoring_feedback_active_layout;
    private TextView monitoring_dashboard_button;
    private TextView monitoring_feedback_button;
    private TextView monitoring_inputoutput_button;
    private TextView monitoring_state;
    private TextView monitoring_setpoint_txt;
    private TextView monitoring_setpoint_max;
    private TextView monitoring_state_txt;
    private TextView monitoring_inputoutput_txt;
    private TextView monitoring_output_txt;
    private TextView monitoring_I1_txt;
    private TextView monitoring_V1_txt;
    private TextView monitoring_V2_txt;
    private TextView monitoring_feedback_state_txt;
    private TextView feedback_state;
    private TextView monitoring_feedback_txt;
    private TextView monitoring_output_I_txt;
    private TextView monitoring_output_F_txt;
    private TextView monitoring_output_FR_txt;
    private TextView monitoring_RPM_txt;
    private TextView monitoring_output_I_max;
    private TextView monitoring_output_F_max;
    private TextView monitoring_RPM_max;
    private TextView monitoring_output_FR_max;
    private TextView monitoring_output_I_min;
    private TextView monitoring_output_F_min;
    private TextView monitoring_output_FR_min;
    private TextView monitoring_RPM_min;
    private ImageView monitoring_drive_state_img;
    private ImageView monitoring_feedback_state_img;
    private ProgressBar monitoring_output_I_progress;
    private ProgressBar monitoring_output_F_progress;
    private ProgressBar monitoring_output_FR_progress;
    private ProgressBar monitoring_RPM_progress;
    private ProgressBar monitoring_I1_progress;
    private ProgressBar monitoring_V1_progress;
    private ProgressBar monitoring_V2_progress;
    private ImageView home_img;
    private ImageView monitoring_drive_start_button;
    private ImageView monitoring_drive_stop_button;
    private ImageView monitoring_drive_plus_button;
    private ImageView monitoring_drive_minus_button;


    /**
     * 0 is the dashboard, 1 inputs/outputs, 2 feedback, and -1 is set by onBackPressed while
     * leaving. setdashboard and setStopDialog both branch on it, so it must be set before
     * stop_dashboard_monitoring is called.
     */
    private int page_state = 0;
    /**
     * Set true in setDoneDialog and false in setStopDialog; this class only writes it.
     */
    private boolean monitoring_status = false;
    /**
     * Counts the 300 ms start retries in onCreate's runnable, which stop after ten; onBackPressed
     * resets it to 0.
     */
    private int monitoring_start_count = 0;
    /**
     * True when the drive's feedback is active: always for DRIVE_TYPE 1, and for DRIVE_TYPE 0 when
     * the feedback parameter is 1 or 2. It switches the third dashboard value from a frequency to
     * a set point and picks byte 13 instead of 16 in the dashboard parameter set.
     */
    private boolean refrence_state=false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitoring);

        // Creating the progress dialog
        Utils.waitdialog = new CustomProgressDialog(MonitoringActivity.this, Utils.Lang_prefs.getString("start_monitoring_message_txt",getResources().getString(R.string.FA_start_monitoring_message_txt)), false);
        // Any exception from show is swallowed so onCreate carries on without the wait dialog;
        // setStartDialog dismisses it later.
        try {
            Utils.waitdialog.show();
        }catch (Exception e){}

        // Resetting to 0 lets the retry runnable below keep sending the start code; setDoneDialog
        // sets 3 and onBackPressed sets 1, and either value ends the retries.
        Utils.MONITORING_PAGE_OPENED=0;
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.main_page_background));
        }

        home_img=findViewById(R.id.home_img);
        TextView connection_txt=findViewById(R.id.connection_txt);
        connection_txt.setText(Utils.Lang_prefs.getString("connected_status_string",getResources().getString(R.string.FA_connected_status_string)));
        // The home icon goes through onBackPressed so the same stop-and-cancel sequence runs as
        // with the system back key.
        home_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ImageView logo=findViewById(R.id.imageview_xima_icon);
        logo.setImageResource(R.drawable.xima_icon);


        // These static fields route the monitoring callbacks to this activity; they must be set
        // before start_dashboard_monitoring at the end of onCreate, or the first replies would
        // reach a different or null receiver.
        ShowMonitoringDashboard.on_dashboard_monitoring_ready=MonitoringActivity.this;
        MainActivity.on_config_monitor_params=MonitoringActivity.this;
        MainActivity.on_stop_monitor=MonitoringActivity.this;
        MainActivity.on_start_monitor=MonitoringActivity.this;
        page_state = 0;

        /** setting default monitoring state (dashboard) */

            /** start monitoring if Not currently start yet*/
            final boolean[] plus_state = {false};
            // One-element arrays let the anonymous listeners flip the flag while the local
            // variables stay effectively final. A long press sets the flag true; the touch
            // listeners further down clear it on release, which stops the 50 ms repeat.
            final boolean[] minus_state = {false};
            // Both handlers use the looper of the thread running onCreate (the main thread), so
            // the repeat runnables they re-post run on the UI thread.
            @SuppressLint("HandlerLeak") Handler plus_handler = new Handler(Looper.myLooper());
            @SuppressLint("HandlerLeak") Handler minus_handler = new Handler(Looper.myLooper());

        // The runnable is posted, so its first run comes after onCreate returns. Any listeners it
        // attaches therefore replace those set later in onCreate on the plus and minus buttons.
        start_monitoring_handler= new Handler();
            start_monitoring_handler.post(new Runnable() {
                public void run() {
                    // While no done callback has set MONITORING_PAGE_OPENED, it writes 11 every
                    // 300 ms, at most ten times (about 3 s). Example: if the drive never answers,
                    // the eleventh run sees a count of 10 and falls through to the else branch
                    // anyway.
                    if(Utils.MONITORING_PAGE_OPENED==0 && monitoring_start_count<10){ // Not started & havent click exit
                        Utils.MONITORING_COMMAND_STATUS=11;
                        start_monitoring_handler.postDelayed(this, 300);
                        monitoring_start_count++;
                    }else{
                        // For delta states 4 and 0, holding plus or minus repeats a step command.
                        // For state 7, each tap sends one step. For any other state the buttons
                        // keep the click listeners that write 3 and 4.
                        if(Utils.MONITORING_START_DELTA_state==4 || Utils.MONITORING_START_DELTA_state==0) {
                            monitoring_drive_plus_button.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // The flag is raised before the first send so the repeat
                                    // runnable started below sees it as true.
                                    plus_state[0] = true;
                                    MonitoringSendCommand(Utils.MONITORING_START_DELTA,0,1);
                                    // The thread only hands the runnable to the UI thread. The
                                    // runnable sends one +1 step and re-posts itself every 50 ms
                                    // while plus_state[0] is true. Example: a one-second hold
                                    // sends the initial step plus about twenty-one more.
                                    new Thread(){
                                        @Override
                                        public void run() {
                                            MonitoringActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (plus_state[0]){
                                                        MonitoringSendCommand(Utils.MONITORING_START_DELTA,0,1);
                                                        plus_handler.postDelayed(this, 50);
                                                    }
                                                }
                                            });
                                        }
                                    }.start();
                                    // Returning true consumes the long click, so no click follows
                                    // when the finger lifts.
                                    return true;
                                }
                            });

                            // Mirror of the plus long press with a -1 step, re-posted on
                            // minus_handler until minus_state[0] is cleared.
                            monitoring_drive_minus_button.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    MonitoringSendCommand(Utils.MONITORING_START_DELTA,0,-1);
                                    minus_state[0] = true;
                                    new Thread(){@Override public void run() {
                                        MonitoringActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                    if (minus_state[0]) {
                                                        MonitoringSendCommand(Utils.MONITORING_START_DELTA,0,-1);
                                                        minus_handler.postDelayed(this, 50);
                                                    }

                                            }
                                        });
                                    }}.start();

                                    // Consuming the long press keeps the click listener from also
                                    // firing on release.
                                    return true;
                                }
                            });
                        }else if(Utils.MONITORING_START_DELTA_state==7) {
                            // Delta state 7 takes one step per tap: +1 here and -1 on minus, each
                            // sent directly instead of through MONITORING_COMMAND_STATUS.
                            monitoring_drive_plus_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MonitoringSendCommand(Utils.MONITORING_START_DELTA,0,1);
                                }
                            });
                            monitoring_drive_minus_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MonitoringSendCommand(Utils.MONITORING_START_DELTA,0,-1);
                                }
                            });
                        }
                    }
                }
            });



        /** find views, set layout direction and texts */
        setup_layout();
        /**
        *set max limits of the monitored parameters from the drive parameters
        */

        try {
            // Each limit reads an index from monitor_drive_parameters_index, looks up that entry
            // in driver_parametersList and parses its first element. Any bad number or index
            // throws into the catch below, which skips the remaining limit and text setup and
            // shows the error dialog. For this drive type the current maximum is twice the
            // parameter value, and slots 1 and 2 share one parameter.
            if (Utils.DRIVE_TYPE == 0) {
                //set monitoring params max limit
                Utils.monitor_params_max[0] = Float.parseFloat(Utils.driver_parametersList.get(Integer.parseInt(Utils.monitor_drive_parameters_index.get(0))).get(0)) * 2;
                Utils.monitor_params_max[1] = Float.parseFloat(Utils.driver_parametersList.get(Integer.parseInt(Utils.monitor_drive_parameters_index.get(1))).get(0));
                Utils.monitor_params_max[2] = Float.parseFloat(Utils.driver_parametersList.get(Integer.parseInt(Utils.monitor_drive_parameters_index.get(1))).get(0));
                Utils.monitor_params_max[3] = Float.parseFloat(Utils.driver_parametersList.get(Integer.parseInt(Utils.monitor_drive_parameters_index.get(2))).get(0));
                // Slots 4–6 and 8 are fixed limits, not read from the drive; slot 7 is not set
                // here.
                Utils.monitor_params_max[4] = 22.0F;
                Utils.monitor_params_max[5] = 12.0F;
                Utils.monitor_params_max[6] = 12.0F;
                Utils.monitor_params_max[8] = 100.0F;

                // The RPM row appears only for DRIVE_TYPE 0; DRIVE_TYPE 1 hides it below.
                monitroing_RPM_layout.setVisibility(View.VISIBLE);
                //set drive feedback_state image
                if(Integer.parseInt(Utils.driver_parametersList.get(Integer.parseInt(Utils.monitor_drive_parameters_index.get(6))).get(0))==0){
                    monitoring_feedback_state_img.setImageResource(R.drawable.feedback_no);
                    refrence_state=false;
                    feedback_state.setText(Utils.Lang_prefs.getString("Monitoring_feedback_state_deactive",getResources().getString(R.string.FA_Monitoring_feedback_state_deactive)));
                    monitoring_feedback_active_layout.setVisibility(View.GONE);
                    monitoring_output_FR_txt.setText(Utils.Lang_prefs.getString("Monitoring_reference_frequency_txt",getResources().getString(R.string.FA_Monitoring_reference_frequency_txt)));
                    // Computed before the decimal loop rescales slot 1, so the text divides the
                    // raw parameter by 10. Example: a raw 500 shows "50.0 Hz".
                    monitoring_output_FR_max.setText(String.valueOf(Utils.monitor_params_max[1] / 10)+" Hz");
                    monitoring_output_FR_min.setText("0 Hz");
                }else if(Integer.parseInt(Utils.driver_parametersList.get(Integer.parseInt(Utils.monitor_drive_parameters_index.get(6))).get(0))==1 || Integer.parseInt(Utils.driver_parametersList.get(Integer.parseInt(Utils.monitor_drive_parameters_index.get(6))).get(0))==2){
                    monitoring_feedback_state_img.setImageResource(R.drawable.feedback_ok);
                    feedback_state.setText(Utils.Lang_prefs.getString("Monitoring_feedback_state_active",getResources().getString(R.string.FA_Monitoring_feedback_state_active)));
                    refrence_state=true;
                    // With feedback active, the third dashboard bar shows a set point on a 0–100
                    // scale instead of a frequency.
                    monitoring_output_FR_txt.setText("Set Point");
                    monitoring_output_FR_min.setText("0");
                    monitoring_output_FR_max.setText("100");
                    monitoring_feedback_active_layout.setVisibility(View.VISIBLE);
                }
            } else if (Utils.DRIVE_TYPE == 1) {
                //set monitoring params max limit
                Utils.monitor_params_max[0] = Float.parseFloat(Utils.driver_parametersList.get(Integer.parseInt(Utils.monitor_drive_parameters_index.get(0))).get(0)) * 2;
                // DRIVE_TYPE 1 takes slots 1, 2 and 3 from the same parameter, so slot 3 (used as
                // the set point maximum on the feedback page) equals the frequency limit.
                Utils.monitor_params_max[1] = Float.parseFloat(Utils.driver_parametersList.get(Integer.parseInt(Utils.monitor_drive_parameters_index.get(1))).get(0));
                Utils.monitor_params_max[2] = Float.parseFloat(Utils.driver_parametersList.get(Integer.parseInt(Utils.monitor_drive_parameters_index.get(1))).get(0));
                Utils.monitor_params_max[3] = Float.parseFloat(Utils.driver_parametersList.get(Integer.parseInt(Utils.monitor_drive_parameters_index.get(1))).get(0));
                Utils.monitor_params_max[4] = 22.0F;
                Utils.monitor_params_max[5] = 12.0F;
                Utils.monitor_params_max[6] = 12.0F;
                Utils.monitor_params_max[8] = 100.0F;

                // This drive type has no RPM row and always treats feedback as active.
                monitroing_RPM_layout.setVisibility(View.GONE);

                monitoring_feedback_state_img.setImageResource(R.drawable.feedback_ok);
                feedback_state.setText(Utils.Lang_prefs.getString("Monitoring_feedback_state_active",getResources().getString(R.string.FA_Monitoring_feedback_state_active)));
                refrence_state=true;
                monitoring_output_FR_txt.setText("Set Point");
                monitoring_output_FR_min.setText("0");
                monitoring_output_FR_max.setText("100");
                monitoring_feedback_active_layout.setVisibility(View.VISIBLE);
            }

        // Divides the first four limits by 1, 10, 100 or 1000 by decimal type; an unknown type
        // string leaves the limit unchanged. Example: a raw current parameter of 100 doubled to
        // 200 with Type_1Des becomes 20.0 A.
        for (int i=0;i<4;i++){
            if(Utils.monitor_drive_parameters_decimaltype.get(i).equals("Type_0Des"))
                Utils.monitor_params_max[i]=Utils.monitor_params_max[i]/1;
            else if(Utils.monitor_drive_parameters_decimaltype.get(i).equals("Type_1Des"))
                Utils.monitor_params_max[i]=Utils.monitor_params_max[i]/10;
            else if(Utils.monitor_drive_parameters_decimaltype.get(i).equals("Type_2Des"))
                Utils.monitor_params_max[i]=Utils.monitor_params_max[i]/100;
            else if(Utils.monitor_drive_parameters_decimaltype.get(i).equals("Type_3Des"))
                Utils.monitor_params_max[i]=Utils.monitor_params_max[i]/1000;
        }

        monitoring_output_I_max.setText( Utils.monitor_params_max[0] + " A");
        monitoring_output_F_max.setText( Utils.monitor_params_max[1] + " Hz");
        // Uses the same factor of 30 that setdashboard applies to the live frequency, so the RPM
        // bar and its label agree. Example: a 50.0 Hz limit shows 1500.0 RPM.
        monitoring_RPM_max.setText( String.valueOf(Utils.monitor_params_max[1] * 30) + " RPM");
        }catch (Exception e){
            // Creating the close button dialog
            TwoButtonDialog twoButtonDialog=new TwoButtonDialog(this, Utils.Lang_prefs.getString("collect_data_error_message",getResources().getString(R.string.FA_collect_data_error_message)),Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt",getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)),Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt",getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)),false);
            twoButtonDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt",getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
            // Cancel only dismisses the dialog; the activity stays open with whatever limits were
            // set before the exception.
            twoButtonDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    twoButtonDialog.dismiss();
                }
            });
            // Any exception from showing the dialog is ignored so onCreate still reaches the
            // listeners and the monitoring start.
            try {
                twoButtonDialog.show();
            }catch (Exception e1){}
        }





        /** button listener */

        monitoring_dashboard_button.setOnClickListener(new View.OnClickListener() {
            // Each tab sets page_state and then stops monitoring; the new page is only laid out
            // and requested when setStopDialog arrives.
            @Override
            public void onClick (View v){
                /** open dashboard layout */
                page_state = 0;
                            // Creating the progress dialog
                            Utils.waitdialog = new CustomProgressDialog(MonitoringActivity.this, Utils.Lang_prefs.getString("start_monitoring_message_txt",getResources().getString(R.string.FA_start_monitoring_message_txt)), false);
                            // Dismissed by setStartDialog once the restarted monitoring reports
                            // back.
                            try {Utils.waitdialog.show();}catch (Exception e){}
                            // page_state must already hold the new value here, because
                            // setStopDialog reads it to pick the layout and parameters.
                            stop_dashboard_monitoring();


            }
        });
        monitoring_inputoutput_button.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick (View v){
                /** open input output layout */
                page_state = 1;
                            Utils.waitdialog = new CustomProgressDialog(MonitoringActivity.this,  Utils.Lang_prefs.getString("start_monitoring_message_txt",getResources().getString(R.string.FA_start_monitoring_message_txt)), false);
                            try {Utils.waitdialog.show();}catch (Exception e){}
                            // page_state 1 makes setStopDialog request the input/output parameter
                            // set.
                            stop_dashboard_monitoring();

            }
        });
        monitoring_feedback_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                /** open feedback layout */
                page_state = 2;
                            Utils.waitdialog = new CustomProgressDialog(MonitoringActivity.this, Utils.Lang_prefs.getString("start_monitoring_message_txt",getResources().getString(R.string.FA_start_monitoring_message_txt)), false);
                            try {Utils.waitdialog.show();}catch (Exception e){}
                            // page_state 2 makes setStopDialog request the feedback parameter set.
                            stop_dashboard_monitoring();

            }
        });




        /** driver start / stop button */
        monitoring_drive_start_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Press writes 1 and release writes 11. Returning true consumes the touch, so no
                // click or long click listener fires on this button.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    Utils.MONITORING_COMMAND_STATUS=1;
                if (event.getAction() == MotionEvent.ACTION_UP)
                    Utils.MONITORING_COMMAND_STATUS=11;
                return true;
            }
        });

        monitoring_drive_stop_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Press writes 2 and release writes 22, consumed the same way as the start button.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    Utils.MONITORING_COMMAND_STATUS=2;
                if (event.getAction() == MotionEvent.ACTION_UP)
                    Utils.MONITORING_COMMAND_STATUS=22;
                return true;
            }
        });
        // release of plus / minus stops the repeated long click commands
        monitoring_drive_plus_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false lets the view still process the event, so the click and long
                // click listeners keep working. Clearing the flag on UP or CANCEL makes the repeat
                // runnable stop re-posting.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (plus_state[0]) plus_state[0] = false;
                }
                return false;
            }
        });
        monitoring_drive_minus_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (minus_state[0]) minus_state[0] = false;
                }
                return false;
            }
        });
        // A tap writes 3 (minus writes 4). For delta state 7 the retry runnable later replaces
        // these listeners with ones that send a step directly.
        monitoring_drive_plus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.MONITORING_COMMAND_STATUS=3;
            }
        });

        monitoring_drive_minus_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.MONITORING_COMMAND_STATUS=4;
            }
        });


        /**start dashboard monitoring*/
        byte[] params = new byte[4];
        // Same parameter set as page 0 in setStopDialog, including the 13/16 choice by
        // refrence_state; changing one without the other makes the first dashboard view differ
        // from a later return to it.
        params[0] = 0;
        params[1] = 1;
        params[3] = 5;
        if(refrence_state){
            params[2] = 13;
        }else{
            params[2] = 16;
        }
        start_dashboard_monitoring(params);

    }
    /**
     * Drives the start retries; it is created on the main thread without a looper argument, so it
     * posts to the main looper.
     */
    Handler start_monitoring_handler;




    /**
     * Must run before onCreate touches any view field, since every field used there is assigned
     * here. It also hides plus and minus on older drive code and applies the chosen font and
     * localized texts.
     */
    public void setup_layout() {
        monitoring_dashboard_layout=(ConstraintLayout)findViewById(R.id.monitoring_dashboard_layout);
        monitoring_state_layout=(LinearLayout)findViewById(R.id.monitoring_state_layout);
        monitoring_state_text_layout=(LinearLayout)findViewById(R.id.monitoring_state_text_layout);
        monitoring_feedback_state_layout=(LinearLayout)findViewById(R.id.monitoring_feedback_state_layout);
        monitoring_feedback_text_layout=(LinearLayout)findViewById(R.id.monitoring_feedback_text_layout);

        // 0 and 1 are Android's left-to-right and right-to-left layout directions. The inner text
        // rows always get the opposite direction of the outer state rows.
        monitoring_state_layout.setLayoutDirection(Utils.layout_direction);
        monitoring_feedback_state_layout.setLayoutDirection(Utils.layout_direction);
        if (Utils.layout_direction==0){
            monitoring_state_text_layout.setLayoutDirection(1);
            monitoring_feedback_text_layout.setLayoutDirection(1);
        }else{
            monitoring_state_text_layout.setLayoutDirection(0);
            monitoring_feedback_text_layout.setLayoutDirection(0);
        }


        monitoring_inputoutput_layout=(ConstraintLayout)findViewById(R.id.monitoring_inputoutput_layout);
        monitoring_feedback_layout=(ConstraintLayout)findViewById(R.id.monitoring_feedback_layout);

        monitroing_RPM_layout=findViewById(R.id.monitroing_RPM_layout);
        monitoring_drive_start_button=(ImageView)findViewById(R.id.monitoring_drive_start_button);
        monitoring_drive_stop_button=(ImageView)findViewById(R.id.monitoring_drive_stop_button);
        monitoring_drive_plus_button=(ImageView)findViewById(R.id.monitoring_drive_plus_button);
        monitoring_drive_minus_button=(ImageView)findViewById(R.id.monitoring_drive_minus_button);

        monitoring_drive_plus_button.setImageResource(R.drawable.plus);
        monitoring_drive_minus_button.setImageResource(R.drawable.minus);

        // Plus and minus are hidden on drive code below 311. Example: 310 hides them, 311 shows
        // them.
        if(Utils.drive_CodeVersion<311){
            monitoring_drive_plus_button.setVisibility(View.GONE);
            monitoring_drive_minus_button.setVisibility(View.GONE);
        }

        monitoring_feedback_active_layout=findViewById(R.id.monitoring_feedback_active_layout);

        monitoring_drive_state_img=findViewById(R.id.monitoring_drive_state_img);
        monitoring_feedback_state_img=findViewById(R.id.monitoring_feedback_state_img);

        monitoring_output_I_progress=findViewById(R.id.monitoring_output_I_progress);
        monitoring_output_F_progress=findViewById(R.id.monitoring_output_F_progress);
        monitoring_output_FR_progress=findViewById(R.id.monitoring_output_FR_progress);
        monitoring_RPM_progress=findViewById(R.id.monitoring_RPM_progress);
        monitoring_I1_progress=findViewById(R.id.monitoring_I1_progress);
        monitoring_V1_progress=findViewById(R.id.monitoring_V1_progress);
        monitoring_V2_progress=findViewById(R.id.monitoring_V2_progress);



        monitoring_dashboard_button=(TextView)findViewById(R.id.monitoring_dashboard_button);
        monitoring_feedback_button=(TextView)findViewById(R.id.monitoring_feedback_button);
        monitoring_inputoutput_button=(TextView)findViewById(R.id.monitoring_inputoutput_button);
        monitoring_state=(TextView)findViewById(R.id.monitoring_state);
        monitoring_state_txt=(TextView)findViewById(R.id.monitoring_state_txt);
        monitoring_inputoutput_txt=(TextView)findViewById(R.id.monitoring_inputoutput_txt);
        monitoring_output_txt=(TextView)findViewById(R.id.monitoring_output_txt);
        monitoring_I1_txt=(TextView)findViewById(R.id.monitoring_I1_txt);
        monitoring_V1_txt=(TextView)findViewById(R.id.monitoring_V1_txt);
        monitoring_V2_txt=(TextView)findViewById(R.id.monitoring_V2_txt);
        monitoring_feedback_state_txt=findViewById(R.id.monitoring_feedback_state_txt);
        feedback_state=(TextView)findViewById(R.id.feedback_state);
        monitoring_setpoint_txt=findViewById(R.id.monitoring_setpoint_txt);
        monitoring_setpoint_max=findViewById(R.id.monitoring_setpoint_max);
        monitoring_feedback_txt=findViewById(R.id.monitoring_feedback_txt);
        monitoring_output_I_txt=findViewById(R.id.monitoring_output_I_txt);
        monitoring_output_I_max=findViewById(R.id.monitoring_output_I_max);
        monitoring_output_I_min=findViewById(R.id.monitoring_output_I_min);
        monitoring_output_F_txt=findViewById(R.id.monitoring_output_F_txt);
        monitoring_output_F_max=findViewById(R.id.monitoring_output_F_max);
        monitoring_output_F_min=findViewById(R.id.monitoring_output_F_min);
        monitoring_output_FR_txt=findViewById(R.id.monitoring_output_FR_txt);
        monitoring_output_FR_max=findViewById(R.id.monitoring_output_FR_max);
        monitoring_output_FR_min=findViewById(R.id.monitoring_output_FR_min);
        monitoring_RPM_txt=findViewById(R.id.monitoring_RPM_txt);
        monitoring_RPM_max=findViewById(R.id.monitoring_RPM_max);
        monitoring_RPM_min=findViewById(R.id.monitoring_RPM_min);



        // Each call fetches the typeface again for the font chosen in Utils.fontManager.
        monitoring_dashboard_button.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_feedback_button.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_inputoutput_button.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_state.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_state_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_inputoutput_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_output_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_I1_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_V1_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_V2_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_feedback_state_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        feedback_state.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_setpoint_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_feedback_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_output_I_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_output_F_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_output_FR_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));
        monitoring_RPM_txt.setTypeface(FontManager.getTypeface(MonitoringActivity.this, Utils.fontManager.getChosenFont()));





        // Each text comes from Utils.Lang_prefs by key, with the FA_ string resource passed as the
        // fallback value to getString.
        monitoring_feedback_state_txt.setText( Utils.Lang_prefs.getString("Monitoring_monitoring_feedback_state_txt",getResources().getString(R.string.FA_Monitoring_monitoring_feedback_state_txt)));
        monitoring_dashboard_button.setText( Utils.Lang_prefs.getString("Monitoring_dashboard_txt",getResources().getString(R.string.FA_Monitoring_dashboard_txt)));
        monitoring_feedback_button.setText( Utils.Lang_prefs.getString("Monitoring_feedback_txt",getResources().getString(R.string.FA_Monitoring_feedback_txt)));
        monitoring_inputoutput_button.setText( Utils.Lang_prefs.getString("Monitoring_in_out_txt",getResources().getString(R.string.FA_Monitoring_in_out_txt)));
        monitoring_output_I_txt.setText( Utils.Lang_prefs.getString("Monitoring_output_current_txt",getResources().getString(R.string.FA_Monitoring_output_current_txt)));
        monitoring_output_F_txt.setText( Utils.Lang_prefs.getString("Monitoring_output_frequency_txt",getResources().getString(R.string.FA_Monitoring_output_frequency_txt)));
        monitoring_output_FR_txt.setText( Utils.Lang_prefs.getString("Monitoring_reference_frequency_txt",getResources().getString(R.string.FA_Monitoring_reference_frequency_txt)));
        monitoring_RPM_txt.setText( Utils.Lang_prefs.getString("Monitoring_motor_speed_txt",getResources().getString(R.string.FA_Monitoring_motor_speed_txt)));
        monitoring_I1_txt.setText( Utils.Lang_prefs.getString("Monitoring_monitoring_I1_txt",getResources().getString(R.string.FA_Monitoring_monitoring_I1_txt)));
        monitoring_V1_txt.setText( Utils.Lang_prefs.getString("Monitoring_monitoring_V1_txt",getResources().getString(R.string.FA_Monitoring_monitoring_V1_txt)));
        monitoring_V2_txt.setText( Utils.Lang_prefs.getString("Monitoring_monitoring_V2_txt",getResources().getString(R.string.FA_Monitoring_monitoring_V2_txt)));
        monitoring_output_txt.setText( Utils.Lang_prefs.getString("Monitoring_monitoring_output_txt",getResources().getString(R.string.FA_Monitoring_monitoring_output_txt)));
        monitoring_inputoutput_txt.setText( Utils.Lang_prefs.getString("Monitoring_monitoring_inputoutput_txt",getResources().getString(R.string.FA_Monitoring_monitoring_inputoutput_txt)));
        monitoring_state_txt.setText( Utils.Lang_prefs.getString("Monitoring_status_txt",getResources().getString(R.string.FA_Monitoring_status_txt)));


    }

    /**set drive input and output state */
    public void set_drive_inputs_outputs(byte[] io_bytes) {
        // Only io_bytes[3] is read, so the array needs at least four entries. Bits 0–4 drive
        // inputs D1–D5, bit 6 relay1 and bit 7 out1; bit 5 is not shown. Example: 0x41 turns on D1
        // and relay1 and all the others off.
        if (IsBitSet(io_bytes[3], 0))
            ((ImageView) findViewById(R.id.monitoring_input_D1)).setImageResource(R.drawable.in_on);
        else
            ((ImageView) findViewById(R.id.monitoring_input_D1)).setImageResource(R.drawable.in_off);

        if (IsBitSet(io_bytes[3], 1))
            ((ImageView) findViewById(R.id.monitoring_input_D2)).setImageResource(R.drawable.in_on);
        else
            ((ImageView) findViewById(R.id.monitoring_input_D2)).setImageResource(R.drawable.in_off);
        if (IsBitSet(io_bytes[3], 2))
            ((ImageView) findViewById(R.id.monitoring_input_D3)).setImageResource(R.drawable.in_on);
        else
            ((ImageView) findViewById(R.id.monitoring_input_D3)).setImageResource(R.drawable.in_off);
        if (IsBitSet(io_bytes[3], 3))
            ((ImageView) findViewById(R.id.monitoring_input_D4)).setImageResource(R.drawable.in_on);
        else
            ((ImageView) findViewById(R.id.monitoring_input_D4)).setImageResource(R.drawable.in_off);
        if (IsBitSet(io_bytes[3], 4))
            ((ImageView) findViewById(R.id.monitoring_input_D5)).setImageResource(R.drawable.in_on);
        else
            ((ImageView) findViewById(R.id.monitoring_input_D5)).setImageResource(R.drawable.in_off);
        // Bit 5 is skipped, so the relay follows bit 6.
        if (IsBitSet(io_bytes[3], 6))
            ((ImageView) findViewById(R.id.monitoring_relay1)).setImageResource(R.drawable.out_on);
        else
            ((ImageView) findViewById(R.id.monitoring_relay1)).setImageResource(R.drawable.out_off);
        if (IsBitSet(io_bytes[3], 7))
            ((ImageView) findViewById(R.id.monitoring_out1)).setImageResource(R.drawable.out_on);
        else
            ((ImageView) findViewById(R.id.monitoring_out1)).setImageResource(R.drawable.out_off);
    }


    /** start dashboard monitoring */
    public void start_dashboard_monitoring(byte[] monitoring_params) {
        // The USB service is used whenever a USB device is marked connected; otherwise the request
        // goes to the Bluetooth service.
        if(Utils.usb_device_connected_status)
            Utils.usbService.setMonitorParams(monitoring_params);
        else
            Utils.bluetoothService.setMonitorParams(monitoring_params);
    }

    /**stop dashboard monitoring*/
    public void stop_dashboard_monitoring() {
        // Sends the no-monitoring mode command first, then writes 6 into
        // MONITORING_COMMAND_STATUS; the new page is started from setStopDialog, not here.
        Log.d("TAG","stop_dashboard_monitoring") ;
        MonitoringSendCommand(Utils.WR_MONITOR_MODE,0,Utils.MONITORING_MODE_NONE);
        Utils.MONITORING_COMMAND_STATUS=6;
    }

    /*
        * status=1:start
        * status=2:stop
        * status=3:up
        * status=4:down
        * status=6:stop monitoring
    */

    @Override
    public void setStartDialog() {
        // The null check and reset make repeated calls harmless and let the next page switch
        // create a fresh dialog.
        Log.d("TAG","setStartDialog") ;
        if (Utils.waitdialog != null) {
            Utils.waitdialog.dismiss();
            Utils.waitdialog = null;
        }
    }

    /**
     * The four values mean different things per page. On page 0 they are current, output
     * frequency, reference frequency or set point, and drive state. On page 1 they are I1, V1, V2
     * and a packed word of I/O bits. On page 2 they are set point and feedback. Raw values are
     * divided by entries of Utils.monitor_params_scale before display.
     */
    @Override
    public void setdashboard(float I_value, float F_value, float FR_value, float state_value) {
        // Progress is value divided by max, times 100, truncated. A current of 12.5 A against a
        // max of 25 gives 50. A NaN result from a zero max casts to 0. A set point is already a
        // fraction, so it is only multiplied by 100.
        if (page_state == 0) {
            // values order : I - Fo - Fr - drive state
            I_value = I_value / Utils.monitor_params_scale[0];
            // Example: a raw 505 with a scale of 10 shows "50.5Hz".
            F_value = F_value / Utils.monitor_params_scale[1];
            // Without feedback the third value is a frequency and shares the output frequency
            // scale; with feedback it uses scale slot 2.
            if(!refrence_state){
                FR_value = FR_value / Utils.monitor_params_scale[1];
            }else{
                FR_value = FR_value / Utils.monitor_params_scale[2];
            }

            // The drive state is scaled too before the 0 and 50 comparisons below, so those
            // compare the scaled value.
            state_value = state_value / Utils.monitor_params_scale[3];


            ((TextView) findViewById(R.id.monitoring_output_I_value)).setText(I_value+"A");
            ((TextView) findViewById(R.id.monitoring_output_F_value)).setText(F_value+"Hz");
            monitoring_output_I_progress.setProgress((int)((I_value/Utils.monitor_params_max[0])*100));
            monitoring_output_F_progress.setProgress((int)((F_value/Utils.monitor_params_max[1])*100));
            monitoring_output_FR_progress.setProgress((int)(refrence_state ? FR_value * 100 : (FR_value/Utils.monitor_params_max[1])*100));
            if(!refrence_state)
                ((TextView) findViewById(R.id.monitoring_output_FR_value)).setText(FR_value+"Hz");
            else if(refrence_state)
                ((TextView) findViewById(R.id.monitoring_output_FR_value)).setText(String.valueOf(FR_value * 100));
            // The RPM bar reuses the frequency ratio, since both the value and its limit are
            // frequency times 30. Example: 25 Hz against a 50 Hz limit gives 50 and shows 750RPM.
            monitoring_RPM_progress.setProgress((int)((F_value/Utils.monitor_params_max[1])*100));
            ((TextView) findViewById(R.id.monitoring_RPM_value)).setText((int)(F_value * 30)+"RPM");
            // A scaled state of 0 shows the stop image, 50 shows the error image, and any other
            // value shows the running image.
            if (state_value == 0) {
                monitoring_drive_state_img.setImageResource(R.drawable.monitoring_stop);
                monitoring_state.setText( Utils.Lang_prefs.getString("Monitoring_mmonitoring_state_stop_txt",getResources().getString(R.string.FA_Monitoring_mmonitoring_state_stop_txt)));
            }else if(state_value==50){
                monitoring_drive_state_img.setImageResource(R.drawable.monitoring_error);
                monitoring_state.setText( Utils.Lang_prefs.getString("Monitoring_mmonitoring_state_error_txt",getResources().getString(R.string.FA_Monitoring_mmonitoring_state_error_txt)));
            }else{
                monitoring_drive_state_img.setImageResource(R.drawable.monitoring_start);
                monitoring_state.setText( Utils.Lang_prefs.getString("Monitoring_mmonitoring_state_start_txt",getResources().getString(R.string.FA_Monitoring_mmonitoring_state_start_txt)));
            }
        }else if (page_state == 1) {
            // Input/output page: the first three values are scaled by slots 4–6 and compared
            // against the fixed 22 and 12 limits set in onCreate.
            I_value = I_value / Utils.monitor_params_scale[4];
            float V1_value = F_value / Utils.monitor_params_scale[5];
            float V2_value = FR_value / Utils.monitor_params_scale[6];
            ((TextView) findViewById(R.id.monitoring_I1_value)).setText(String.valueOf(I_value));
            ((TextView) findViewById(R.id.monitoring_V1_value)).setText(String.valueOf(V1_value));
            ((TextView) findViewById(R.id.monitoring_V2_value)).setText(String.valueOf(V2_value));
            monitoring_I1_progress.setProgress((int)((I_value/Utils.monitor_params_max[4])*100));
            monitoring_V1_progress.setProgress((int)((V1_value/Utils.monitor_params_max[5])*100));
            monitoring_V2_progress.setProgress((int)((V2_value/Utils.monitor_params_max[6])*100));
            // The fourth value is truncated to an int and split into bytes so
            // set_drive_inputs_outputs can test its bits.
            set_drive_inputs_outputs(UsbService.intToByteArray((int) state_value));
        } else if (page_state == 2) {
            // DRIVE_TYPE 0 scales set point and feedback by slots 8 and 9 and treats the set point
            // as a fraction. DRIVE_TYPE 1 leaves the set point raw and shows it against slot 3.
            // Example: 30 against a limit of 60 gives progress 50. Other drive types show the raw
            // values.
            if(Utils.DRIVE_TYPE==0) {
                I_value = I_value / Utils.monitor_params_scale[8];     // SetPoint
                F_value = F_value / Utils.monitor_params_scale[9];     //  feedback
                ((ProgressBar) findViewById(R.id.monitoring_setpoint_progress)).setProgress((int) (I_value * 100));
            }else if(Utils.DRIVE_TYPE==1){
                monitoring_setpoint_max.setText(String.valueOf(Utils.monitor_params_max[3]));
                ((ProgressBar) findViewById(R.id.monitoring_setpoint_progress)).setProgress((int) (I_value/Utils.monitor_params_max[3] * 100));
            }
            ((TextView) findViewById(R.id.monitoring_setpoint_value)).setText(String.valueOf(I_value));
            ((TextView) findViewById(R.id.monitoring_feedback_value)).setText(String.valueOf(F_value));

            ((ProgressBar) findViewById(R.id.monitoring_feedback_progress)).setProgress((int) (F_value * 100));


        }

    }




    @Override
    public void onBackPressed() {
        // Setting 1 ends the start retries, and page_state -1 must come before
        // stop_dashboard_monitoring so setStopDialog cancels the task instead of restarting a
        // page.
        Utils.MONITORING_PAGE_OPENED=1;
        monitoring_start_count=0;
        page_state = -1;
        stop_dashboard_monitoring();
        // Any exception from the cancel is ignored so the activity still finishes.
        try{
            if(showMonitoringDashboard!=null)
                showMonitoringDashboard.cancel(true);
        }catch (Exception e){}
            super.onBackPressed();
    }

    /**
     * Created by setDoneDialog and cancelled on leaving, both here and in setStopDialog when
     * page_state is -1.
     */
    ShowMonitoringDashboard showMonitoringDashboard;
    @Override
    public void setStopDialog() {
        Log.d("TAG","setStopDialog") ;
        monitoring_status=false;
        // When leaving, the task is cancelled and the reference is cleared 100 ms later instead of
        // a new parameter set being sent.
        if(page_state==-1){
            if(showMonitoringDashboard!=null)
                showMonitoringDashboard.cancel(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMonitoringDashboard = null;
                }
            }, 100);
        }else{
            byte[] params = new byte[4];
            // The selected tab gets a gray background and the others white, and only the matching
            // layout is visible.
            if(page_state==0) {
                monitoring_dashboard_button.setBackground(getResources().getDrawable(R.drawable.radius_right_border_gray));
                monitoring_feedback_button.setBackground(getResources().getDrawable(R.drawable.radius_left_border_white));
                monitoring_inputoutput_button.setBackgroundColor(getResources().getColor(R.color.white));
                monitoring_dashboard_layout.setVisibility(View.VISIBLE);
                monitoring_inputoutput_layout.setVisibility(View.GONE);
                monitoring_feedback_layout.setVisibility(View.GONE);
                /**start dashboard monitoring params**/
                params[0] = 0;
                // Same dashboard parameter set as sent at the end of onCreate.
                params[1] = 1;
                params[3] = 5;
                if(refrence_state){
                    params[2] = 13;
                }else{
                    params[2] = 16;
                }
            }else if(page_state==1) {
                monitoring_dashboard_button.setBackground(getResources().getDrawable(R.drawable.radius_right_border_white));
                monitoring_feedback_button.setBackground(getResources().getDrawable(R.drawable.radius_left_border_white));
                monitoring_inputoutput_button.setBackgroundColor(getResources().getColor(R.color.PageGrayBackgroundColor));
                monitoring_dashboard_layout.setVisibility(View.GONE);
                monitoring_inputoutput_layout.setVisibility(View.VISIBLE);
                monitoring_feedback_layout.setVisibility(View.GONE);
                /*** start Input output monitor parameters***/
                params[0] = 12;
                // Input/output parameter set; setdashboard reads the fourth returned value as I/O
                // bits on this page.
                params[1] = 10;
                params[2] = 11;
                params[3] = 8;
            }else if(page_state==2) {
                monitoring_dashboard_button.setBackground(getResources().getDrawable(R.drawable.radius_right_border_white));
                monitoring_feedback_button.setBackground(getResources().getDrawable(R.drawable.radius_left_border_gray));
                monitoring_inputoutput_button.setBackgroundColor(getResources().getColor(R.color.white));
                monitoring_dashboard_layout.setVisibility(View.GONE);
                monitoring_inputoutput_layout.setVisibility(View.GONE);
                monitoring_feedback_layout.setVisibility(View.VISIBLE);
                /*** start feedback monitor parameters***/
                params[0] = 13;
                // Feedback parameter set; on this page setdashboard reads the first two returned
                // values as set point and feedback.
                params[1] = 14;
                params[2] = 11;
                params[3] = 4;
            }
            // All three branches fill the four bytes before this send; page_state only takes 0–2
            // in this branch.
            start_dashboard_monitoring(params);
        }
    }

    @Override
    public void setDoneDialog() {
        Log.d("TAG","setDoneDialog") ;
        // 3 ends the start retries in onCreate's runnable, which stop whenever the value is not 0.
        Utils.MONITORING_PAGE_OPENED=3;
        // A new ShowMonitoringDashboard is made on each call. If execute throws, a fresh unstarted
        // instance replaces the reference so later cancel calls have a target.
        try{
        showMonitoringDashboard = new ShowMonitoringDashboard(this);
        showMonitoringDashboard.execute();
        }catch(Exception e){
            showMonitoringDashboard = new ShowMonitoringDashboard(this);
        }
        // Burst mode is requested only after the task has been started.
        MonitoringSendCommand(Utils.WR_MONITOR_MODE,0,Utils.MONITORING_MODE_BURST);
        monitoring_status=true;
    }

    public void MonitoringSendCommand(byte command,int value,int situation) {
        // Same transport choice as start_dashboard_monitoring, so commands and parameter sets
        // always go over the same link.
        if(Utils.usb_device_connected_status)
            Utils.usbService.SendCommand(command,value,situation);
        else
            Utils.bluetoothService.SendCommand(command,value,situation);
    }


    /**check if bit in payload is on or off*/
    public boolean IsBitSet(byte b, final int pos) {
        // The byte is sign-extended to an int, but the mask has only bit pos set, so bit 7 still
        // tests correctly. Example: (byte)0x80 at pos 7 gives -128 & 128 = 128, so true.
        return (b & (1 << pos)) != 0;
    }
}
