/*
 * Keeps application-wide static state that screens, services and dialogs read and write directly:
 * server API settings, preference key names, drive command byte codes, Bluetooth and USB
 * connection flags and buffers, parameter and alarm lists, and monitoring scales. Nothing here is
 * synchronized or reset, so values persist for the life of the process until some caller
 * overwrites them. The two dialog factories take their texts from Lang_prefs, falling back to
 * string resources, so Lang_prefs must be assigned before either is called. unbindDrawables walks
 * a view tree to detach background drawables and empty every view group.
 */
package com.quadefen.ximaindustryapp.utilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.PostApiInterface;
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.services.BluetoothService;
import com.quadefen.ximaindustryapp.services.UsbService;

import java.util.ArrayList;

public class Utils {

    /**
     * Null until assigned; serverErrorDialog and serverDataErrorDialog call getString on it, so
     * calling them earlier throws NullPointerException.
     */
    public static SharedPreferences Lang_prefs;

    public static PostApiInterface apiInterface;
    public static String baseURL = "http://api.example:8050/api/v1/appapi/";
    public static int layout_direction,sms_verification_code;
    public static String chosen_language = "Fa";
    public static int MONITORING_MODE_NONE = 0;
    public static int MONITORING_MODE_BURST = 2;
    /**
     * Copies MONITORING_MODE_NONE once, at class initialization, so it starts at 0; later changes
     * to MONITORING_MODE_NONE do not carry over.
     */
    public static int MONITORING_COMMAND_STATUS = MONITORING_MODE_NONE;
    public static int MONITORING_PAGE_OPENED = 0;

    //shared preferences keys
    public static String PREFS_NAME = "XIMA_SHARED_DATA", PREFS_LANG = "XIMA_LANG_DATA",
                        PREFS_CHOSEN_LANGUAGE = "APP_CHOSEN_LANGUAGE",
                        PREFS_PHONE_NUMBER = "PHONE_NUMBER",
                        PREFS_PARAM_NAME = "PARAM_NAME_", PREFS_PARAM_TYPE = "PARAM_TYPE_",
                        PREFS_PARAM_MONITORING = "PARAM_MONITORING_", PREFS_DRIVE_INFO = "DRIVE_INFO_",
                        PREFS_DRIVE_USE = "DRIVE_USE_", PREFS_LAST_DRIVE_CONNECTED = "LAST_DRIVE_CONNECTED";


    public static boolean closing_app = false;
    // drive command codes
    public static byte GO_TO_BOOT = (byte) 0xA9,
                        RD_PASS = (byte) 0xA0,
                        RD_PARAM =  (byte) 0xA1,
                        WR_PARAM =  (byte) 0xA2,
                        CMD_RD_GROUPS = (byte) 0xAA,
                        CMD_RD_PARAM_RANGE = (byte) 0xB0,
                        WR_MONITOR_CONFIG = (byte) 0xA4,
                        WR_MONITOR_MODE = (byte) 0xA3,
                        RD_MONITOR = (byte) 0xA8,
                        RD_DISCONNECT = (byte) 0xA8,
                        RD_PARAM2 = (byte) 0xAB,
                        MONITORING_START_DELTA = (byte) 0xAF,
                        MONITORING_START_RUN = (byte) 0xAE,
                        RD_START_UPGRADE = (byte) 0xA5,
                        RD_XIMA_PARAMS_1 = (byte) 0xA6,
                        RD_XIMA_PARAMS_2 = (byte) 0xA7;
    /**
     * The two USB flags start with opposite values: the connection flag is false while the
     * device-connected flag is true.
     */
    public static boolean usb_connection_status = false,usb_device_connected_status = true;
    public static int     MONITORING_START_RUN_COMMAND = 0x04,
                        MONITORING_STOP_RUN_COMMAND = 0x01;
    public static String  About_us_Address = "http://company.example/AboutUs";
    public static String Contact_us_Number = "02100000000",PHONE_NUMBER,User_Data;


    public static int DRIVE_TYPE = 0,chosen_page_after_bluetooth_connect = 0;
    //if it is offline mode true else false
    public static boolean OFFLINE_MODE = false;
    public static int retry_counter = 0,retry_counter_treshhold = 15;
    public static int password_check = 0,password_user = 0,password_default = 0, password_administrator = 2846;
    public static boolean programming = false,program_started = false;
    public static int handler_delay = 8000,MONITORING_START_DELTA_state = 0;
    /**
     * Eight bytes, all zero until written.
     */
    public static byte[] dashboard_data = new byte[8];
    public static ArrayList<String> offline_single_driver_parametersList = new ArrayList<>();

