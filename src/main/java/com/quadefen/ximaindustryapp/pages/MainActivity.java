/*
 * Runs the home screen that links to a drive over USB serial or Bluetooth LE, identifies it, and
 * opens a page for each function tile. A connect tap asks for the drive's identity on a retry
 * timer. The "GetUidDone" reply reaches MyHandler or BluetoothHandler, which pass through
 * get_parameters, cached preferences or the Retrofit lookups to DeviceConnected_changes and the
 * connected layout. Each tile stores its target in chosen_page_transition and reads values, and
 * go_after_get_params opens that target when they arrive. The upgrade tiles put the drive into
 * boot mode and open UpgradeActivity with its drive number. State is shared through static Utils
 * fields, and onResume binds both services while onPause unbinds them.
 */
package com.quadefen.ximaindustryapp.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.broooapps.otpedittext2.OnCompleteListener;
import com.broooapps.otpedittext2.OtpEditText;
import com.google.gson.JsonElement;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.APIClient;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.PostApiInterface;
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.services.BluetoothService;
import com.quadefen.ximaindustryapp.services.UsbService;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    private ImageView ic_menu;

    private DrawerLayout drawerLayout;
    private LinearLayout menu_account_info_layout, menu_tutorial_layout, menu_info_layout, menu_contact_layout, menu_logout_layout;
    private LinearLayout parameters_layout, monitor_layout, transfer_layout, alarm_layout, upgrade_layout, info_layout, main_disconnected_upgrade_layout, main_download_file_layout;
    private ConstraintLayout disconnected_main_layout;

    /**
     * DeviceConnected_changes, getDriveInfo and getParamDescByMN hide disconnected_layout and show
     * connected_layout. deviceDisconnectedChanges swaps them back, so after either call exactly
     * one of the two is visible.
     */
    private LinearLayout connected_layout, disconnected_layout, main_offline_setparameters_layout, disconnected_transfer_layout;
    private RelativeLayout connect_button_layout;

    //Drive parameters
    private String driveParameterType;
    /**
     * JSON array text of the drive's parameter definitions, set by DeviceConnected_changes. Each
     * element is read for ParamName, Index, Decimals and GroupParam. Because it is static it
     * outlives this activity, and deviceDisconnectedChanges and clean_data set it back to null.
     */
    private static String driveParameter;
    private JSONArray paramsjsonArray;
    /**
     * The GroupParam value of each definition, kept in the same order as the array.
     */
    private ArrayList<String> driveParamsArray;

    /**
     * Server JSON for the current model. driveInfo comes from GetDriveInfo and is handed to
     * DriveInfoActivity. driveDesc comes from GetParamDescByMN and supplies the fault table in
     * create_alarm_parameters. Both are also cached in preferences, keyed by model number.
     */
    private static String driveInfo = "", driveDesc = "";

    /**
     * Assigned in onCreate before any listener can fire. get_parameters, DeviceConnected_changes,
     * getDriveInfo and getParamDef read their caches through it.
     */
    private static SharedPreferences prefs;

    /**
     * Retry counter for the identity request after a connect tap. It is reset to 0 when a tap
     * starts and again when the error dialog appears.
     */
    private int timeout_connect_drive = 0;
    /**
     * Counts boot-mode retries. Each boot loop shows its final dialog once the counter has reached
     * 4, then resets it to 0.
     */
    private int timeoutBootDrive = 0;

    //USB

    private static UsbDevice chosen_usb;
    /**
     * Serial devices found by createUsbDeviceList. Every connect path uses element 0, so with
     * several adapters the first one in the service map's iteration order is chosen.
     */
    private ArrayList<UsbDevice> usbdevice_list = new ArrayList<UsbDevice>();

    //Firmware upgrade

    private boolean upgrade_state = false;
    /**
     * upgrade_state above keeps the USB boot loops writing MTData while it is true. upgrade_cancel
     * is set by the wait dialog's cancel button in the disconnected USB boot path, so that the
     * retry round does not bring the go-to-boot prompt back.
     */
    private boolean upgrade_cancel = false;

    /**
     * Names the page to open once a reply arrives. go_after_get_params handles ParameterActivity,
     * DriveInfoActivity, MonitoringActivity, AlarmActivity and TransferActivity. The offline
     * GetUidDone branch handles TransferActivity and OfflineParameterActivity. An empty value
     * matches none of them, so nothing opens.
     */
    private String chosen_page_transition = "";



    //Listeners

    public static onStartGettingParameters on_start_getting_parameters;
    /**
     * Static callback slots that other screens can fill; this class only calls them. Static
     * references start as null. This one is called after a what-4 message has marked a
     * set-parameter dialog finished, so the values are read again.
     */
    public interface onStartGettingParameters {
        void getAllParameters();
    }

    public static onSetParams on_set_params;
    /**
     * Called for both the SetAllParamsDone and the SetParamsDone replies.
     */
    public interface onSetParams {
        void setParamDialog();
    }

    public static onConfigMonitorParams on_config_monitor_params;
    /**
     * Called for the ConfigMonitorParamsDone reply.
     */
    public interface onConfigMonitorParams {
        void setDoneDialog();
    }

    public static onStopMonitor on_stop_monitor;
    /**
     * Called for the StopMonitor reply. Exceptions from this call are caught in both handlers.
     */
    public interface onStopMonitor {
        void setStopDialog();
    }

    public static onStartMonitor on_start_monitor;
    /**
     * Called for the StartMonitor reply. Exceptions from this call are caught in both handlers.
     */
    public interface onStartMonitor {
        void setStartDialog();
    }

    public static onGetParams on_get_params;
    /**
     * Called by go_after_get_params when ParameterActivity, OfflineParameterActivity or
     * TransferActivity is on top of the task.
     */
    public interface onGetParams {
        void start_showParams();
    }

    public static onYmodem_start onYmodemStart;
    /**
     * Called when the reply string is ymodem.
     */
    public interface onYmodem_start {
        void start_ymodem();
    }

    //Bluetooth

    private ServiceConnection bluetoothConnection = new ServiceConnection() {

        // Only the first binding, when Utils holds no service, takes the service from the binder,
        // gives it bluetoothHandler and initializes Bluetooth. Later bindings, such as the one in
        // every onResume, keep the existing service and its handler, and only refresh the status
        // icon when a link is up. Logout nulls the shared reference, so the next binding takes the
        // first branch again.
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("logd", "onServiceConnected(ComponentName name, IBinder service) ");
            if (Utils.bluetoothService == null) {
                Utils.bluetoothService = ((BluetoothService.LocalBinder) service).getService();
                Utils.bluetoothService.setHandler(bluetoothHandler);
                Log.d("logd", "Utils.bluetoothService.setHandler(bluetoothHandler)");
                if (Utils.bluetoothService != null) {
                    Utils.bluetoothService.initializeBluetooth(MainActivity.this);
                }
            }else {
                if (Utils.bluetoothService.checkConnection()) {
                    createConnectIcon();
                }
            }

        }

        // Clearing the shared reference makes the next onServiceConnected take the service again
        // and install this screen's handler.
        public void onServiceDisconnected(ComponentName className) {
            Utils.bluetoothService = null;
        }

    };

    /**
     * Reacts to the Bluetooth service's broadcasts. It is registered in onResume with
     * makeGattUpdateIntentFilter and unregistered in onPause, so it runs while this screen is in
     * the foreground.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            // A new GATT link only switches the status indicator. Identifying the drive waits for
            // a connect or upgrade action.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                createConnectIcon();
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // The screen is reset to the disconnected state first. When the exit dialog has
                // set closing_app, the disconnect also clears the adapter and receiver flags and
                // finishes this activity.
                deviceDisconnectedChanges();
                try {
                    if (Utils.closing_app) {
                        Utils.gattUpdateReceiver_register_status = false;
                        Utils.bluetoothAdapter = null;
                        MainActivity.this.finish();
                    }
                } catch (Exception ex) { }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)){
                // Walks every GATT service and characteristic and picks the two the link uses by a
                // substring of the UUID text. A UUID containing 6e43 becomes the read
                // characteristic and is read once; one containing 6e42 becomes the send
                // characteristic. A UUID containing both gets both roles. If none matches, neither
                // role is set here. The lists filled alongside stay local to this call.
                String uuid = null;

                ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
                ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
                ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

                // Loops through available GATT Services.
                for (BluetoothGattService gattService : Utils.bluetoothService.getSupportedGattServices()) {
                    HashMap<String, String> currentServiceData = new HashMap<String, String>();
                    uuid = gattService.getUuid().toString();
                    gattServiceData.add(currentServiceData);

                    ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                            new ArrayList<HashMap<String, String>>();
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            gattService.getCharacteristics();
                    ArrayList<BluetoothGattCharacteristic> charas =
                            new ArrayList<BluetoothGattCharacteristic>();

                    // Loops through available Characteristics.
                    for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        charas.add(gattCharacteristic);
                        HashMap<String, String> currentCharaData = new HashMap<String, String>();
                        uuid = gattCharacteristic.getUuid().toString();
                        if (uuid.contains("6e43")) {
                            Log.d("logd","6e43");
                            Utils.bluetoothService.setReadChar(gattCharacteristic);
                            Utils.bluetoothService.readCharacteristic(gattCharacteristic);
                        }
                        if (uuid.contains("6e42")) {
                            Log.d("logd","6e42");
                            Utils.bluetoothService.setSendChar(gattCharacteristic);
                        }

                        gattCharacteristicGroupData.add(currentCharaData);
                    }
                    mGattCharacteristics.add(charas);
                    gattCharacteristicData.add(gattCharacteristicGroupData);
                }

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Each data-available broadcast turns on notifications for the read characteristic
                // chosen during service discovery.
                Utils.bluetoothService.setCharacteristicNotification(Utils.bluetoothService.get_readChar(), true);
            } else if ("com.example.bluetooth.le.ACTION_DATA_SENT".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_RECEIVED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_MTU_CHANGED".equals(action)) {

                final Handler mHandler = new Handler();
                Runnable mTask = new Runnable() {

                    @Override
                    public void run() {

                        // Resumes the action that started the scan: 1 is the connect button, 2 the
                        // disconnected upgrade tile, 0 nothing. It runs 200 ms after the MTU
                        // change and is then reset to 0. The scan's wait dialog closes first;
                        // the resumed action shows its own.
                        if (Utils.waitdialog != null) {
                            Utils.waitdialog.dismiss();
                        }
                        if (Utils.chosen_page_after_bluetooth_connect == 1) {
                            connect_button_layout.performClick();
                        } else if (Utils.chosen_page_after_bluetooth_connect == 2) {
                            main_disconnected_upgrade_layout.performClick();
                        }
                        Utils.chosen_page_after_bluetooth_connect = 0;
                    }
                };
                mHandler.postDelayed(mTask, 200);
            }
        }
    };

    private static int timeout_counter;
    /**
     * Handler for the USB service, installed by usbConnection. It is created in onCreate, which
     * runs before the binding made in onResume.
     */
    private MyHandler mHandler;
    /**
     * Handler for the Bluetooth service, given to it only on the service's first connection. Its
     * context field, which is this activity, also starts UpgradeActivity in the boot paths.
     */
    private BluetoothHandler bluetoothHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImageView imageView_xima_icon = findViewById(R.id.imageview_xima_icon);
        imageView_xima_icon.setImageResource(R.drawable.xima_icon);

        // Clears drive state that static Utils fields keep from an earlier session. Afterwards an
        // empty UID and -1 numbers mean no drive is identified: the identity loops wait for
        // drive_micro_uid_string to become non-empty, and the boot loops wait for drive_number to
        // leave -1.
        Utils.drive_subscribed = false;

        Intent intent = getIntent();
        String command = "";

        timeoutBootDrive = 0;
        Utils.drive_number = -1;
        Utils.drive_micro_uid = new byte[12];
        Utils.drive_micro_uid_string = "";
        Utils.drive_CodeVersion = -1;
        Utils.drive_ModelNumber = -1;
        upgrade_state = false;

       // A missing extras bundle or command key throws inside the try and yields an empty command,
       // which matches no case below.
       if (intent != null) {
           try {
               command = intent.getExtras().get("command").toString();
           } catch (Exception e) {
               command = "";
           }
       }

        Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor exists only from API 21 (Lollipop), hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.main_page_background));
        }

        // setup_layout must run before the listeners below, because they dereference the views it
        // looks up. createDisconnectIcon then sets the starting status.
        setup_layout();
        createDisconnectIcon();
        // May show a dialog whose cancel button finishes this activity.
        locationEnabled();

        //Account Data

        try {
            // User_Data is read as a JSON object with Name and Phone, and spaces are stripped from
            // the phone, so "12 34" shows as "1234". A malformed or empty string is caught and
            // leaves both fields as laid out.
            JSONObject userjsonObject = new JSONObject(Utils.User_Data);

            menu_user_name.setText(userjsonObject.get("Name").toString());
            menu_user_phone.setText(userjsonObject.get("Phone").toString().replace(" ",""));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }

        // prefs is static, so each new instance assigns it again here.
        prefs = getSharedPreferences(Utils.PREFS_NAME, MODE_PRIVATE);

        if (Utils.bluetoothService == null) {
            Log.d("TAG","bindService");
        }

        // The path is chosen by transport. With a USB device marked present, the button reopens
        // the serial port and polls for the drive's identity. Otherwise it uses a connected
        // Bluetooth link, or it scans and lets the MTU-changed broadcast click this button again.
        // Any exception in the handler is swallowed.
        connect_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    if (Utils.usb_device_connected_status) {

                        // The identity is cleared so the polling loop below waits for a fresh
                        // reply instead of stopping on a UID left from an earlier drive.
                        timeout_connect_drive = 0;
                        Utils.programming = false;
                        Utils.drive_micro_uid_string = "";
                        Utils.drive_CodeVersion = -1;
                        Utils.drive_ModelNumber = -1;

                        // Disabled here and re-enabled by the task posted below one second later,
                        // which absorbs repeated taps.
                        connect_button_layout.setEnabled(false);
                        try {


                            createUsbDeviceList();

                            // With no serial device listed, nothing is sent and no dialog appears;
                            // only the one-second re-enable still runs.
                            if (usbdevice_list.size() > 0) {
                                // An open port is closed first, so connectDevice opens it again
                                // with the settings assigned next.
                                if (UsbService.serialPort != null) {
                                    UsbService.serialPort.close();
                                    UsbService.SERVICE_CONNECTED = false;
                                }

                                // 125000 baud with Parity 1 is the setting this class uses for
                                // every non-boot conversation with the drive. The boot paths
                                // switch to 115200 with Parity 0.
                                UsbService.BAUD_RATE = 125000;
                                UsbService.Parity = 1;

                                chosen_usb = usbdevice_list.get(0);
                                Utils.usbService.connectDevice(usbdevice_list.get(0));

                                // Emptied so values from a previous drive are not counted by
                                // getAllParameters.
                                Utils.driver_parametersList = new ArrayList<>();
                                Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.progress_dialog_txt, false);
                                try {
                                    Utils.waitdialog.show();
                                } catch (Exception ex) { }


                                // Monitoring is turned off first, then the identity is requested.
                                // MyHandler receives the reply as GetUidDone.
                                Utils.usbService.SendCommand(Utils.WR_MONITOR_MODE, 0, Utils.MONITORING_MODE_NONE);
                                Utils.usbService.SendCommand(Utils.RD_XIMA_PARAMS_1, 0, 0);
                                final Handler handler = new Handler();

                                // Polls every 500 ms while no UID has arrived. Runs 1 to 15 resend
                                // the request; run 16, about 8 s after the tap, gives up with the
                                // error dialog. Once drive_micro_uid_string is set, the loop ends
                                // without further action and the GetUidDone handler carries on.
                                Runnable mTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Utils.drive_micro_uid_string.equals("")) {
                                            if (timeout_connect_drive < 15 ) {
                                                Utils.usbService.SendCommand(Utils.RD_XIMA_PARAMS_1, 0, 0);
                                                handler.postDelayed(this, 500);
                                                timeout_connect_drive = timeout_connect_drive+1;
                                            } else {
                                                if (Utils.waitdialog != null) {
                                                    Utils.waitdialog.dismiss();
                                                }
                                                timeout_connect_drive = 0;
                                                TwoButtonDialog errorDialog = new TwoButtonDialog(MainActivity.this, Utils.Lang_prefs.getString("connection_error_message", getResources().getString(R.string.FA_connection_error_message)), Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt", getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt", getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)), true);
                                                errorDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt", getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                                                // OK clicks the connect button again, which restarts
                                                // the whole sequence with a zeroed counter.
                                                errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        errorDialog.dismiss();
                                                        connect_button_layout.performClick();
                                                    }
                                                });

                                                errorDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        errorDialog.dismiss();
                                                    }
                                                });

                                                try {
                                                    errorDialog.show();
                                                } catch (Exception e) { }
                                            }
                                        }
                                    }
                                };

                                handler.postDelayed(mTask, 500);
                            }
                        } catch (Exception ex) {
                            TwoButtonDialog errorDialog = new TwoButtonDialog(MainActivity.this, Utils.Lang_prefs.getString("connection_error_message", getResources().getString(R.string.FA_connection_error_message)), Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt", getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt", getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)), true);
                            errorDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt", getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                            errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    errorDialog.dismiss();
                                    connect_button_layout.performClick();
                                }
                            });

                            errorDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    errorDialog.dismiss();
                                }
                            });

                            try {
                                errorDialog.show();
                            } catch (Exception e) { }
                        }


                        Runnable task = new Runnable() {
                            public void run() {
                                connect_button_layout.setEnabled(true);
                            }
                        };

                        new Handler().postDelayed(task, 1000);

                    } else {
                        // An existing Bluetooth link skips scanning: monitoring is switched off
                        // and the drive ID is requested.
                        if (Utils.bluetoothService.checkConnection()) {
                            Utils.bluetoothService.SendCommand(Utils.WR_MONITOR_MODE, 0, Utils.MONITORING_MODE_NONE);

                            Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("connect_to_drive_txt", getResources().getString(R.string.FA_connect_to_drive_txt)), false);
                            // Cancel only closes the dialog. The polling loop below keeps running
                            // until a UID arrives or it gives up.
                            Utils.waitdialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.waitdialog.dismiss();
                                }
                            });
                            try {
                                Utils.waitdialog.show();
                            } catch (Exception e) { }


                            Utils.drive_micro_uid_string = "";
                            Utils.drive_CodeVersion = -1;
                            Utils.drive_ModelNumber = -1;
                            timeout_connect_drive = 0;

                            Utils.bluetoothService.getDriveID();
                            final Handler handler = new Handler();

                            // Same loop as the USB case but at 1000 ms: up to 15 resends of
                            // getDriveID, then the error dialog at about 16 s.
                            Runnable mTask = new Runnable() {
                                @Override
                                public void run() {
                                    if (Utils.drive_micro_uid_string.equals("")) {
                                        if (timeout_connect_drive < 15) {
                                            Utils.bluetoothService.getDriveID();
                                            handler.postDelayed(this, 1000);
                                            timeout_connect_drive = timeout_connect_drive+1;
                                        } else {
                                            if (Utils.waitdialog != null) {
                                                Utils.waitdialog.dismiss();
                                            }
                                            timeout_connect_drive = 0;
                                            TwoButtonDialog errorDialog = new TwoButtonDialog(MainActivity.this, Utils.Lang_prefs.getString("connection_error_message", getResources().getString(R.string.FA_connection_error_message)), Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt", getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt", getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)), true);
                                            errorDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt", getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                                            errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    errorDialog.dismiss();
                                                    connect_button_layout.performClick();
                                                }
                                            });

                                            errorDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    errorDialog.dismiss();
                                                }
                                            });

                                            try {
                                                errorDialog.show();
                                            } catch (Exception e) { }
                                        }
                                    }
                                }
                            };

                            handler.postDelayed(mTask, 1000);
                        } else {
                            // Records that the scan came from this button, so the MTU-changed
                            // handler clicks it again once the link is ready.
                            Utils.chosen_page_after_bluetooth_connect = 1;
                            Utils.bluetoothService.scanDevice(MainActivity.this, true);
                            Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("connecting_bluetooth_message", getResources().getString(R.string.FA_connecting_bluetooth_message)), false);
                            Utils.waitdialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.waitdialog.dismiss();
                                }
                            });
                            try {
                                Utils.waitdialog.show();
                            } catch (Exception e) { }
                        }
                        // Both Bluetooth branches also disable the button for one second.
                        connect_button_layout.setEnabled(false);
                        Runnable task = new Runnable() {
                            public void run() {
                                connect_button_layout.setEnabled(true);
                            }
                        };

                        new Handler().postDelayed(task, 1000);

                    }
                } catch(Exception e2) {}
            }
        });

        main_download_file_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, BootFileDownloadActivity.class);
                startActivity(intent);
            }
        });

        // The disconnected upgrade tile always asks for confirmation before disconnectedBootSetup.
        // The USB boot retry round and the MTU-changed handler click this tile to start over.
        main_disconnected_upgrade_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("logd", "upgrade_buttonclicked");
                goToBootPermissionDialog(false);
            }
        });

        // The connected upgrade tile is debounced for one second like the other tiles.
        upgrade_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade_layout.setEnabled(false);
                goToBootPermissionDialog(true);

                Runnable task = new Runnable() {
                    public void run() {
                        upgrade_layout.setEnabled(true);
                    }
                };

                new Handler().postDelayed(task, 1000);
            }
        });

        disconnected_transfer_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosen_page_transition = "TransferActivity";
                // On USB the port is reopened and the drive's identity asked; its GetUidDone
                // reply opens TransferActivity, which checks files against that identity.
                if (Utils.usb_device_connected_status) {
                    offline_usb_connect();
                    Utils.usbService.SendCommand(Utils.RD_XIMA_PARAMS_1, 0, 0);
                } else {

                    // Without a Bluetooth link the connect button is clicked instead. Its
                    // GetUidDone reply, in offline mode, opens TransferActivity because
                    // chosen_page_transition is already set.
                    if(!Utils.bluetoothService.checkConnection()) {
                        connect_button_layout.performClick();
                    } else {
                        Intent intent = new Intent(MainActivity.this, TransferActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // Shows the wait dialog, then requests the drive password. The RD_PASS reply runs the
        // password check and requests group 0, and the CMD_RD_GROUPS reply opens
        // OfflineParameterActivity.
        main_offline_setparameters_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                chosen_page_transition = "OfflineParameterActivity";
                Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("device_get_parameters_message", getResources().getString(R.string.FA_device_get_parameters_message)), false);
                try {
                    Utils.waitdialog.show();
                } catch (Exception e) { }

                if (Utils.usb_device_connected_status) {
                    offline_usb_connect();

                    final Handler handler = new Handler();
                    Runnable mTask = new Runnable() {
                        @Override
                        public void run() {

                            // get_pass is sent 500 ms after offline_usb_connect has reopened the
                            // port.
                            Utils.usbService.get_pass();
                        }
                    };
                    handler.postDelayed(mTask, 500);
                } else {
                    // Without a Bluetooth link the connect button is clicked instead. Its later
                    // GetUidDone reply sees chosen_page_transition and requests group 0 directly,
                    // skipping the password request.
                    if(!Utils.bluetoothService.checkConnection()) {
                        connect_button_layout.performClick();
                    } else {
                        Utils.bluetoothService.getPass();
                    }
                }

            }
        });

        // openDrawer(END) throws when no drawer view sits at that edge, and the catch opens the
        // START drawer instead.
        ic_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    drawerLayout.openDrawer(Gravity.END);
                } catch (Exception e) {
                    drawerLayout.openDrawer(Gravity.START);
                }

            }
        });

        // Uses the same drawer call as the menu icon, then opens AcountInfoActivity.
        menu_account_info_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    drawerLayout.openDrawer(Gravity.END);
                } catch (Exception e) {
                    drawerLayout.openDrawer(Gravity.START);
                }

                Intent intent = new Intent(MainActivity.this, AcountInfoActivity.class);

                startActivity(intent);
            }
        });

        menu_info_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens About_us_Address in whatever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.About_us_Address));
                startActivity(intent);
            }
        });

        menu_contact_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL fills the dialer with Contact_us_Number without placing the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", Utils.Contact_us_Number, null)));
            }
        });

        menu_logout_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the session in memory and the stored phone number; commit writes
                // synchronously before this activity finishes. The next MainActivity hands the
                // Bluetooth service its own handler.
                Utils.PHONE_NUMBER = "";
                Utils.User_Data = "";
                Utils.bluetoothService = null;

                SharedPreferences settings = getSharedPreferences(Utils.PREFS_NAME, MODE_PRIVATE);
                settings.edit().remove(Utils.PREFS_PHONE_NUMBER).commit();

                Intent intent = new Intent(MainActivity.this, LoginActivity.class);

                startActivity(intent);
                finish();

            }
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });


        // Created here because usbConnection and bluetoothConnection hand these handlers to the
        // services. The bindings happen in onResume, which always follows onCreate.
        mHandler = new MyHandler(this);
        bluetoothHandler = new BluetoothHandler(this);

        // Each connected tile records its target first, because go_after_get_params reads
        // chosen_page_transition when the getAllParameters reply arrives. It then reads all
        // values, sized by drive_parameterlist_size as set in DeviceConnected_changes.
        parameters_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parameters_layout.setEnabled(false);

                chosen_page_transition = "ParameterActivity";
                getAllParameters(Utils.drive_parameterlist_size);

                Runnable task = new Runnable() {
                    public void run() {
                        parameters_layout.setEnabled(true);
                    }
                };

                new Handler().postDelayed(task, 1000);
            }
        });

        // Same sequence as the parameter tile; the reply opens DriveInfoActivity with the cached
        // server info.
        info_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                info_layout.setEnabled(false);

                chosen_page_transition = "DriveInfoActivity";
                getAllParameters(Utils.drive_parameterlist_size);

                Runnable task = new Runnable() {
                    public void run() {
                        info_layout.setEnabled(true);
                    }
                };

                new Handler().postDelayed(task, 1000);
            }
        });

        // Same sequence; go_after_get_params builds the monitor tables before MonitoringActivity
        // opens.
        monitor_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monitor_layout.setEnabled(false);

                chosen_page_transition = "MonitoringActivity";
                getAllParameters(Utils.drive_parameterlist_size);

                Runnable task = new Runnable() {
                    public void run() {
                        monitor_layout.setEnabled(true);
                    }
                };

                new Handler().postDelayed(task, 1000);
            }
        });

        // Over USB the alarm values come from the full parameter read. Over Bluetooth a history
        // request is sent, and BluetoothHandler opens AlarmActivity on the getHistoryParameters
        // reply.
        alarm_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarm_layout.setEnabled(false);

                chosen_page_transition = "AlarmActivity";

                if (Utils.usb_device_connected_status) {
                    getAllParameters(Utils.drive_parameterlist_size);
                } else {
                    Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("alarm_message", getResources().getString(R.string.FA_alarm_message)), false);
                    Utils.waitdialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.waitdialog.dismiss();
                        }
                    });
                    try {
                        Utils.waitdialog.show();
                    } catch (Exception e) { }
                    Utils.bluetoothService.getHistoryParameters(MainActivity.this);
                }

                Runnable task = new Runnable() {
                    public void run() {
                        alarm_layout.setEnabled(true);
                    }
                };

                new Handler().postDelayed(task, 1000);
            }
        });

        // Same sequence; the reply opens TransferActivity with the definitions as extra data.
        transfer_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                transfer_layout.setEnabled(false);

                chosen_page_transition = "TransferActivity";
                getAllParameters(Utils.drive_parameterlist_size);

                Runnable task = new Runnable() {
                    public void run() {
                        transfer_layout.setEnabled(true);
                    }
                };

                new Handler().postDelayed(task, 1000);
            }
        });


        // An intent carrying command=disconnect starts this screen in its disconnected state.
        if (command.equals("disconnect")) {
            deviceDisconnectedChanges();
        }

        // Files go to a subdirectory named String in the app-specific external directory when
        // storage is mounted, otherwise to internal files. datapath always ends with a slash so
        // file names can be appended.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File path = getExternalFilesDir("String");
            Utils.datapath = path.getAbsolutePath() + "/";
        } else {
            File path = getFilesDir();
            Utils.datapath = path.getAbsolutePath() + "/";
        }

    }

    /**
     * Looks up every view the listeners use and applies Utils.layout_direction, the chosen font
     * and the language strings. Each text reads a key from Lang_prefs and falls back to the
     * matching FA_ resource string when the key is absent.
     */
    void setup_layout() {

        ic_menu = findViewById(R.id.menu_img);

        drawerLayout = findViewById(R.id.drawerlayout);

        parameters_layout = findViewById(R.id.main_parameter_layout);
        monitor_layout = findViewById(R.id.main_monitor_layout);
        transfer_layout = findViewById(R.id.main_transfer_layout);
        alarm_layout = findViewById(R.id.main_alarm_layout);
        upgrade_layout = findViewById(R.id.main_upgrade_layout);
        info_layout = findViewById(R.id.main_info_layout);

        menu_account_info_layout = findViewById(R.id.menu_account_info_layout);
        menu_tutorial_layout = findViewById(R.id.menu_tutorial_layout);
        menu_info_layout = findViewById(R.id.menu_info_layout);
        menu_contact_layout = findViewById(R.id.menu_contact_layout);
        menu_logout_layout = findViewById(R.id.menu_logout_layout);

        connected_layout = findViewById(R.id.connected_layout);
        disconnected_layout = findViewById(R.id.disconnected_layout);
        connect_button_layout = findViewById(R.id.connect_button_layout);

        main_disconnected_upgrade_layout = findViewById(R.id.main_disconnected_upgrade_layout);
        disconnected_main_layout = findViewById(R.id.disconnected_main_layout);
        disconnected_transfer_layout = findViewById(R.id.disconnected_transfer_layout);
        main_download_file_layout = findViewById(R.id.main_download_file_layout);
        main_offline_setparameters_layout = findViewById(R.id.main_offline_setparameters_layout);


        connect_button_text = findViewById(R.id.connect_button_text);


        main_disconnected_upgrade_layout.setLayoutDirection(Utils.layout_direction);
        disconnected_main_layout.setLayoutDirection(Utils.layout_direction);
        disconnected_transfer_layout.setLayoutDirection(Utils.layout_direction);
        main_download_file_layout.setLayoutDirection(Utils.layout_direction);
        main_offline_setparameters_layout.setLayoutDirection(Utils.layout_direction);

        // OFFLINE_MODE swaps the disconnected area. Offline, the connect panel and the download
        // tile hide and the offline transfer and set-parameter tiles show; online it is the
        // reverse.
        if (Utils.OFFLINE_MODE) {
            disconnected_main_layout.setVisibility(View.GONE);
            main_download_file_layout.setVisibility(View.GONE);

            disconnected_transfer_layout.setVisibility(View.VISIBLE);
            main_offline_setparameters_layout.setVisibility(View.VISIBLE);

        } else {
            disconnected_main_layout.setVisibility(View.VISIBLE);
            main_download_file_layout.setVisibility(View.VISIBLE);

            disconnected_transfer_layout.setVisibility(View.GONE);
            main_offline_setparameters_layout.setVisibility(View.GONE);

        }
        info_layout.setLayoutDirection(Utils.layout_direction);
        alarm_layout.setLayoutDirection(Utils.layout_direction);
        transfer_layout.setLayoutDirection(Utils.layout_direction);
        monitor_layout.setLayoutDirection(Utils.layout_direction);
        parameters_layout.setLayoutDirection(Utils.layout_direction);
        upgrade_layout.setLayoutDirection(Utils.layout_direction);



        parameter_main_txt = findViewById(R.id.main_parameter_main_txt);
        parameter_sub_txt = findViewById(R.id.main_parameter_sub_txt);

        monitor_main_txt= findViewById(R.id.main_monitor_main_layout);
        monitor_sub_txt= findViewById(R.id.main_monitor_sub_layout);

        transfer_main_txt= findViewById(R.id.main_transfer_main_layout);
        transfer_sub_txt= findViewById(R.id.main_transfer_sub_layout);

        alarm_main_txt = findViewById(R.id.main_alarm_main_layout);
        alarm_sub_txt = findViewById(R.id.main_alarm_sub_layout);

        info_main_txt = findViewById(R.id.main_info_main_layout);
        info_sub_txt = findViewById(R.id.main_info_sub_layout);

        upgrade_main_txt = findViewById(R.id.main_upgrade_main_layout);
        upgrade_sub_txt = findViewById(R.id.main_upgrade_sub_layout);

        menu_user_name = findViewById(R.id.menu_user_name);
        menu_user_phone = findViewById(R.id.menu_user_phone);

        menu_account_info_txt = findViewById(R.id.menu_account_info_txt);
        menu_tutorial_txt = findViewById(R.id.menu_tutorial_txt);
        menu_info_txt = findViewById(R.id.menu_info_txt);
        menu_contact_txt = findViewById(R.id.menu_contact_txt);
        menu_logout_txt = findViewById(R.id.menu_logout_txt);

        main_disconnected_upgrade_main_layout= findViewById(R.id.main_disconnected_upgrade_main_layout);
        main_disconnected_upgrade_sub_layout = findViewById(R.id.main_disconnected_upgrade_sub_layout);

        disconnected_main_txt= findViewById(R.id.disconnected_main_txt);
        disconnected_sub_txt = findViewById(R.id.disconnected_sub_txt);

        disconnected_transfer_main_layout = findViewById(R.id.disconnected_transfer_main_layout);
        disconnected_transfer_sub_layout = findViewById(R.id.disconnected_transfer_sub_layout);

        main_download_file_main_layout = findViewById(R.id.main_download_file_main_layout);
        main_download_file_sub_layout = findViewById(R.id.main_download_file_sub_layout);

        main_offline_setparameters_main_layout = findViewById(R.id.main_offline_setparameters_main_layout);
        main_offline_setparameters_sub_layout = findViewById(R.id.main_offline_setparameters_sub_layout);


        parameter_main_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        parameter_sub_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        monitor_main_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        monitor_sub_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        transfer_main_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        transfer_sub_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        alarm_main_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        alarm_sub_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        upgrade_main_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        upgrade_sub_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        info_main_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        info_sub_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        menu_user_name.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        menu_user_phone.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        menu_account_info_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        menu_tutorial_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        menu_info_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        menu_contact_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        menu_logout_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        main_disconnected_upgrade_main_layout.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        main_disconnected_upgrade_sub_layout.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        disconnected_main_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        disconnected_sub_txt.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        disconnected_transfer_main_layout.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        disconnected_transfer_sub_layout.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        main_download_file_main_layout.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        main_download_file_sub_layout.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        main_offline_setparameters_main_layout.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        main_offline_setparameters_sub_layout.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));
        connect_button_text.setTypeface(FontManager.getTypeface(MainActivity.this, Utils.fontManager.getChosenFont()));


        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);

        disconnected_sub_txt.setText(Utils.Lang_prefs.getString("disconnected_string", getResources().getString(R.string.FA_disconnected_string)));
        disconnected_main_txt.setText(Utils.Lang_prefs.getString("connect_to_drive_txt", getResources().getString(R.string.FA_connect_to_drive_txt)));
        main_disconnected_upgrade_sub_layout.setText(Utils.Lang_prefs.getString("upgrade_the_drive_sub_txt", getResources().getString(R.string.FA_upgrade_the_drive_sub_txt)));
        main_disconnected_upgrade_main_layout.setText(Utils.Lang_prefs.getString("upgrade_the_drive_main_txt", getResources().getString(R.string.FA_upgrade_the_drive_main_txt)));

        parameter_main_txt.setText(Utils.Lang_prefs.getString("main_parameter_main_txt", getResources().getString(R.string.FA_main_parameter_main_txt)));
        parameter_sub_txt.setText(Utils.Lang_prefs.getString("main_parameter_sub_txt", getResources().getString(R.string.FA_main_parameter_sub_txt)));
        monitor_main_txt.setText(Utils.Lang_prefs.getString("main_monitor_main_layout", getResources().getString(R.string.FA_main_monitor_main_layout)));
        monitor_sub_txt.setText(Utils.Lang_prefs.getString("main_monitor_sub_layout", getResources().getString(R.string.FA_main_monitor_sub_layout)));
        transfer_main_txt.setText(Utils.Lang_prefs.getString("main_transfer_main_layout", getResources().getString(R.string.FA_main_transfer_main_layout)));
        transfer_sub_txt.setText(Utils.Lang_prefs.getString("main_transfer_sub_layout", getResources().getString(R.string.FA_main_transfer_sub_layout)));

        // The offline transfer tile reuses the connected transfer tile's strings.
        disconnected_transfer_main_layout.setText(Utils.Lang_prefs.getString("main_transfer_main_layout", getResources().getString(R.string.FA_main_transfer_main_layout)));
        disconnected_transfer_sub_layout.setText(Utils.Lang_prefs.getString("main_transfer_sub_layout", getResources().getString(R.string.FA_main_transfer_sub_layout)));

        upgrade_main_txt.setText(Utils.Lang_prefs.getString("main_upgrade_main_layout", getResources().getString(R.string.FA_main_upgrade_main_layout)));
        upgrade_sub_txt.setText(Utils.Lang_prefs.getString("main_upgrade_sub_layout", getResources().getString(R.string.FA_main_upgrade_sub_layout)));

        alarm_main_txt.setText(Utils.Lang_prefs.getString("main_alarm_main_layout", getResources().getString(R.string.FA_main_alarm_main_layout)));
        alarm_sub_txt.setText(Utils.Lang_prefs.getString("main_alarm_sub_layout", getResources().getString(R.string.FA_main_alarm_sub_layout)));
        info_main_txt.setText(Utils.Lang_prefs.getString("main_info_main_layout", getResources().getString(R.string.FA_main_info_main_layout)));
        info_sub_txt.setText(Utils.Lang_prefs.getString("main_info_sub_layout", getResources().getString(R.string.FA_main_info_sub_layout)));

        menu_account_info_txt.setText(Utils.Lang_prefs.getString("menu_account_info_txt", getResources().getString(R.string.FA_menu_account_info_txt)));
        menu_tutorial_txt.setText(Utils.Lang_prefs.getString("menu_tutorial_txt", getResources().getString(R.string.FA_menu_tutorial_txt)));
        menu_info_txt.setText(Utils.Lang_prefs.getString("menu_info_txt", getResources().getString(R.string.FA_menu_info_txt)));
        menu_contact_txt.setText(Utils.Lang_prefs.getString("menu_contact_txt", getResources().getString(R.string.FA_menu_contact_txt)));
        menu_logout_txt.setText(Utils.Lang_prefs.getString("menu_logout_txt", getResources().getString(R.string.FA_menu_logout_txt)));

        main_download_file_main_layout.setText(Utils.Lang_prefs.getString("main_download_file_main_txt", getResources().getString(R.string.FA_main_download_file_main_txt)));
        main_download_file_sub_layout.setText(Utils.Lang_prefs.getString("main_download_file_sub_txt", getResources().getString(R.string.FA_main_download_file_sub_txt)));

        // The offline set-parameter tile reuses the parameter tile's strings.
        main_offline_setparameters_main_layout.setText(Utils.Lang_prefs.getString("main_parameter_main_txt", getResources().getString(R.string.FA_main_parameter_main_txt)));
        main_offline_setparameters_sub_layout.setText(Utils.Lang_prefs.getString("main_parameter_sub_txt", getResources().getString(R.string.FA_main_parameter_sub_txt)));

        connect_button_text.setText(Utils.Lang_prefs.getString("bluetooth_connect_button", getResources().getString(R.string.FA_bluetooth_connect_button)));

        // Lets the disconnected status text scroll when it overflows its view.
        disconnected_sub_txt.setMovementMethod(new ScrollingMovementMethod());
    }

    private TextView parameter_main_txt, parameter_sub_txt;

    private TextView monitor_main_txt, monitor_sub_txt;

    private TextView transfer_main_txt, transfer_sub_txt;

    private TextView alarm_main_txt, alarm_sub_txt;

    private TextView info_main_txt, info_sub_txt;

    private TextView upgrade_main_txt, upgrade_sub_txt;

    private TextView connect_button_text;

    private TextView menu_user_name, menu_user_phone;

    private TextView menu_account_info_txt, menu_tutorial_txt, menu_info_txt, menu_contact_txt, menu_logout_txt;

    private TextView main_disconnected_upgrade_main_layout, main_disconnected_upgrade_sub_layout;

    private TextView disconnected_main_txt, disconnected_sub_txt;

    private TextView disconnected_transfer_main_layout, disconnected_transfer_sub_layout;

    private TextView main_download_file_main_layout, main_download_file_sub_layout;
    private TextView main_offline_setparameters_main_layout, main_offline_setparameters_sub_layout;

    /**
     * Confirms entry to boot mode. OK routes to connectedBootSetup when called from the connected
     * tile (true) or to disconnectedBootSetup otherwise. Cancel only closes the dialog.
     */
    private void goToBootPermissionDialog(boolean connected) {
        TwoButtonDialog goToBootDialog = new TwoButtonDialog(MainActivity.this, Utils.Lang_prefs.getString("TwoButtonDialog_gotoboot_pressed_txt", getResources().getString(R.string.FA_TwoButtonDialog_gotoboot_pressed_txt)), Utils.Lang_prefs.getString("bluetooth_device_dialog_ok", getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt", getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)), true);

        goToBootDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_gotoboot_pressed_title", getResources().getString(R.string.FA_TwoButtonDialog_gotoboot_pressed_title)));
        goToBootDialog.ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBootDialog.dismiss();
                if (connected) {
                    connectedBootSetup();
                } else {
                    disconnectedBootSetup();
                }
            }
        });

        goToBootDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBootDialog.dismiss();
            }
        });

        try {
            goToBootDialog.show();
        } catch (Exception e) { }

    }

    /**
     * Clears the drive identity, then reopens the first serial device at 125000 baud with Parity
     * 1, so the identity or password request that follows starts fresh. With no device nothing is
     * opened, and any exception is swallowed.
     */
    private void offline_usb_connect () {

        Utils.programming = false;
        Utils.drive_micro_uid_string = "";
        Utils.drive_CodeVersion = -1;
        Utils.drive_ModelNumber = -1;

        try {

            createUsbDeviceList();

            if (usbdevice_list.size() > 0) {
                if (UsbService.serialPort != null) {
                    UsbService.serialPort.close();
                    UsbService.SERVICE_CONNECTED = false;
                }

                UsbService.BAUD_RATE = 125000;
                UsbService.Parity = 1;
                chosen_usb = usbdevice_list.get(0);
                Utils.usbService.connectDevice(usbdevice_list.get(0));
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Location counts as off only when both the GPS and the network provider report disabled; a
     * provider check that throws counts as disabled. OK opens the location settings, and cancel
     * closes this activity.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private void locationEnabled() {
        LocationManager lm = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        if(!gps_enabled && !network_enabled) {
            TwoButtonDialog errorDialog = new TwoButtonDialog(MainActivity.this, Utils.Lang_prefs.getString("location_off_error", getResources().getString(R.string.FA_location_off_error)), Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt", getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt", getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)), true);
            errorDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt", getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
            errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                }
            });

            errorDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                    finish();
                }
            });

            try {
                errorDialog.show();
            } catch (Exception e) { }
        }
    }

    /**
     * Puts an identified drive into boot mode. Over USB it sends go-to-boot on the current link,
     * reopens the port at 115200 baud with Parity 0, and writes MTData every 3 s while
     * upgrade_state is true. MyHandler clears that flag when a drive-number line arrives. Over
     * Bluetooth it repeats goToBoot until drive_number is set or the counter runs out.
     */
    private void connectedBootSetup() {

        // Set first, so the handlers read any reply that matches no command string as a
        // drive-number line.
        Utils.programming = true;

        if (Utils.usb_device_connected_status) {

            // Sent with the old link settings, before the port is reopened for boot.
            Utils.usbService.gotToBoot();

            upgrade_state = true;

            Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("go_to_boot_message", getResources().getString(R.string.FA_go_to_boot_message)), false);

            try {
                Utils.waitdialog.show();
            } catch (Exception e) { }

            createUsbDeviceList();
            if (usbdevice_list.size() > 0) {
                if (UsbService.serialPort != null) {
                    UsbService.serialPort.close();
                    UsbService.SERVICE_CONNECTED = false;
                }

                UsbService.BAUD_RATE = 115200;
                UsbService.Parity = 0;
                chosen_usb = usbdevice_list.get(0);
                Utils.usbService.connectDevice(usbdevice_list.get(0));

                final Handler handler = new Handler();
                // The first write comes 500 ms after reconnecting. A write that throws shows the
                // boot error toast and retries after 2 s. A run that finds upgrade_state false
                // stops the loop.
                Runnable mTask = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (upgrade_state) {
                                Utils.programming = true;

                                Utils.usbService.write("MTData".getBytes());

                                handler.postDelayed(this, 3000);
                            }

                        } catch (Exception ex) {
                            Toasty.error(MainActivity.this,  Utils.Lang_prefs.getString("boot_error_message", getResources().getString(R.string.FA_boot_error_message)), Toast.LENGTH_LONG).show();
                            handler.postDelayed(this, 2000);
                        }
                    }
                };
                handler.postDelayed(mTask, 500);
            }
        } else {

            try {

                if (Utils.bluetoothService.checkConnection()) {

                    Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("go_to_boot_message", getResources().getString(R.string.FA_go_to_boot_message)), false);

                    try {
                        Utils.waitdialog.show();
                    } catch (Exception e) { }

                    Log.d("logd", "upgrade_state");

                    Utils.programming = true;
                    // Status 2 is set before each goToBoot in this path. The disconnected
                    // Bluetooth path sets 1 before setAppBaudrate instead.
                    Utils.bluetooth_go_to_boot_status = 2;

                    Utils.bluetoothService.goToBoot();
                    final Handler handler = new Handler(Looper.myLooper());
                    // Runs 0.5 s after the tap and every 0.5 s after that. The first four runs
                    // count 1 to 4 and resend goToBoot while drive_number is -1; a run that finds
                    // drive_number set stops silently. The fifth run, about 2.5 s after the tap,
                    // resets the counter and offers to continue with last_drive_ModelNumber.
                    Runnable mTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if  (timeoutBootDrive < 4) {
                                    timeoutBootDrive = timeoutBootDrive + 1;

                                    if (Utils.drive_number == -1) {
                                        Utils.bluetooth_go_to_boot_status = 2;
                                        Utils.bluetoothService.goToBoot();

                                        handler.postDelayed(this, 500);
                                    }
                                } else {
                                    timeoutBootDrive = 0;
                                    if (Utils.waitdialog != null) {
                                        Utils.waitdialog.dismiss();
                                    }

                                    String bootError = Utils.Lang_prefs.getString("boot_error_message", getResources().getString(R.string.FA_boot_error_message));
                                    String continue_txt = "";
                                    if (Utils.chosen_language.equals("Fa")) {
                                        continue_txt = getResources().getString(R.string.FA_TwoButtonDialog_continue_txt) + String.valueOf(Utils.last_drive_ModelNumber);
                                    }else {
                                        continue_txt = getResources().getString(R.string.EN_TwoButtonDialog_continue_txt) + ": " + String.valueOf(Utils.last_drive_ModelNumber);
                                    }

                                    // The message ends with last_drive_ModelNumber, the number
                                    // Continue will adopt.
                                    TwoButtonDialog continueDialog = new TwoButtonDialog(MainActivity.this,Utils.Lang_prefs.getString("Continue with Drive number: ", getResources().getString(R.string.FA_TwoButtonDialog_continue_drive_num_txt)) + " " + String.valueOf(Utils.last_drive_ModelNumber) ,Utils.Lang_prefs.getString("Continue", getResources().getString(R.string.FA_TwoButtonDialog_continue_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt", getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)), true);

                                    continueDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt", getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                                    continueDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            continueDialog.dismiss();
                                        }
                                    });
                                    continueDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            continueDialog.dismiss();

                                            // Continue only proceeds when drive_number or
                                            // last_drive_ModelNumber is positive; otherwise OK
                                            // just closes the dialog. It adopts the stored number,
                                            // so drive_number -1 with 5 stored gives 5. The number
                                            // is saved in the PREFS_LANG file before
                                            // UpgradeActivity opens.
                                            if (Utils.drive_number > 0 || Utils.last_drive_ModelNumber > 0) {
                                                upgrade_state = false;

                                                Utils.programming = false;
                                                Utils.drive_number = Utils.last_drive_ModelNumber;

                                                final SharedPreferences.Editor editor = getSharedPreferences(Utils.PREFS_LANG, MODE_PRIVATE).edit();
                                                editor.putString(Utils.PREFS_LAST_DRIVE_CONNECTED, String.valueOf(Utils.drive_number));
                                                editor.apply();

                                                // bluetoothHandler.context is this activity, so the
                                                // intent starts from here, and finish then removes
                                                // the home screen.
                                                Intent intent = new Intent(bluetoothHandler.context, UpgradeActivity.class);

                                                if (Utils.waitdialog != null) {
                                                    Utils.waitdialog.dismiss();
                                                }
                                                bluetoothHandler.context.startActivity(intent);
                                                Animatoo.animateCard(bluetoothHandler.context);
                                                finish();
                                            }
                                        }
                                    });

                                    try {
                                        continueDialog.show();
                                    } catch (Exception e) { }
                                }

                            } catch (Exception ex) {
                                Toasty.error(MainActivity.this,  Utils.Lang_prefs.getString("boot_error_message", getResources().getString(R.string.FA_boot_error_message)), Toast.LENGTH_LONG).show();
                                handler.postDelayed(this, 2000);
                            }
                        }
                    };
                    handler.postDelayed(mTask, 500);
                }
            } catch (Exception ex) { }
        }
    }

    /**
     * Brings a drive that has not been identified into boot mode; the drive number comes from the
     * boot reply or, after several rounds, from user input. Over USB: reopen at 125000 with Parity
     * 1, send go-to-boot after 1 s, reopen at 115200 with Parity 0, write MTData once, and check 1
     * s later. Over Bluetooth: rebind the service if it is missing, scan if not linked, otherwise
     * repeat setAppBaudrate every 1.5 s.
     */
    private void disconnectedBootSetup() {

        if (Utils.usb_device_connected_status) {

            // Cleared so that replies arriving before the boot reopen, where programming is set,
            // are not parsed as a drive number.
            Utils.programming = false;
            Utils.program_started = false;
            upgrade_cancel = false;

            // The tile is disabled until the task at the end re-enables it one second after the
            // tap.
            main_disconnected_upgrade_layout.setEnabled(false);

            createUsbDeviceList();
            if (usbdevice_list.size() > 0) {

                try {
                    if (UsbService.serialPort != null) {
                        UsbService.serialPort.close();
                        UsbService.SERVICE_CONNECTED = false;
                    }

                    UsbService.BAUD_RATE = 125000;
                    UsbService.Parity = 1;
                    chosen_usb = usbdevice_list.get(0);
                    Utils.usbService.connectDevice(usbdevice_list.get(0));


                    Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("go_to_boot_message", getResources().getString(R.string.FA_go_to_boot_message)), false);

                    // Cancel sets upgrade_cancel and zeroes the retry counter. The timers already
                    // posted still run, but the final check then skips the re-prompt.
                    Utils.waitdialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            upgrade_cancel = true;
                            Utils.waitdialog.dismiss();
                            timeoutBootDrive = 0;
                        }
                    });
                    try {
                        Utils.waitdialog.show();
                    } catch (Exception e) { }

                    final Handler mHandler = new Handler(Looper.myLooper());
                    // Runs 1 s after the first connect. Go-to-boot goes out on the 125000-baud
                    // link, then the port is reopened for boot and programming is set, so the next
                    // reply line is taken as the drive number.
                    Runnable mTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                upgrade_state = true;

                                Utils.usbService.gotToBoot();
                                if (UsbService.serialPort != null) {
                                    UsbService.serialPort.close();
                                    UsbService.SERVICE_CONNECTED = false;
                                }

                                UsbService.BAUD_RATE = 115200;
                                UsbService.Parity = 0;
                                chosen_usb = usbdevice_list.get(0);
                                Utils.usbService.connectDevice(usbdevice_list.get(0));

                                Utils.programming = true;

                                final Handler handler = new Handler(Looper.myLooper());
                                // The first run, 0.5 s after reopening, writes MTData once and
                                // clears upgrade_state. The second run, 1 s later, decides. If no
                                // drive number has arrived, it counts one retry, closes the wait
                                // dialog and, unless cancelled, clicks the tile, which brings back
                                // the confirmation dialog.
                                Runnable mTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (upgrade_state) {
                                                Log.d("logd", "upgrade_state");
                                                Utils.programming = true;

                                                Utils.usbService.write("MTData".getBytes());

                                                handler.postDelayed(this, 1000);

                                                upgrade_state = false;

                                            } else {
                                                // The counter persists across rounds. Rounds 1 to 4
                                                // raise it from 0 to 4, and round 5 takes the else
                                                // branch, resets it, and asks for the drive number.
                                                // When a number has already arrived, the handler
                                                // that set it has opened UpgradeActivity and this
                                                // run does nothing.
                                                if (timeoutBootDrive < 4) {
                                                    timeoutBootDrive = timeoutBootDrive + 1;
                                                    if (Utils.drive_number == -1) {
                                                        if (Utils.waitdialog != null) {
                                                            Utils.waitdialog.dismiss();
                                                        }
                                                        if (!upgrade_cancel) {
                                                            main_disconnected_upgrade_layout.performClick();
                                                        }
                                                    }
                                                } else {
                                                    timeoutBootDrive = 0;
                                                    if (Utils.waitdialog != null) {
                                                        Utils.waitdialog.dismiss();
                                                    }

                                                    String continue_txt = "";
                                                    if (Utils.chosen_language.equals("Fa")) {
                                                        continue_txt = getResources().getString(R.string.FA_TwoButtonDialog_continue_txt);
                                                    }else {
                                                        continue_txt = getResources().getString(R.string.EN_TwoButtonDialog_continue_txt);
                                                    }

                                                    // The user types the drive number that the boot
                                                    // reply did not supply.
                                                    DialogBoxTextInput continueDialog = new DialogBoxTextInput(MainActivity.this, Utils.Lang_prefs.getString("Continue", getResources().getString(R.string.FA_TwoButtonDialog_continue_txt)) , Utils.Lang_prefs.getString("Drive number", getResources().getString(R.string.FA_TwoButtonDialog_continue_drive_num_txt)));
                                                    continueDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt", getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                                                    continueDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            continueDialog.dismiss();
                                                        }
                                                    });
                                                    continueDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            int driveNumber = continueDialog.driveNumber();

                                                            continueDialog.dismiss();

                                                            // Accepts 1 to 998; anything else closes the dialog
                                                            // and asks to go to boot again.
                                                            if (driveNumber > 0 && driveNumber < 999) {
                                                                upgrade_state = false;

                                                                Utils.programming = false;
                                                                // The typed number replaces drive_number and is
                                                                // stored as the last connected drive before
                                                                // UpgradeActivity opens.
                                                                Utils.drive_number = driveNumber;

                                                                final SharedPreferences.Editor editor = getSharedPreferences(Utils.PREFS_LANG, MODE_PRIVATE).edit();
                                                                editor.putString(Utils.PREFS_LAST_DRIVE_CONNECTED, String.valueOf(Utils.drive_number));
                                                                editor.apply();

                                                                Intent intent = new Intent(bluetoothHandler.context, UpgradeActivity.class);

                                                                if (Utils.waitdialog != null) {
                                                                    Utils.waitdialog.dismiss();
                                                                }
                                                                bluetoothHandler.context.startActivity(intent);
                                                                Animatoo.animateCard(bluetoothHandler.context);
                                                                finish();
                                                            } else {
                                                                main_disconnected_upgrade_layout.performClick();
                                                            }
                                                        }
                                                    });

                                                    try {
                                                        continueDialog.show();
                                                    } catch (Exception e) { }
                                                }
                                            }

                                        } catch (Exception ex) {
                                            Toasty.error(MainActivity.this,  Utils.Lang_prefs.getString("boot_error_message", getResources().getString(R.string.FA_boot_error_message)), Toast.LENGTH_LONG).show();
                                            handler.postDelayed(this, 2000);
                                        }
                                    }
                                };
                                handler.postDelayed(mTask, 500);

                            } catch (Exception ex) { }

                        }
                    };
                    mHandler.postDelayed(mTask, 1000);

                } catch (Exception ex) { }
            }

            // The tile is re-enabled 1 s after the tap whether or not a device was found.
            Runnable task = new Runnable() {
                public void run() {
                    main_disconnected_upgrade_layout.setEnabled(true);
                }
            };

            new Handler(Looper.myLooper()).postDelayed(task, 1000);
        } else {

            Log.d("logd", "upgrade_buttonclickedBluetooth");
            try {

                // With no Bluetooth service, the receiver and the binding are set up again. The
                // new binding's onServiceConnected then initializes Bluetooth; this tap goes no
                // further.
                if (Utils.bluetoothService == null) {
                    unregisterReceiver(gattUpdateReceiver);
                    unbindService(bluetoothConnection);

                    Intent gattServiceIntent = new Intent(this, BluetoothService.class);
                    gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    bindService(gattServiceIntent, bluetoothConnection, Context.BIND_AUTO_CREATE);
                    registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());
                } else {
                    if (Utils.bluetoothService.checkConnection()) {

                        // Monitoring is switched off before boot is requested over Bluetooth.
                        Utils.bluetoothService.SendCommand(Utils.WR_MONITOR_MODE, 0, Utils.MONITORING_MODE_NONE);
                        Utils.programming = true;

                        Log.d("logd", "upgrade_state");

                        Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("go_to_boot_message", getResources().getString(R.string.FA_go_to_boot_message)), false);

                        try {
                            Utils.waitdialog.show();
                        } catch (Exception e) { }

                        Utils.programming = true;
                        Utils.bluetooth_go_to_boot_status = 1;
                        timeoutBootDrive = 0;
                        Utils.bluetoothService.setAppBaudrate();
                        final Handler handler = new Handler(Looper.myLooper());
                        // Runs 0.5 s after the tap and then every 1.5 s. The first four runs
                        // resend setAppBaudrate while drive_number is -1 and stop silently once it
                        // is set. The fifth run, about 6.5 s after the tap, resets the counter and
                        // asks for the drive number.
                        Runnable mTask = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if  (timeoutBootDrive < 4) {
                                        timeoutBootDrive = timeoutBootDrive + 1;

                                        if (Utils.drive_number == -1) {
                                            Utils.bluetooth_go_to_boot_status = 1;
                                            Utils.bluetoothService.setAppBaudrate();

                                            handler.postDelayed(this, 1500);
                                        }
                                    } else {
                                        timeoutBootDrive = 0;
                                        if (Utils.waitdialog != null) {
                                            Utils.waitdialog.dismiss();
                                        }

                                        String continue_txt = "";
                                        if (Utils.chosen_language.equals("Fa")) {
                                            continue_txt = getResources().getString(R.string.FA_TwoButtonDialog_continue_txt);
                                        }else {
                                            continue_txt = getResources().getString(R.string.EN_TwoButtonDialog_continue_txt);
                                        }

                                        DialogBoxTextInput continueDialog = new DialogBoxTextInput(MainActivity.this, Utils.Lang_prefs.getString("Continue", getResources().getString(R.string.FA_TwoButtonDialog_continue_txt)) , Utils.Lang_prefs.getString("Drive number", getResources().getString(R.string.FA_TwoButtonDialog_continue_drive_num_txt)));


                                        continueDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt", getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                                        continueDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                continueDialog.dismiss();
                                            }
                                        });
                                        continueDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {



                                                int driveNumber = continueDialog.driveNumber();

                                                continueDialog.dismiss();

                                                // Accepts 1 to 998; anything else closes the dialog
                                                // and asks to go to boot again.
                                                if (driveNumber > 0 && driveNumber < 999) {
                                                    upgrade_state = false;

                                                    Utils.programming = false;
                                                    Utils.drive_number = driveNumber;

                                                    final SharedPreferences.Editor editor = getSharedPreferences(Utils.PREFS_LANG, MODE_PRIVATE).edit();
                                                    editor.putString(Utils.PREFS_LAST_DRIVE_CONNECTED, String.valueOf(Utils.drive_number));
                                                    editor.apply();

                                                    Intent intent = new Intent(bluetoothHandler.context, UpgradeActivity.class);

                                                    if (Utils.waitdialog != null) {
                                                        Utils.waitdialog.dismiss();
                                                    }
                                                    bluetoothHandler.context.startActivity(intent);
                                                    Animatoo.animateCard(bluetoothHandler.context);
                                                    finish();
                                                } else {
                                                    main_disconnected_upgrade_layout.performClick();
                                                }
                                            }
                                        });

                                        try {
                                            continueDialog.show();
                                        } catch (Exception e) { }
                                    }

                                } catch (Exception ex) {
                                    Toasty.error(MainActivity.this,  Utils.Lang_prefs.getString("boot_error_message", getResources().getString(R.string.FA_boot_error_message)), Toast.LENGTH_LONG).show();
                                    handler.postDelayed(this, 2000);
                                }
                            }
                        };
                        handler.postDelayed(mTask, 500);
                    } else {

                        // Records this tile, so the MTU-changed handler clicks it once the scan
                        // has linked up.
                        Utils.chosen_page_after_bluetooth_connect = 2;
                        Utils.bluetoothService.scanDevice(MainActivity.this, true);
                        Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("connecting_bluetooth_message", getResources().getString(R.string.FA_connecting_bluetooth_message)), false);
                        Utils.waitdialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.waitdialog.dismiss();
                            }
                        });
                        try {
                            Utils.waitdialog.show();
                        } catch (Exception e) { }
                    }
                }
            } catch (Exception ex) {
                Log.d("logd", "upgrade_buttonclickedBluetoothCATCH");
            }

        }

    }

    /**
     * Receives the USB service's messages: what 0 carries a reply string routed by content, and
     * what 4 carries a Dialog to mark as finished. The command strings are tested in order, so a
     * string that matches a command never reaches the programming branch at the end.
     */
    private class MyHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;
        private Context cntx;

        public MyHandler(MainActivity context) {
            mActivity = new WeakReference<>(context);
            this.cntx = context;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    String cmd_received = (String) msg.obj;
                    // GetUidDone means the identity has arrived. Online, it leads to loading
                    // parameter definitions. Offline, the page chosen before connecting opens, or
                    // its group list is requested.
                    if (cmd_received.equals("GetUidDone")) {
                        if (!Utils.OFFLINE_MODE) {
                            get_parameters(cntx);
                        }else {
                            if (Utils.waitdialog != null) {
                                Utils.waitdialog.dismiss();
                            }
                            if (chosen_page_transition.equals("TransferActivity")) {
                                Intent intent = new Intent(cntx, TransferActivity.class);
                                startActivity(intent);
                            } else if (chosen_page_transition.equals("OfflineParameterActivity")) {
                                // The group list is emptied before group 0 is requested, so the
                                // CMD_RD_GROUPS reply opens OfflineParameterActivity with this
                                // drive's groups.
                                Utils.driver_paramGroups = new ArrayList<>();
                                if (Utils.usb_device_connected_status) {

                                    Utils.usbService.get_group_params(0);
                                } else {
                                    Utils.bluetoothService.getGroupParams(0);
                                }
                            }
                        }
                    } else  if (cmd_received.equals("RD_PASS")) {
                        // The password dialog appears only when password_user is non-zero and
                        // password_check is still 0. show_dialog_password sets password_check on a
                        // match, so later replies skip the dialog.
                        if (Utils.password_user != 0 && Utils.password_check == 0) {
                            show_dialog_password(cntx);
                        }else {
                            Utils.driver_paramGroups = new ArrayList<>();

                            Utils.usbService.get_group_params(0);
                        }

                    } else  if (cmd_received.equals("CMD_RD_GROUPS")) {
                        // CMD_RD_GROUPS opens OfflineParameterActivity.
                        Intent intent = new Intent(cntx, OfflineParameterActivity.class);
                        startActivity(intent);
                    }
                    else if (cmd_received.equals("getAllParameters")) {
                        // The values reply. If the password test throws, the flow still continues
                        // to go_after_get_params.
                        try {

                            if (Utils.password_user != 0 && Utils.password_check == 0) {
                                show_dialog_password(cntx);
                            } else {
                                go_after_get_params(cntx);
                            }
                        } catch (Exception e){
                            go_after_get_params(cntx);
                        }
                    } else if (cmd_received.equals("SetAllParamsDone")) {
                        on_set_params.setParamDialog();
                    } else if (cmd_received.equals("SetParamsDone")) {
                        on_set_params.setParamDialog();
                    } else if (cmd_received.equals("ConfigMonitorParamsDone")) {
                        on_config_monitor_params.setDoneDialog();
                    } else if (cmd_received.equals("StopMonitor")) {
                        try {
                            on_stop_monitor.setStopDialog();
                        } catch (Exception e) { }

                    } else if (cmd_received.equals("StartMonitor")){
                        try {
                            on_start_monitor.setStartDialog();
                        } catch (Exception e) { }

                    }   else if (cmd_received.equals("ymodem")) {
                        onYmodemStart.start_ymodem();
                    } else if (cmd_received.equals("error")) {
                        Toasty.error(cntx, "Error", Toast.LENGTH_SHORT).show();
                    } else if (Utils.programming) {
                        Log.d("logd", "nnnnnn");

                        try {
                            if (cmd_received.contains("\r\n")) {

                                Log.d("logd", "nnnnnnnnn");
                                upgrade_state = false;
                                Utils.drive_number = Integer.parseInt(cmd_received.replace("\r\n", ""));

                                final SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences(Utils.PREFS_LANG, MODE_PRIVATE).edit();
                                editor.putString(Utils.PREFS_LAST_DRIVE_CONNECTED, String.valueOf(Utils.drive_number));
                                editor.apply();

                                Intent intent = new Intent(cntx, UpgradeActivity.class);

                                if (Utils.waitdialog != null) {
                                    Utils.waitdialog.dismiss();
                                }
                                cntx.startActivity(intent);
                                Animatoo.animateCard(cntx);
                                Utils.programming = false;
                                finish();
                            }

                        } catch (Exception ex) {
                            Toasty.error(cntx, "ErrorData!", Toast.LENGTH_SHORT).show();
                            Utils.programming = false;
                        }
                    }
                    break;
                // The Dialog is switched to its done state: button enabled as OK, completion text
                // in the accent colour, animation hidden, sent value shown. The registered screen
                // is then asked to read all parameters again.
                case 4:
                    Dialog dialog = (Dialog) msg.obj;
                    Button dialog_button = dialog.findViewById(R.id.load_dialog_button);
                    dialog_button.setEnabled(true);
                    dialog_button.setText("OK");
                    TextView dialog_text = dialog.findViewById(R.id.server_set_param_notif);
                    dialog_text.setText("Setting Parameter is Completed!");
                    dialog_text.setTextColor(cntx.getResources().getColor(R.color.XimaColor));

                    ImageView dialog_anim = dialog.findViewById(R.id.animation_load);
                    dialog_anim.setVisibility(View.INVISIBLE);
                    TextView dialog_txt = dialog.findViewById(R.id.sent_param_value);
                    dialog_txt.setVisibility(View.VISIBLE);

                    dialog_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    on_start_getting_parameters.getAllParameters();
                    break;
            }
        }
    }

    /**
     * Counterpart of MyHandler for the Bluetooth service. It differs in that RD_PASS requests
     * groups over Bluetooth, getHistoryParameters opens AlarmActivity, case 4 empties
     * driver_parametersList before the reread, and programming is cleared before the drive number
     * is parsed.
     */
    @SuppressLint("HandlerLeak")
    private class BluetoothHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;
        private Context context;

        public BluetoothHandler(MainActivity context) {
            mActivity = new WeakReference<>(context);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    String cmd_received = (String) msg.obj;
                    if (cmd_received.equals("GetUidDone")) {
                        if (!Utils.OFFLINE_MODE) {
                            get_parameters(context);
                        }else {
                            if (Utils.waitdialog != null) {
                                Utils.waitdialog.dismiss();
                            }
                            if (chosen_page_transition.equals("TransferActivity")) {
                                Intent intent = new Intent(context, TransferActivity.class);
                                startActivity(intent);
                            } else if (chosen_page_transition.equals("OfflineParameterActivity")) {
                                Utils.driver_paramGroups = new ArrayList<>();
                                if (Utils.usb_device_connected_status) {
                                    Utils.usbService.get_group_params(0);
                                } else {
                                    Utils.bluetoothService.getGroupParams(0);
                                }
                            }
                        }
                    } else  if (cmd_received.equals("RD_PASS")) {
                        if (Utils.password_user != 0 && Utils.password_check == 0) {
                            show_dialog_password(context);
                        }else {
                            Utils.driver_paramGroups = new ArrayList<>();

                            Utils.bluetoothService.getGroupParams(0);
                        }

                    } else  if (cmd_received.equals("CMD_RD_GROUPS")) {
                        Intent intent = new Intent(context, OfflineParameterActivity.class);
                        startActivity(intent);
                    }
                    else if (cmd_received.equals("getAllParameters")) {
                        Log.d("logd", "getAllParameters");
                        try {

                            if (Utils.password_user != 0 && Utils.password_check == 0) {
                                show_dialog_password(context);
                            } else {
                                Log.d("logd", "go_after_get_params");
                                go_after_get_params(context);
                            }
                        } catch (Exception e){
                            go_after_get_params(context);
                        }
                    }  else if (cmd_received.equals("getHistoryParameters")) {

                        // The reply to the alarm tile's history request. Alarm values and the
                        // fault table are built from the loaded definitions before AlarmActivity
                        // opens.
                        if (Utils.waitdialog != null) {
                            Utils.waitdialog.dismiss();
                        }

                        Intent intent = new Intent(MainActivity.this, AlarmActivity.class);
                        create_alarm_parameters();
                        startActivity(intent);
                        Animatoo.animateCard(MainActivity.this);
                    } else if (cmd_received.equals("SetAllParamsDone")) {
                        on_set_params.setParamDialog();
                    } else if (cmd_received.equals("SetParamsDone")) {
                        on_set_params.setParamDialog();
                    } else if (cmd_received.equals("ConfigMonitorParamsDone")) {
                        on_config_monitor_params.setDoneDialog();
                    } else if (cmd_received.equals("StopMonitor")) {
                        try {
                            on_stop_monitor.setStopDialog();
                        } catch (Exception e) { }

                    } else if (cmd_received.equals("StartMonitor")){
                        try {
                            on_start_monitor.setStartDialog();
                        } catch (Exception e) { }

                    }   else if (cmd_received.equals("ymodem")) {
                        onYmodemStart.start_ymodem();
                    } else if (cmd_received.equals("error")) {
                        Toasty.error(context, "Error", Toast.LENGTH_SHORT).show();
                    } else if (Utils.programming) {
                        try {
                            if (cmd_received.contains("\r\n")) {
                                // programming is cleared before parsing here, so a line that fails
                                // to parse also ends the wait.
                                upgrade_state = false;
                                Utils.programming = false;
                                Utils.drive_number = Integer.parseInt(cmd_received.replace("\r\n", ""));

                                final SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences(Utils.PREFS_LANG, MODE_PRIVATE).edit();
                                editor.putString(Utils.PREFS_LAST_DRIVE_CONNECTED, String.valueOf(Utils.drive_number));
                                editor.apply();

                                Intent intent = new Intent(context, UpgradeActivity.class);

                                if (Utils.waitdialog != null) {
                                    Utils.waitdialog.dismiss();
                                }
                                context.startActivity(intent);
                                Animatoo.animateCard(context);
                                finish();
                            }

                        } catch (Exception ex) {
                            Toasty.error(context, "ErrorData!", Toast.LENGTH_SHORT).show();
                            Utils.programming = false;
                        }
                    }

                    break;
                case 4:
                    Dialog dialog = (Dialog) msg.obj;
                    Button dialog_button = dialog.findViewById(R.id.load_dialog_button);
                    dialog_button.setEnabled(true);
                    dialog_button.setText("OK");
                    TextView dialog_text = dialog.findViewById(R.id.server_set_param_notif);
                    dialog_text.setText("Setting Parameter is Completed!");
                    dialog_text.setTextColor(context.getResources().getColor(R.color.XimaColor));

                    ImageView dialog_anim = dialog.findViewById(R.id.animation_load);
                    dialog_anim.setVisibility(View.INVISIBLE);
                    TextView dialog_txt = dialog.findViewById(R.id.sent_param_value);
                    dialog_txt.setVisibility(View.VISIBLE);

                    dialog_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // The list is emptied so the reread that follows fills it from scratch.
                    Utils.driver_parametersList = new ArrayList<>();
                    on_start_getting_parameters.getAllParameters();
                    break;
            }
        }
    }

    /**
     * Asks for the drive password in an OTP field. On completion the number is compared with the
     * user, default and administrator passwords in that order, and password_check records the
     * match as 1, 2 or 3; if two are equal the earlier one wins. A match continues to
     * go_after_get_params online or to the group request offline. A miss shows a toast and keeps
     * the dialog open.
     */
    public void show_dialog_password(Context cntx) {
        final Dialog pass_dialog = new Dialog(MainActivity.this);
        pass_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        pass_dialog.setContentView(R.layout.password_dialog);

        pass_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        pass_dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final OtpEditText pass_text = (OtpEditText) pass_dialog.findViewById(R.id.password_dialog_txt);

        pass_text.setOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(String s) {
                int  drive_pass = Integer.parseInt(pass_text.getOtpValue());

                if(drive_pass == Utils.password_user) {
                    Utils.password_check = 1;
                    if(!Utils.OFFLINE_MODE) {
                        go_after_get_params(cntx);
                    } else {
                        Utils.driver_paramGroups = new ArrayList<>();
                        if (Utils.usb_device_connected_status) {
                            Utils.usbService.get_group_params(0);
                        } else {
                            Utils.bluetoothService.getGroupParams(0);
                        }
                    }

                    pass_dialog.dismiss();

                } else if(drive_pass == Utils.password_default) {
                    Utils.password_check = 2;
                    if(!Utils.OFFLINE_MODE) {
                        go_after_get_params(cntx);
                    } else {
                        Utils.driver_paramGroups = new ArrayList<>();
                        if (Utils.usb_device_connected_status) {
                            Utils.usbService.get_group_params(0);
                        } else {
                            Utils.bluetoothService.getGroupParams(0);
                        }
                    }
                    pass_dialog.dismiss();

                } else if(drive_pass == Utils.password_administrator) {
                    Utils.password_check = 3;
                    if(!Utils.OFFLINE_MODE) {
                        go_after_get_params(cntx);
                    } else {
                        Utils.driver_paramGroups = new ArrayList<>();
                        if (Utils.usb_device_connected_status) {
                            Utils.usbService.get_group_params(0);
                        } else {
                            Utils.bluetoothService.getGroupParams(0);
                        }
                    }
                    pass_dialog.dismiss();
                }else {
                    Toasty.error(MainActivity.this, "Password is incorrect!!!").show();
                }
            }
        });

        ImageView close_dialog_button = (ImageView)pass_dialog.findViewById(R.id.close_dialog_button);

        close_dialog_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pass_dialog.dismiss();
            }
        });

        // The field takes focus after show so the user can type at once.
        pass_dialog.show();
        pass_text.requestFocus();

    }

    /**
     * Lists every action gattUpdateReceiver handles; an action left out here never reaches it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_SENT");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_RECEIVED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_MTU_CHANGED");
        return intentFilter;
    }

    /**
     * Registers the USB receiver, starts and binds UsbService, binds BluetoothService, and
     * registers the GATT receiver. onPause undoes these four steps.
     */
    @Override
    public void onResume() {
        super.onResume();

        setFilters();  // Start listening notifications from UsbService
        startService(UsbService.class, usbConnection, null); // Start UsbService(if it was
        // not started before) and Bind it

        Intent gattServiceIntent = new Intent(this, BluetoothService.class);
        gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bindService(gattServiceIntent, bluetoothConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            unregisterReceiver(mUsbReceiver);
            unbindService(usbConnection);

            unregisterReceiver(gattUpdateReceiver);
            unbindService(bluetoothConnection);

        } catch (Exception ex) {

        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }


    /**
     * Receives the parameter definitions as JSON array text, plus the group types. It records each
     * definition's GroupParam and the definition count, then makes sure drive info and
     * descriptions are known for Utils.drive_ModelNumber. With both cached, it shows the connected
     * layout and requests group 0 at once; otherwise getDriveInfo or getParamDescByMN fetch them
     * and do this when they reply.
     */
    public void DeviceConnected_changes(String paramsValue, String paramsType, JSONObject paramsTypeJson) {
        driveParameter = paramsValue;
        driveParameterType = paramsType;

        driveParamsArray = new ArrayList<>();

        JSONArray parametersArray = new JSONArray();
        JSONObject data_obj;
        try {
            parametersArray = new JSONArray(paramsValue);
            for (int i = 0; i < parametersArray.length(); i++) {
                data_obj = parametersArray.getJSONObject(i);
                driveParamsArray.add(data_obj.get("GroupParam").toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the text is not a JSON array, the count stays 0 from the empty array above; an array
        // of 120 definitions gives 120. The tiles pass this count to getAllParameters.
        Utils.drive_parameterlist_size = parametersArray.length();

        // The cache key is the prefix followed by the model number, so model 7 reads
        // PREFS_DRIVE_INFO + "7". A missing entry comes back as the empty default.
        String driveInfoStored = prefs.getString(Utils.PREFS_DRIVE_INFO + String.valueOf(Utils.drive_ModelNumber), "");

        if (Utils.waitdialog != null) {
            Utils.waitdialog.dismiss();
        }


        if (driveInfoStored.equals("")) {

            getDriveInfo();
        } else {
            driveInfo = driveInfoStored;
            String driveDescStored = prefs.getString(Utils.PREFS_DRIVE_USE + String.valueOf(Utils.drive_ModelNumber), "");
            if (driveDescStored.equals("")) {
                getParamDescByMN();
            } else {
                driveDesc = driveDescStored;

                createConnectIcon();
                disconnected_layout.setVisibility(View.GONE);
                connected_layout.setVisibility(View.VISIBLE);

                Utils.driver_paramGroups = new ArrayList<>();
                // Group 0 is requested over whichever transport is active.
                if (Utils.usb_device_connected_status) {
                    Utils.usbService.get_group_params(0);
                } else {
                    Utils.bluetoothService.getGroupParams(0);
                }
            }

            if (!Utils.usb_device_connected_status) {
                if (Utils.waitdialog == null) {
                    Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("device_get_parameters_message", getResources().getString(R.string.FA_device_get_parameters_message)), true);
                    Utils.waitdialog.show();
                }
            }


        }
    }

    /**
     * POSTs codeVersion and modelNumber to GetDriveInfo through Retrofit; on Android the callbacks
     * run on the main thread, where the UI updates below happen. A body is cached under
     * PREFS_DRIVE_INFO plus the model number and the chain moves on to the descriptions. An empty
     * body skips straight to getParamDescByMN. A failed call shows the server error dialog, whose
     * OK retries.
     */
    public void getDriveInfo() {

        Utils.apiInterface = APIClient.getClient().create(PostApiInterface.class);
        HashMap<String, String> postData = new HashMap<String, String>() {{
            put("codeVersion",String.valueOf(Utils.drive_CodeVersion));
            put("modelNumber",String.valueOf(Utils.drive_ModelNumber));
        }};
        Call<JsonElement> call_GetDriveInfoRequest = Utils.apiInterface.GetDriveInfoRequest(postData, Utils.baseURL + "GetDriveInfo");

        call_GetDriveInfoRequest.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.body() != null) {

                    // A new editor on the PREFS_NAME file, the same file prefs reads, so
                    // DeviceConnected_changes finds this entry on the next connection.
                    final SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences(Utils.PREFS_NAME, MODE_PRIVATE).edit();
                    editor.putString(Utils.PREFS_DRIVE_INFO + String.valueOf(Utils.drive_ModelNumber), response.body().toString());
                    editor.apply();

                    String driveDescStored = prefs.getString(Utils.PREFS_DRIVE_USE + String.valueOf(Utils.drive_ModelNumber), "");

                    driveInfo = response.body().toString();
                    if (driveDescStored.equals("")) {

                        getParamDescByMN();
                    } else {
                        driveDesc = driveDescStored;
                        createConnectIcon();
                        disconnected_layout.setVisibility(View.GONE);
                        connected_layout.setVisibility(View.VISIBLE);

                        Utils.driver_paramGroups = new ArrayList<>();
                        if (Utils.usb_device_connected_status) {
                            Utils.usbService.get_group_params(0);
                        } else {
                            Utils.bluetoothService.getGroupParams(0);
                        }

                    }

                } else {
                    getParamDescByMN();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable throwable) {
                call.cancel();

                TwoButtonDialog errorDialog = Utils.serverErrorDialog(MainActivity.this);

                errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDriveInfo();
                        errorDialog.dismiss();
                    }
                });

                errorDialog.show();
            }
        });
    }

    /**
     * Fetches the model's descriptions. Whatever the body, it then shows the connected layout and
     * requests group 0, with driveDesc empty when no body came back. Over Bluetooth a new progress
     * dialog is shown while the groups load.
     */
    public void getParamDescByMN() {

        Utils.apiInterface = APIClient.getClient().create(PostApiInterface.class);
        HashMap<String, String> postData = new HashMap<String, String>() {{
            put("codeVersion",String.valueOf(Utils.drive_CodeVersion));
            put("modelNumber",String.valueOf(Utils.drive_ModelNumber));
        }};

        Call<JsonElement> call_GetParamDescByMNRequest = Utils.apiInterface.GetParamDescByMNRequest(postData, Utils.baseURL + "GetParamDescByMN");

        call_GetParamDescByMNRequest.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.body() != null) {

                    final SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences(Utils.PREFS_NAME, MODE_PRIVATE).edit();
                    editor.putString(Utils.PREFS_DRIVE_USE + String.valueOf(Utils.drive_ModelNumber), response.body().toString());
                    editor.apply();
                    driveDesc = response.body().toString();

                } else {
                    driveDesc = "";
                }

                createConnectIcon();
                disconnected_layout.setVisibility(View.GONE);
                connected_layout.setVisibility(View.VISIBLE);

                Utils.driver_paramGroups = new ArrayList<>();
                if (Utils.usb_device_connected_status) {
                    Utils.usbService.get_group_params(0);
                } else {
                    Utils.bluetoothService.getGroupParams(0);
                }

                if (!Utils.usb_device_connected_status) {
                    Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("device_get_parameters_message", getResources().getString(R.string.FA_device_get_parameters_message)), true);

                    Utils.waitdialog.show();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable throwable) {
                call.cancel();

                TwoButtonDialog errorDialog = Utils.serverErrorDialog(MainActivity.this);

                errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getParamDescByMN();
                        errorDialog.dismiss();
                    }
                });

                errorDialog.show();
            }
        });
    }


    /**
     * Switches the status text and icon to connected. Only the indicator changes, not the layouts.
     */
    public void createConnectIcon() {
        ((TextView) this.findViewById(R.id.connection_txt)).setTextColor(getResources().getColor(R.color.XimaColor));
        ((TextView) this.findViewById(R.id.connection_txt)).setText(Utils.Lang_prefs.getString("connected_status_string", getResources().getString(R.string.FA_connected_status_string)));
        ((ImageView) this.findViewById(R.id.connection_img)).setImageResource(R.drawable.connect_icon);
    }

    /**
     * Closes any wait dialog first, then shows the gray disconnected status text and icon.
     */
    public void createDisconnectIcon() {

        if (Utils.waitdialog != null) {
            Utils.waitdialog.dismiss();
        }
        ((TextView) this.findViewById(R.id.connection_txt)).setTextColor(getResources().getColor(R.color.textcolor_gray));
        ((TextView) this.findViewById(R.id.connection_txt)).setText(Utils.Lang_prefs.getString("disconnected_status_string", getResources().getString(R.string.FA_disconnected_status_string)));
        ((ImageView) this.findViewById(R.id.connection_img)).setImageResource(R.drawable.disconnect_icon);
    }

    /**
     * Rebuilds the monitor tables in Utils: seven index slots and seven decimal slots preset to
     * -1, twelve scale factors, and ten name entries. It then scans driveParameter for named
     * definitions and copies their Index and Decimals into fixed slots chosen by DRIVE_TYPE; an
     * absent name leaves its slot at -1. Utils.monitor_params_scale must hold at least 12
     * elements.
     */
    public void create_monitoring_parameters() {

        Utils.monitor_parametersList = new ArrayList<>();
        Utils.monitor_drive_parameters_index = new ArrayList<>();
        Utils.monitor_drive_parameters_index.add("-1");
        Utils.monitor_drive_parameters_index.add("-1");
        Utils.monitor_drive_parameters_index.add("-1");
        Utils.monitor_drive_parameters_index.add("-1");
        Utils.monitor_drive_parameters_index.add("-1");
        Utils.monitor_drive_parameters_index.add("-1");
        Utils.monitor_drive_parameters_index.add("-1");
        Utils.monitor_drive_parameters_decimaltype = new ArrayList<>();
        Utils.monitor_drive_parameters_decimaltype.add("-1");
        Utils.monitor_drive_parameters_decimaltype.add("-1");
        Utils.monitor_drive_parameters_decimaltype.add("-1");
        Utils.monitor_drive_parameters_decimaltype.add("-1");
        Utils.monitor_drive_parameters_decimaltype.add("-1");
        Utils.monitor_drive_parameters_decimaltype.add("-1");
        Utils.monitor_drive_parameters_decimaltype.add("-1");

        // Scale factors by monitor position. For DRIVE_TYPE 1, position 8 is changed to 10 in the
        // loop below.
        Utils.monitor_params_scale[0] = 10f;
        Utils.monitor_params_scale[1] = 10f;
        Utils.monitor_params_scale[2] = 100f;
        Utils.monitor_params_scale[3] = 1f;
        Utils.monitor_params_scale[4] = 10f;
        Utils.monitor_params_scale[5] = 1f;
        Utils.monitor_params_scale[6] = 1f;
        Utils.monitor_params_scale[7] = 1f;
        Utils.monitor_params_scale[8] = 100f;
        Utils.monitor_params_scale[9] = 100f;
        Utils.monitor_params_scale[10] = 1f;
        Utils.monitor_params_scale[11] = 1f;

        // Each entry is [name, divisor as text], stored at positions 0 to 9 in the order listed.
        ArrayList<String> outputCurrentEntry = new ArrayList<>();
        outputCurrentEntry.add("OutputCurrent");
        outputCurrentEntry.add("10");
        ArrayList<String> outputFrequencyEntry = new ArrayList<>();
        outputFrequencyEntry.add("OutputFrequency");
        outputFrequencyEntry.add("1");
        ArrayList<String> hsiFreqEntry = new ArrayList<>();
        hsiFreqEntry.add("HSIFreq");
        hsiFreqEntry.add("1");
        ArrayList<String> operationalStatusEntry = new ArrayList<>();
        operationalStatusEntry.add("OperationalStatus");
        operationalStatusEntry.add("1");
        ArrayList<String> i1Entry = new ArrayList<>();
        i1Entry.add("I1");
        i1Entry.add("10");
        ArrayList<String> v1Entry = new ArrayList<>();
        v1Entry.add("V1");
        v1Entry.add("10");
        ArrayList<String> v2Entry = new ArrayList<>();
        v2Entry.add("V2");
        v2Entry.add("10");
        ArrayList<String> digitalIoEntry = new ArrayList<>();
        digitalIoEntry.add("DigitalIO");
        digitalIoEntry.add("1");
        ArrayList<String> setpointEntry = new ArrayList<>();
        setpointEntry.add("Setpoint");
        setpointEntry.add("10");
        ArrayList<String> feedbackEntry = new ArrayList<>();
        feedbackEntry.add("Feedback");
        feedbackEntry.add("10");

        Utils.monitor_parametersList.add(0, outputCurrentEntry);
        Utils.monitor_parametersList.add(1, outputFrequencyEntry);
        Utils.monitor_parametersList.add(2, hsiFreqEntry);
        Utils.monitor_parametersList.add(3, operationalStatusEntry);
        Utils.monitor_parametersList.add(4, i1Entry);
        Utils.monitor_parametersList.add(5, v1Entry);
        Utils.monitor_parametersList.add(6, v2Entry);
        Utils.monitor_parametersList.add(7, digitalIoEntry);
        Utils.monitor_parametersList.add(8, setpointEntry);
        Utils.monitor_parametersList.add(9, feedbackEntry);

        JSONArray parametersArray;
        try {
            parametersArray = new JSONArray(driveParameter);
            for (int i = 0; i < parametersArray.length(); i++) {
                // For DRIVE_TYPE 0 the index and decimal slots do not line up. Param_MaxFreq fills
                // index slot 1 and decimal slots 1 and 2, so each later name's decimals land one
                // slot above its index. Param_MotorRatedRPM, for example, uses index 2 and
                // decimals 3, and Param_ControllerSelect sets an index only.
                if (Utils.DRIVE_TYPE == 0) {
                    if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Param_MotorRatedCurrent")) {
                        Utils.monitor_drive_parameters_index.set(0, parametersArray.getJSONObject(i).get("Index").toString());
                        Utils.monitor_drive_parameters_decimaltype.set(0, parametersArray.getJSONObject(i).get("Decimals").toString());
                    } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Param_MaxFreq")) {
                        Utils.monitor_drive_parameters_index.set(1, parametersArray.getJSONObject(i).get("Index").toString());
                        Utils.monitor_drive_parameters_decimaltype.set(1, parametersArray.getJSONObject(i).get("Decimals").toString());
                        Utils.monitor_drive_parameters_decimaltype.set(2, parametersArray.getJSONObject(i).get("Decimals").toString());
                    } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Param_MotorRatedRPM")) {
                        Utils.monitor_drive_parameters_index.set(2, parametersArray.getJSONObject(i).get("Index").toString());
                        Utils.monitor_drive_parameters_decimaltype.set(3, parametersArray.getJSONObject(i).get("Decimals").toString());
                    } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Param_I1CurrentRange")) {
                        Utils.monitor_drive_parameters_index.set(3, parametersArray.getJSONObject(i).get("Index").toString());
                        Utils.monitor_drive_parameters_decimaltype.set(4, parametersArray.getJSONObject(i).get("Decimals").toString());
                    } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Param_V1VoltageRange")) {
                        Utils.monitor_drive_parameters_index.set(4, parametersArray.getJSONObject(i).get("Index").toString());
                        Utils.monitor_drive_parameters_decimaltype.set(5, parametersArray.getJSONObject(i).get("Decimals").toString());
                    } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Param_V2VoltageRange")) {
                        Utils.monitor_drive_parameters_index.set(5, parametersArray.getJSONObject(i).get("Index").toString());
                        Utils.monitor_drive_parameters_decimaltype.set(6, parametersArray.getJSONObject(i).get("Decimals").toString());
                    } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Param_ControllerSelect")) {
                        Utils.monitor_drive_parameters_index.set(6, parametersArray.getJSONObject(i).get("Index").toString());
                    }
                }
                else if (Utils.DRIVE_TYPE == 1) {
                    // DRIVE_TYPE 1 maps three names: rated current to slot 0, max frequency to
                    // index 1 with decimals 1 and 2, and Param_MaxP to slot 3. The remaining slots
                    // stay -1.
                    if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Param_MotorRatedCurrent")) {
                        Utils.monitor_drive_parameters_index.set(0, parametersArray.getJSONObject(i).get("Index").toString());
                        Utils.monitor_drive_parameters_decimaltype.set(0, parametersArray.getJSONObject(i).get("Decimals").toString());
                    } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Param_MaxFreq")) {
                        Utils.monitor_drive_parameters_index.set(1, parametersArray.getJSONObject(i).get("Index").toString());
                        Utils.monitor_drive_parameters_decimaltype.set(1, parametersArray.getJSONObject(i).get("Decimals").toString());
                        Utils.monitor_drive_parameters_decimaltype.set(2, parametersArray.getJSONObject(i).get("Decimals").toString());
                    } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Param_MaxP")) {
                        Utils.monitor_drive_parameters_index.set(3, parametersArray.getJSONObject(i).get("Index").toString());
                        Utils.monitor_drive_parameters_decimaltype.set(3, parametersArray.getJSONObject(i).get("Decimals").toString());
                    }
                    // Set on every element of a DRIVE_TYPE 1 array, so any non-empty array makes
                    // scale 8 equal to 10, while an empty one keeps the 100 set above.
                    Utils.monitor_params_scale[8] = 10f;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects six alarm values and the fault text table for AlarmActivity. Each value comes from
     * Utils.driver_parametersList at the index of its named definition in driveParameter. The two
     * lists must therefore be aligned, and the first field of each value entry must parse as an
     * int. Values are added in definition order, not in the order of the checks.
     */
    public void create_alarm_parameters() {

        Utils.alarm_data = new ArrayList<>();
        Utils.alarm_table = new ArrayList<>();

        JSONArray parametersArray;

        try {
            parametersArray = new JSONArray(driveParameter);
            for (int i = 0; i < parametersArray.length(); i++) {
                if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Value_LastError1")) {
                    Utils.alarm_data.add(Integer.parseInt(Utils.driver_parametersList.get(i).get(0)));
                } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Value_FaultCountSC")) {
                    Utils.alarm_data.add(Integer.parseInt(Utils.driver_parametersList.get(i).get(0)));
                } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Value_FaultCountOC")) {
                    Utils.alarm_data.add(Integer.parseInt(Utils.driver_parametersList.get(i).get(0)));
                } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Value_FaultCountOH")) {
                    Utils.alarm_data.add(Integer.parseInt(Utils.driver_parametersList.get(i).get(0)));
                } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Value_FaultCountOV")) {
                    Utils.alarm_data.add(Integer.parseInt(Utils.driver_parametersList.get(i).get(0)));
                } else if (parametersArray.getJSONObject(i).get("ParamName").toString().equals("Value_FaultCountOP")) {
                    Utils.alarm_data.add(Integer.parseInt(Utils.driver_parametersList.get(i).get(0)));
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //create alarm table
        JSONArray descArray;

        try {
            // The table is taken from the last description entry named Faults Description. With no
            // such entry, desc_index stays -1, get(-1) throws JSONException, and alarm_table stays
            // empty.
            descArray = new JSONArray(driveDesc);
            int desc_index = -1;
            for (int i = 0; i < descArray.length(); i++) {
                if (descArray.getJSONObject(i).get("Name").toString().equals("Faults Description")) {
                    desc_index = i;
                }
            }

            JSONObject driveFault = new JSONObject(descArray.get(desc_index).toString());
            JSONObject table = new JSONObject(driveFault.get("Table").toString());

            // Keys are read as "1" up to n, where n is the table's size. {"1":"A","2":"B"} gives
            // [A, B]; with keys 1, 2 and 4, the lookup of "3" throws after two entries and leaves
            // a partial table.
            for (int j = 1; j < table.length() + 1; j++) {
                Utils.alarm_table.add(table.get(String.valueOf(j)).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Forgets the identified drive and its loaded definitions and shows the disconnected layout.
     * Cached preferences are kept, so reconnecting the same code version and model skips the
     * server calls.
     */
    public void deviceDisconnectedChanges() {
        driveParameter = null;
        driveParameterType = null;
        Utils.drive_subscribed = false;

        driveInfo = "";
        Utils.monitor_parametersList = new ArrayList<>();

        Utils.drive_micro_uid_string = "";
        Utils.drive_CodeVersion = -1;
        Utils.drive_ModelNumber = -1;
        // -1 is the value the boot loops wait to see change.
        Utils.drive_number = -1;
        connected_layout.setVisibility(View.GONE);
        disconnected_layout.setVisibility(View.VISIBLE);
        createDisconnectIcon();
    }

    /**
     * Replaces usbdevice_list with the devices the USB service reports. A null or empty map leaves
     * the list empty, which every connect path treats as no device. Utils.usbService must already
     * be bound.
     */
    public void createUsbDeviceList() {
        HashMap<String, UsbDevice> usbDevices = Utils.usbService.findSerialPortDevice();

        ArrayList<String> devices_name_list = new ArrayList<>();
        usbdevice_list = new ArrayList<UsbDevice>();
        if (usbDevices != null && usbDevices.size() > 0) {

            try {
                for (String key : usbDevices.keySet()) {
                    UsbDevice device = usbDevices.get(key);
                    usbdevice_list.add(device);
                    // getManufacturerName and getProductName exist from API 21, hence the version
                    // check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        devices_name_list.add(device.getManufacturerName() + " , " + device.getProductName() + " , " + device.getDeviceName());
                    }
                }
            } catch (Exception ex) {
                Toasty.error(MainActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Tracks the USB link through the serial service's broadcasts. Permission granted marks a
     * device as connected, no device or an unsupported one clears that flag, and a detach resets
     * the screen as a Bluetooth disconnect does and empties the device list.
     * usb_device_connected_status decides the transport in every tap handler.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED": //USB PERMISSION GRANTED
                    Utils.usb_connection_status = true;
                    Utils.usb_device_connected_status = true;
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED": //USB PERMISSION NOT GRANTED
                    Toasty.normal(context, Utils.Lang_prefs.getString("usb_not_auth_message", getResources().getString(R.string.FA_usb_not_auth_message)), Toast.LENGTH_SHORT).show();
                    break;
                case "com.felhr.usbservice.NO_USB": // NO USB CONNECTED
                    Utils.usb_device_connected_status = false;
                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                    Toasty.normal(context, Utils.Lang_prefs.getString("device_not_supported_message", getResources().getString(R.string.FA_device_not_supported_message)), Toast.LENGTH_SHORT).show();
                    Utils.usb_device_connected_status = false;
                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED": // USB DISCONNECTED

                    Toasty.warning(context, Utils.Lang_prefs.getString("drive_connection_lost_message", getResources().getString(R.string.FA_drive_connection_lost_message)), Toast.LENGTH_SHORT).show();
                    deviceDisconnectedChanges();
                    usbdevice_list=new ArrayList<>();

                    if (Utils.waitdialog != null) {
                        Utils.waitdialog.dismiss();
                    }

                    Utils.usb_connection_status = false;
                    break;
            }

        }
    };

    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On binding, the service is stored in Utils, its replies are pointed at mHandler, and
            // the attached devices are listed.
            Utils.usbService = ((UsbService.UsbBinder) service).getService();
            Utils.usbService.setHandler(mHandler);
            createUsbDeviceList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Utils.usbService = null;
        }
    };

    /**
     * Starts the service when UsbService.SERVICE_CONNECTED is false, copying the string extras
     * into the start intent, then binds in both cases. The work runs in a posted task, so an
     * exception retries it every 2 s until it succeeds.
     */
    private void startService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
        final Handler h = new Handler();

        final Runnable r = new Runnable() {
            @Override
            public void run() {

                try {
                    if (!UsbService.SERVICE_CONNECTED) {
                        Intent startService = new Intent(MainActivity.this, service);
                        if (extras != null && !extras.isEmpty()) {
                            java.util.Set<String> keys = extras.keySet();
                            for (String key : keys) {
                                String extra = extras.getString(key);
                                startService.putExtra(key, extra);
                            }
                        }
                        // The Intent argument resolves this call to the platform startService, not
                        // to this three-argument overload.
                        startService(startService);
                    }
                    Intent bindingIntent = new Intent(MainActivity.this, service);
                    bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);

                } catch (Exception ex) {
                    h.postDelayed(this, 2000);
                }
            }
        };
        h.post(r);
    }

    /**
     * Registers mUsbReceiver for the five service actions it handles; onPause unregisters it.
     */
    private void setFilters() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED"); //USB PERMISSION GRANTED
        filter.addAction("com.felhr.usbservice.NO_USB"); // NO USB CONNECTED
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED"); // USB DISCONNECTED
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED"); // USB NOT SUPPORTED
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED"); // USB PERMISSION NOT GRANTED
        registerReceiver(mUsbReceiver, filter);
    }

    /**
     * Decides what a finished parameter read leads to, based on the class name of the top activity
     * in the current task. The parameter, offline parameter and transfer screens get
     * on_get_params. This screen opens the page in chosen_page_transition with the data it needs.
     * A top activity matching none of these gets nothing.
     */
    public void go_after_get_params(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        Log.d("logd",componentInfo.getShortClassName());
        // The test is contains on the short class name. ".pages.OfflineParameterActivity" does not
        // contain ".pages.ParameterActivity", so the first test does not catch the offline screen.
        if (componentInfo.getShortClassName().contains(".pages.ParameterActivity")) {
            on_get_params.start_showParams();
        } else if (componentInfo.getShortClassName().contains(".pages.OfflineParameterActivity")) {
            on_get_params.start_showParams();
        } else if (componentInfo.getShortClassName().contains(".pages.TransferActivity")) {
            on_get_params.start_showParams();
        } else if (componentInfo.getShortClassName().contains(".pages.MainActivity")) {
            try {
                Log.d("logd","here ");
                if (Utils.waitdialog != null) {
                    Log.d("logd","mamad ");
                    Utils.waitdialog.dismiss();
                }
                Intent intent = null;
                // ParameterActivity gets the definitions and group types, DriveInfoActivity the
                // server info and the definitions, and TransferActivity the definitions. The
                // monitoring and alarm tables are built into Utils before those pages open.
                if (chosen_page_transition.equals("ParameterActivity")) {
                    intent = new Intent(MainActivity.this, ParameterActivity.class);
                    intent.putExtra("data", driveParameter);
                    intent.putExtra("datatype", driveParameterType);
                } else if (chosen_page_transition.equals("DriveInfoActivity")) {
                    intent = new Intent(MainActivity.this, DriveInfoActivity.class);
                    intent.putExtra("data", driveInfo);
                    intent.putExtra("datatype", driveParameter);
                } else if (chosen_page_transition.equals("MonitoringActivity")) {
                    create_monitoring_parameters();
                    intent = new Intent(MainActivity.this, MonitoringActivity.class);
                } else if (chosen_page_transition.equals("AlarmActivity")) {
                    intent = new Intent(MainActivity.this, AlarmActivity.class);

                    create_alarm_parameters();
                } else if (chosen_page_transition.equals("TransferActivity")) {
                    intent = new Intent(MainActivity.this, TransferActivity.class);
                    intent.putExtra("data", driveParameter);
                }

                if (intent != null) {
                    startActivity(intent);
                    Animatoo.animateCard(MainActivity.this);
                }
            } catch (Exception e){
                Log.d("logd",e.getMessage());
            }

        }
    }

    /**
     * Shows the wait dialog and reads all values. Over USB, the task repeats every
     * Utils.handler_delay ms, clearing the list and requesting again, until the list holds exactly
     * data_size entries. With data_size 120 and 80 entries after one delay, the list is cleared
     * and requested again; with data_size 0, the first check already matches and nothing is
     * requested. Over Bluetooth, a single request with 0 and 58 is sent, whatever data_size is.
     */
    public void getAllParameters(int data_size) {
        if (Utils.usb_device_connected_status) {
            Utils.driver_parametersList = new ArrayList<>();
        }

        Utils.waitdialog = new CustomProgressDialog(MainActivity.this, Utils.Lang_prefs.getString("device_get_parameters_message", getResources().getString(R.string.FA_device_get_parameters_message)), false);

        try {
            Utils.waitdialog.show();
        } catch (Exception e) { }
        final Handler handler = new Handler();
        Runnable mTask = new Runnable() {
            @Override
            public void run() {
                if (Utils.usb_device_connected_status) {
                    if (Utils.driver_parametersList.size() == data_size) {
                        if (Utils.waitdialog != null) {
                            Utils.waitdialog.dismiss();
                        }
                    } else {
                        Utils.driver_parametersList = new ArrayList<>();
                        Utils.usbService.getAllParameters(MainActivity.this, 0, data_size, false);
                        handler.postDelayed(this, Utils.handler_delay);
                    }
                } else {
                    // The Bluetooth reply arrives as getAllParameters on BluetoothHandler, which
                    // calls go_after_get_params.
                    Utils.driver_parametersListValues = new ArrayList<>();
                    Utils.bluetoothService.getAllParametersValues(MainActivity.this, 0, 58, false);
                }
            }
        };

        handler.post(mTask);
    }

    /**
     * Closes the END drawer when it is open; otherwise asks before exiting. OK clears the drive
     * identity, sets closing_app when Utils.mBound was set, disconnects Bluetooth and finishes.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            TwoButtonDialog errorDialog = new TwoButtonDialog(MainActivity.this, Utils.Lang_prefs.getString("TwoButtonDialog_back_pressed_txt", getResources().getString(R.string.FA_TwoButtonDialog_back_pressed_txt)) , Utils.Lang_prefs.getString("bluetooth_device_dialog_ok", getResources().getString(R.string.FA_bluetooth_device_dialog_ok)),  Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt", getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)),  true);
            errorDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_back_pressed_title", getResources().getString(R.string.FA_TwoButtonDialog_back_pressed_title)));
            errorDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                }
            });
            errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                    Log.d("logd","cleandata");
                    clean_data();
                    if (Utils.mBound) {
                        Utils.closing_app = true;
                        Utils.mBound = false;
                    }
                    if (Utils.bluetoothService != null) {
                        Utils.bluetoothService.disconnected();
                    }
                    finish();
                }
            });
            errorDialog.show();

        }
    }

    /**
     * Like deviceDisconnectedChanges, but it leaves the layouts, drive_number, driveParameterType
     * and the monitor list untouched.
     */
    public void clean_data() {
        driveParameter = null;


        driveInfo = "";


        Utils.drive_micro_uid_string = "";
        Utils.drive_CodeVersion = -1;
        Utils.drive_ModelNumber = -1;
        Utils.drive_subscribed = false;
    }

    /**
     * Looks for cached definitions and group types under keys built from the prefix, code version,
     * an underscore and model number; code version 3 and model 7 give the suffix "3_7". When both
     * are present, it goes straight to DeviceConnected_changes. When either is missing,
     * getParamDef fetches the definitions. Stored group types that do not parse as a JSON object
     * end the chain here.
     */
    public void get_parameters(Context context) {

        Log.d("logd","333333");
        Log.d("logd","444444");

        Log.d("logd","111111");
        String paramsStored = prefs.getString(Utils.PREFS_PARAM_NAME + String.valueOf(Utils.drive_CodeVersion) + "_"+ String.valueOf(Utils.drive_ModelNumber) , "");
        String paramsTypeStored = prefs.getString(Utils.PREFS_PARAM_TYPE + String.valueOf(Utils.drive_CodeVersion) + "_"+ String.valueOf(Utils.drive_ModelNumber), "");

        if (!paramsStored.equals("") && !paramsTypeStored.equals("")) {
            Log.d("logd","222222");
            try {
                DeviceConnected_changes(paramsStored,paramsTypeStored,new JSONObject(paramsTypeStored));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            getParamDef();
        }

    }

    /**
     * Fetches the definitions and caches them under the key get_parameters reads. It continues to
     * getGroupDesc only when no group types are cached; with types already cached, the response is
     * just stored. An empty body closes the wait dialog and shows the data error dialog, and a
     * failed call offers a retry.
     */
    public void getParamDef() {
        Utils.apiInterface = APIClient.getClient().create(PostApiInterface.class);
        HashMap<String, String> postData = new HashMap<String, String>() {{
            put("codeVersion",String.valueOf(Utils.drive_CodeVersion));
            put("modelNumber",String.valueOf(Utils.drive_ModelNumber));
        }};
        Call<JsonElement> call_GetParamDefRequest = Utils.apiInterface.GetParamDefRequest(postData, Utils.baseURL + "GetParamDef");

        call_GetParamDefRequest.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.body() != null) {
                    final SharedPreferences.Editor editorParam = MainActivity.this.getSharedPreferences(Utils.PREFS_NAME, MODE_PRIVATE).edit();
                    editorParam.putString(Utils.PREFS_PARAM_NAME + String.valueOf(Utils.drive_CodeVersion) + "_"+ String.valueOf(Utils.drive_ModelNumber) , response.body().toString());
                    editorParam.apply();

                    String paramsTypeStored = prefs.getString(Utils.PREFS_PARAM_TYPE + String.valueOf(Utils.drive_CodeVersion) + "_"+ String.valueOf(Utils.drive_ModelNumber), "");

                    if (paramsTypeStored.equals("")) {
                        getGroupDesc(response.body().toString());
                    }
                } else {
                    if (Utils.waitdialog != null) {
                        Utils.waitdialog.dismiss();
                    }
                    TwoButtonDialog errorDialog = Utils.serverDataErrorDialog(MainActivity.this);

                    errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.dismiss();
                        }
                    });

                    errorDialog.show();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable throwable) {
                call.cancel();

                TwoButtonDialog errorDialog = Utils.serverErrorDialog(MainActivity.this);

                errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getParamDef();
                        errorDialog.dismiss();
                    }
                });

                errorDialog.show();
            }
        });
    }


    /**
     * Fetches the group types as raw text rather than parsed JSON, cleans the text into an object
     * string, caches it, and hands it to DeviceConnected_changes together with the definitions.
     */
    public void getGroupDesc(final String params) {
        Utils.apiInterface = APIClient.getClient().create(PostApiInterface.class);
        HashMap<String, String> postData = new HashMap<String, String>() {{
            put("codeVersion",String.valueOf(Utils.drive_CodeVersion));
            put("modelNumber",String.valueOf(Utils.drive_ModelNumber));
        }};
        Call<ResponseBody> call_GetGroupDescRequest = Utils.apiInterface.GetGroupDescRequest(postData, Utils.baseURL + "GetGroupDesc");

        call_GetGroupDescRequest.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    final SharedPreferences.Editor editorParam = MainActivity.this.getSharedPreferences(Utils.PREFS_NAME, MODE_PRIVATE).edit();

                    String  body = "";
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // a body that cannot be read is a failed call
                        onFailure(call, e);
                        return;
                    }

                    // Line breaks and then every space are removed before the tail is trimmed, so
                    // spaces inside names and values are lost too. Example: {"a":"b c",\r\n}
                    // becomes {"a":"bc",} and then {"a":"bc"}. If the stripped body is shorter
                    // than two characters, substring throws.
                    String stripped = body.replace("\r\n","").replace(" ","");

                    // Drop the last two characters and close the JSON object
                    String groupTypes = stripped.substring(0,stripped.length()-2) + "}";

                    // Uses the same key format as get_parameters, so the next connection with this
                    // code version and model finds the cache.
                    editorParam.putString(Utils.PREFS_PARAM_TYPE + String.valueOf(Utils.drive_CodeVersion) + "_"+ String.valueOf(Utils.drive_ModelNumber), groupTypes);
                    editorParam.apply();

                    try {
                        // A cleaned body that still is not a JSON object has already been cached
                        // above, but the chain stops here.
                        DeviceConnected_changes(params,groupTypes,new JSONObject(groupTypes));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    if (Utils.waitdialog != null) {
                        Utils.waitdialog.dismiss();
                    }
                    TwoButtonDialog errorDialog = Utils.serverDataErrorDialog(MainActivity.this);

                    errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.dismiss();
                        }
                    });

                    errorDialog.show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                call.cancel();

                TwoButtonDialog errorDialog = Utils.serverErrorDialog(MainActivity.this);

                errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getGroupDesc(params);
                        errorDialog.dismiss();
                    }
                });

                errorDialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refusing the Bluetooth enable request closes this screen; results for other request
        // codes are ignored.
        if (requestCode == Utils.REQUEST_ENABLE_BT) {
            if (resultCode != Activity.RESULT_OK) {
                finish();
            }
        }

    }



}