    //for Bluetooth connection
    public static BluetoothService bluetoothService = null;
    /**
     * All four Bluetooth flags start false.
     */
    public static boolean mBound = false,bluetooth_ymodem_send_data_status = false,
                          bluetooth_ymodem_end_of_programming = false,gattUpdateReceiver_register_status = false;
    public static int bluetooth_go_to_boot_status = 0;
    /**
     * Fixed 1029-byte buffer, zero-filled at class load; data written into it stays there until
     * overwritten.
     */
    public static byte[] bluetooth_ymodem_send_data = new byte[1029];
    public static int bluetooth_ymodem_last_sending_data = 0;
    public static boolean bluetooth_sending_data_status = false;
    public static int bluetooth_packet_size = 400;
    /**
     * Null until some caller assigns an array, so reading it first throws NullPointerException.
     */
    public static byte[] bluetooth_sending_cached_data;
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothDevice bluetoothDevice;
    public static int REQUEST_ENABLE_BT = 15;
    /**
     * Twelve bytes, sized as 3 * 4, zero-filled at class load.
     */
    public static byte[] drive_micro_uid = new byte[3 * 4];
    public static String drive_micro_uid_string = "";
    public static String drive_use = "";
    /**
     * All three model and version fields start at -1 rather than 0.
     */
    public static int drive_CodeVersion = -1,drive_ModelNumber = -1,last_drive_ModelNumber = -1;
    public static int drive_number = -1;
    public static boolean drive_subscribed=false;
    public static int drive_parameterlist_size = -1;
    public static UsbService usbService = null;
    //contains Dashboard parameters names list
    public static ArrayList<ArrayList<String>> driver_parametersList = new ArrayList<>();
    //contains Dashboard parameters value
    public static ArrayList<String> driver_parametersListValues = new ArrayList<>();
    //contains monitor page parameters list
    public static ArrayList<ArrayList<String>> monitor_parametersList = new ArrayList<>();
//    stores parameter array which edited in monitor page
    public static ArrayList<String> monitor_drive_parameters_index = new ArrayList<>();
//    stores parameter array decimal type which edited in monitor page
    public static ArrayList<String> monitor_drive_parameters_decimaltype = new ArrayList<>();
    /**
     * Both alarm lists start empty and are shared by every caller, so entries accumulate until
     * cleared.
     */
    public static ArrayList<Integer> alarm_data = new ArrayList<>();
    public static ArrayList<String> alarm_table = new ArrayList<>();
    //current time
    public static String currenttime;
    //usb progress dialog pointer
    public static CustomProgressDialog waitdialog;
    /**
     * Default text for the progress dialog; it is a fixed literal, not read from Lang_prefs.
     */
    public static String progress_dialog_txt = "در حال اتصال به درایو ...";
    public static String datapath = "";
//    each index specifies each monitor group parameter index in driver_parametersList
    public static ArrayList<ArrayList<String>> driver_paramGroups = new ArrayList<>();
    /**
     * Arrays of boxed Float, so each of the 12 slots is null until set; unboxing an unset slot
     * into a float throws NullPointerException.
     */
    public static Float monitor_params_scale[] = new Float[12];
    public static Float monitor_params_max[] = new Float[12];
    /**
     * Shared instance; since chosenFont is static, it sees the same selection as any other
     * FontManager.
     */
    public static FontManager fontManager = new FontManager();
    public static String path;

    /***
     * This method unbinds views from Drawable resources
     * @param view views to unbind from Drawable resources
     */
    public static void unbindDrawables(View view) {
        // Any exception during the walk ends it early and is discarded, so the method always
        // returns normally and may leave part of the tree untouched.
        try {
            if (view != null) {
                // Clearing the callback stops the background drawable from calling back into this
                // view.
                if (view.getBackground() != null) {
                    view.getBackground().setCallback(null);
                }
                if (view instanceof ViewGroup) {
                    // Children are visited before removeAllViews runs; removing first would make
                    // getChildCount return 0 and their drawables would never be unbound.
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        unbindDrawables(((ViewGroup) view).getChildAt(i));
                    }
                    ((ViewGroup) view).removeAllViews();
                }
            }
        } catch (Exception e) {

        }
    }

    /***
     * this method makes a TwoButtonDialog reporting a server error
     * @param CONTEXT context to deploy the dialog
     * @return the dialog
     */
    public static TwoButtonDialog serverErrorDialog(Context CONTEXT){
        final TwoButtonDialog twoButtonDialog;
        // Each text is read from Lang_prefs under its key, falling back to the matching string
        // resource when the key is absent; the final argument is true here, where
        // serverDataErrorDialog passes false.
        twoButtonDialog = new TwoButtonDialog(
                CONTEXT,
                Lang_prefs.getString("server_error", CONTEXT.getResources().getString(R.string.FA_server_error)),
                Lang_prefs.getString("TwoButtonDialog_ok_txt", CONTEXT.getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)),
                Lang_prefs.getString("TwoButtonDialog_offline_txt", CONTEXT.getResources().getString(R.string.FA_TwoButtonDialog_offline_txt)),
                true
        );
        twoButtonDialog.setTitle(Lang_prefs.getString("TwoButtonDialog_error_title_txt", CONTEXT.getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
        // Only the cancel button gets a listener here, and it just dismisses the dialog; this
        // method sets no behavior for the other button.
        twoButtonDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                twoButtonDialog.dismiss();
            }
        });
        return twoButtonDialog;
    }

    /***
     * this method makes a TwoButtonDialog when data from response json are incomplete
     * @param CONTEXT context to deploy the dialog
     * @return the dialog
     */
    public static TwoButtonDialog serverDataErrorDialog(Context CONTEXT){
        final TwoButtonDialog twoButtonDialog;
        // Same construction as serverErrorDialog except for the message key and the final false
        // argument.
        twoButtonDialog = new TwoButtonDialog(
                CONTEXT,
                Lang_prefs.getString("collect_data_error_message", CONTEXT.getResources().getString(R.string.FA_collect_data_error_message)),
                Lang_prefs.getString("TwoButtonDialog_ok_txt", CONTEXT.getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)),
                Lang_prefs.getString("TwoButtonDialog_offline_txt", CONTEXT.getResources().getString(R.string.FA_TwoButtonDialog_offline_txt)),
                false
        );
        twoButtonDialog.setTitle(Lang_prefs.getString("TwoButtonDialog_error_title_txt", CONTEXT.getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
        // As in serverErrorDialog, the cancel button only dismisses the dialog.
        twoButtonDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                twoButtonDialog.dismiss();
            }
        });
        return twoButtonDialog;
    }
}
