/*
 * Lets the user pick a firmware version for the connected drive, get its bytes from the server or
 * from a local cache, and flash it to the drive over USB or Bluetooth with YModem. Each install
 * route that succeeds ends the same way: the program bytes are written to the single file at path,
 * then the text "Upload" is sent to the device. The transfer itself begins only when start_ymodem
 * is called through MainActivity.onYmodemStart, which onCreate points at this activity. Connection
 * objects, the drive number, the wait dialog and the programming flags are shared with other
 * screens through static fields of Utils.
 */
package com.quadefen.ximaindustryapp.pages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.documentfile.provider.DocumentFile;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.leonxtp.library.YModem;
import com.leonxtp.library.YModemListener;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.adapters.UpgradeVersionCodeAdapter;
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

import es.dmoral.toasty.Toasty;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements MainActivity.onYmodem_start so that code holding MainActivity.onYmodemStart can begin
 * the YModem transfer on this screen through start_ymodem.
 */
public class UpgradeActivity extends AppCompatActivity implements MainActivity.onYmodem_start {

    private ConstraintLayout upgrade_progressbar_layout;
    private LinearLayout upgrade_upload_layout,upgrade_upload_file_layout;
    private ProgressBar upgrade_progressBar;
    private TextView upgrade_text_txt, upgrade_upload_txt, upgrade_progress_txt, upgrade_upload_file_txt;
    /**
     * Fixed location of the program image sent to the drive; each install route overwrites this
     * one file, and the YModem sender built in onCreate reads it. Being static, it is readable
     * from other classes without an instance.
     */
    public static String path = "";
    /**
     * Directory of cached downloads; each cached program is a file named drive number, underscore,
     * version, so drive 12 with version 3 is stored as programs/12_3.
     */
    private String store_path = "";
    private String[] driver_versions;
    /**
     * One entry per version shown in the list: index 0 holds the version text and index 1 holds
     * "true" or "false" as a selection flag. The item click keeps exactly one flag "true", and the
     * upload button installs the last entry flagged "true".
     */
    private ArrayList<ArrayList<String>> drive_versions_list = new ArrayList<>();
    private UpgradeVersionCodeAdapter versionAdapter;
    private ListView upgrade_archive_list;
    /**
     * Raw body of the last download, filled in parseNetworkResponse on Volley's worker thread and
     * read in onResponse, which Volley delivers afterwards on the main thread.
     */
    private byte[] program_bytes;
    /**
     * Sender configured once in onCreate with the file at path; start_ymodem runs it.
     */
    public static YModem ymodem;
    /**
     * Request code that ties the file picker result in onActivityResult to the upload-file button.
     */
    private static final int UPLOAD_FILE_REQUEST = 7;
    private ImageView home_img,refresh_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        home_img = (ImageView) findViewById(R.id.home_img);
        refresh_list = (ImageView) findViewById(R.id.refresh_list);
        TextView connection_txt = (TextView) findViewById(R.id.connection_txt);
        SharedPreferences settings_prefs = Utils.Lang_prefs;
        // Interface strings come from the language preferences by key, falling back to the
        // built-in resource string when the key is absent.
        String st = settings_prefs.getString("connected_status_string", getResources().getString(R.string.FA_connected_status_string));
        connection_txt.setText(st);
        home_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving through the home icon goes through onBackPressed, so the same connection
                // teardown and return to MainActivity happen.
                onBackPressed();
            }
        });

        ImageView imageView_xima_icon = (ImageView) findViewById(R.id.imageview_xima_icon);
        imageView_xima_icon.setImageResource(R.drawable.xima_icon);

        // Registers this screen as the receiver of start_ymodem calls made through
        // MainActivity.onYmodemStart.
        MainActivity.onYmodemStart = this;
        // Cleared here so a value left from an earlier session does not satisfy the one-second
        // check that follows a download in volley_program_send.
        Utils.program_started = false;

        setup_layout();

        // Both branches build the same layout: saved.dfw as the file to send and a programs folder
        // for cached downloads, on external app storage when it is mounted and on internal app
        // storage otherwise. The folder is created when missing because show_offline_files lists
        // it and downloads are written into it.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = getExternalFilesDir("String").getAbsolutePath() + "/saved.dfw";
            store_path = getExternalFilesDir("String").getAbsolutePath() + "/programs/";
            File file = new File(store_path);
            if (!file.exists()) {
                file.mkdirs();
            }
        } else {
            path = getFilesDir().getAbsolutePath() + "/saved.dfw";
            store_path = getFilesDir().getAbsolutePath() + "/programs/";
            File file = new File(store_path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        // The version list request runs one second after the screen opens; in offline mode the
        // cached files are listed right away instead.
        Handler handler = new Handler();
        Runnable runnable_receive_data = new Runnable() {
            @Override
            public void run() {
                String url = "http://app.vendor.example//api/vendor//GetVersionForModel";
                // The request is queued before the wait dialog is created, but Volley delivers its
                // answer on the main thread, so the response cannot run until this runnable
                // returns and Utils.waitdialog is already set when onResponse dismisses it.
                volleysend(url, String.valueOf(Utils.drive_number));

                Utils.waitdialog = new CustomProgressDialog(UpgradeActivity.this, Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt", getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt)), false);
                try {
                    Utils.waitdialog.show();
                } catch (Exception e) {
                }
                // Resizing the window after show lets the dialog shrink to its content.
                Utils.waitdialog.getWindow().setLayout(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            }
        };

        if (!Utils.OFFLINE_MODE) {
            handler.postDelayed(runnable_receive_data, 1000);
        } else {
            show_offline_files();
        }

        upgrade_upload_layout.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Online, the selected version may already be cached; if so the user chooses
                // between the stored copy and a fresh download, otherwise it is downloaded
                // directly.
                if (!Utils.OFFLINE_MODE) {
                    // Marks that a programming session is under way; onBackPressed clears it
                    // again.
                    Utils.programming = true;
                    String selected_version = "";
                    // Takes the version whose flag is "true"; if several were flagged the last one
                    // wins, and if none is, selected_version stays empty.
                    for (int i = 0; i < drive_versions_list.size(); i++) {
                        if (drive_versions_list.get(i).get(1).equals("true")) {
                            selected_version = drive_versions_list.get(i).get(0);
                        }
                    }
                    // Cache file name for this drive and version, the same name
                    // volley_program_send writes, so drive 12 with version 3 looks for
                    // programs/12_3.
                    File source = new File(store_path + String.valueOf(Utils.drive_number) + "_" + selected_version);
                    if (source.exists()) {
                        final TwoButtonDialog program_method_dialog = new TwoButtonDialog(UpgradeActivity.this, Utils.Lang_prefs.getString("restore_boot_file_message", getResources().getString(R.string.FA_restore_boot_file_message)), Utils.Lang_prefs.getString("stored_boot_file_message", getResources().getString(R.string.FA_stored_boot_file_message)), Utils.Lang_prefs.getString("server_boot_file_message", getResources().getString(R.string.FA_server_boot_file_message)), true);
                        program_method_dialog.setTitle(Utils.Lang_prefs.getString("server_file_collecting_method_message", getResources().getString(R.string.FA_server_file_collecting_method_message)));
                        final String finalSelected_version = selected_version;
                        // The cancel button of this dialog downloads again from the server, which
                        // replaces the cached copy when the download succeeds.
                        program_method_dialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                program_method_dialog.dismiss();
                                Utils.waitdialog = new CustomProgressDialog(UpgradeActivity.this, Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt", getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt)), false);
                                try {
                                    Utils.waitdialog.show();
                                } catch (Exception e) {
                                }
                                Utils.waitdialog.getWindow().setLayout(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                                String url = "http://app.vendor.example/api/vendor/DownloadApplicationFile";
                                volley_program_send(url, finalSelected_version);
                            }
                        });

                        // The ok button of this dialog reuses the cached file: it is copied over
                        // path and the device is asked to start, with no network call.
                        program_method_dialog.ok_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                program_method_dialog.dismiss();

                                // If the copy fails, copyFile has already shown an error toast and
                                // returning here keeps "Upload" from being sent.
                                if (!copyFile(Uri.fromFile(new File(store_path + String.valueOf(Utils.drive_number) + "_" + finalSelected_version)), path)) return;
                                // The start request goes over USB when a USB device is connected,
                                // otherwise over Bluetooth; the same choice is made everywhere
                                // "Upload" is sent in this class.
                                if (Utils.usb_device_connected_status) Utils.usbService.write("Upload".getBytes());
                                else Utils.bluetoothService.sendData("Upload".getBytes());

                            }
                        });
                        try{program_method_dialog.show();}catch (Exception e){}
                    } else {
                        // No cached copy exists, so the file is downloaded; volley_program_send
                        // both caches it and writes it to path before sending "Upload".
                        String url = "http://app.vendor.example/api/vendor/DownloadApplicationFile";
                        Utils.waitdialog = new CustomProgressDialog(UpgradeActivity.this, Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt", getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt)), false);
                        try {
                            Utils.waitdialog.show();
                        } catch (Exception e) {
                        }
                        Utils.waitdialog.getWindow().setLayout(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                        volley_program_send(url, selected_version);
                    }
                } else {
                    // Offline, only cached files can be installed, so the selected cache file is
                    // copied straight to path; offline entries all start unselected, so a row must
                    // have been clicked first.
                    Utils.programming = true;
                    String selected_version = "";
                    for (int i = 0; i < drive_versions_list.size(); i++) {
                        if (drive_versions_list.get(i).get(1).equals("true")) {
                            selected_version = drive_versions_list.get(i).get(0);
                        }
                    }
                    if (!copyFile(Uri.fromFile(new File(store_path + String.valueOf(Utils.drive_number) + "_" + selected_version)), path)) return;
                    if (Utils.usb_device_connected_status) Utils.usbService.write("Upload".getBytes());
                    else Utils.bluetoothService.sendData("Upload".getBytes());
                }
            }
        });


        upgrade_upload_file_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system picker for any file type; the chosen file is handled in
                // onActivityResult under UPLOAD_FILE_REQUEST.
                Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                chooseFile.setType("*/*");
                startActivityForResult(chooseFile,UPLOAD_FILE_REQUEST);
            }
        });

        upgrade_archive_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sets the clicked row's flag to "true" and every other row's to "false", keeping
                // a single selection for the upload button.
                for (int i = 0; i < drive_versions_list.size(); i++) {
                    if (i == position) {
                        drive_versions_list.get(i).set(1, "true");
                    } else {
                        drive_versions_list.get(i).set(1, "false");
                    }
                }
                // A new adapter is built over the updated list rather than notifying the old one,
                // then the list scrolls to the clicked row.
                versionAdapter = new UpgradeVersionCodeAdapter(UpgradeActivity.this, R.layout.listview_upgrade_version, drive_versions_list, store_path, String.valueOf(Utils.drive_number));
                upgrade_archive_list.setAdapter(versionAdapter);
                upgrade_archive_list.setSelection(position);
            }
        });

        // The sender is given a file URI built from path, so whatever was last written to that
        // file is what gets transferred when start_ymodem runs.
        String file_uri = "file://" + path;
        ymodem = new YModem.Builder().
                with(this).filePath(file_uri).fileName("saved.dfw").checkMd5("").callback(new YModemListener() {
            @Override
            public void onDataReady(byte[] bluetooth_ymodem_send_data) {
                // Each block the YModem sender produces goes out over USB in one write, or over
                // Bluetooth either whole or, when longer than one packet, as its first packet
                // only.
                if (Utils.usb_device_connected_status) Utils.usbService.write(bluetooth_ymodem_send_data);
                else {
                    // Larger than one Bluetooth packet: send the first part and keep the whole data pending in Utils
                    if (bluetooth_ymodem_send_data.length > Utils.bluetooth_packet_size) {
                        // The pending state is the whole block in bluetooth_ymodem_send_data plus
                        // an offset counter reset to zero; with a packet size of 512, for example,
                        // a 1029-byte block sends bytes 0 to 511 here and bytes 512 onward stay in
                        // the stored block.
                        Utils.bluetooth_ymodem_send_data_status = true;
                        Utils.bluetooth_ymodem_send_data = bluetooth_ymodem_send_data;
                        Utils.bluetooth_ymodem_last_sending_data = 0;
                        byte[] buffer = Arrays.copyOfRange(bluetooth_ymodem_send_data, 0, Utils.bluetooth_packet_size);
                        Utils.bluetoothService.sendData(buffer);
                    } else Utils.bluetoothService.sendData(bluetooth_ymodem_send_data);
                }
            }
            @Override
            public void onProgress(int progress, int max) {
                // Percent done as an integer, computed in float so the division does not truncate
                // to zero: 30 of 120 gives 0.25, times 100, so 25.
                upgrade_progressBar.setProgress((int) ((((float) progress) / max) * 100));
            }
            @Override
            public void onSuccess() {
                try {
                    Log.e("Ymodem", "success");
                    // Clearing program_started marks the transfer as over; UI changes go through
                    // runOnUiThread, which also works when the callback comes on a background
                    // thread.
                    Utils.program_started = false;
                    UpgradeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toasty.custom(UpgradeActivity.this, "Drive Upgraded Successfully", null, getResources().getColor(R.color.XimaColor), getResources().getColor(R.color.white), 0, false, true).show();

                            upgrade_progressBar.setProgress(0);
                            upgrade_progressbar_layout.setVisibility(View.INVISIBLE);
                            // After a successful upgrade the screen leaves through onBackPressed,
                            // which tears down a Bluetooth link and returns to MainActivity.
                            onBackPressed();
                        }
                    });
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailed(String message) {
                Log.e("Ymodem", message);
                // On failure the progress is reset and an error dialog is shown; its cancel button
                // flushes and drops a Bluetooth link, while a USB connection is left open.
                Utils.program_started = false;
                UpgradeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        upgrade_progressBar.setProgress(0);
                        upgrade_progressbar_layout.setVisibility(View.INVISIBLE);
                        final TwoButtonDialog twoButtonDialog = new TwoButtonDialog(UpgradeActivity.this, Utils.Lang_prefs.getString("installation_error_message", getResources().getString(R.string.FA_installation_error_message)), Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt", getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt", getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)), false);
                        twoButtonDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt", getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                        twoButtonDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                twoButtonDialog.dismiss();
                                if (!Utils.usb_device_connected_status) {
                                    Utils.bluetoothService.flushUart();
                                    Utils.bluetoothService.disconnected();
                                }
                            }
                        });
                        try{twoButtonDialog.show();}catch (Exception e){}
                    }
                });
            }
        }).build();

        // Refresh repeats the version list request; the icon is shown after a failed request and
        // hidden again after a successful one.
        refresh_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.waitdialog = new CustomProgressDialog(UpgradeActivity.this, Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt", getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt)), false);
                try {
                    Utils.waitdialog.show();
                } catch (Exception e) {
                }
                String url = "http://app.vendor.example//api/vendor//GetVersionForModel";
                volleysend(url, String.valueOf(Utils.drive_number));
            }
        });

    }

    /**
     * Binds the views used elsewhere in this class, applies the layout direction and chosen font
     * from Utils, and sets the labels from the language preferences. onCreate calls it before
     * attaching any listener, since those listeners use the fields it sets.
     */
    public void setup_layout() {

        upgrade_upload_layout = (LinearLayout) findViewById(R.id.upgrade_upload_layout);
        upgrade_upload_layout.setLayoutDirection(Utils.layout_direction);
        upgrade_upload_file_layout = (LinearLayout) findViewById(R.id.upgrade_upload_file_layout);
        upgrade_upload_file_layout.setLayoutDirection(Utils.layout_direction);

        upgrade_text_txt = (TextView) findViewById(R.id.upgrade_text_txt);
        upgrade_upload_txt = (TextView) findViewById(R.id.upgrade_upload_txt);
        upgrade_upload_file_txt = (TextView) findViewById(R.id.upgrade_upload_file_txt);
        upgrade_progress_txt = (TextView) findViewById(R.id.upgrade_progress_txt);

        upgrade_progressBar = (ProgressBar) findViewById(R.id.upgrade_progressBar);


        upgrade_progressbar_layout = (ConstraintLayout) findViewById(R.id.upgrade_progressbar_layout);

        upgrade_archive_list = (ListView) findViewById(R.id.upgrade_archive_list);

        upgrade_upload_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        upgrade_text_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        upgrade_progress_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        upgrade_upload_file_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));

        SharedPreferences settings_prefs = Utils.Lang_prefs;

        String st = settings_prefs.getString("Upgrade_guidance_text_txt", getResources().getString(R.string.FA_Upgrade_guidance_text_txt));
        upgrade_text_txt.setText(st);
        st = settings_prefs.getString("Upgrade_install_program_button", getResources().getString(R.string.FA_Upgrade_install_program_button));
        upgrade_upload_txt.setText(st);
        st = settings_prefs.getString("upgrading_txt", getResources().getString(R.string.FA_upgrading_txt));
        upgrade_progress_txt.setText(st);
        st = settings_prefs.getString("Upgrade_upload_program_button", getResources().getString(R.string.FA_Upgrade_upload_program_button));
        upgrade_upload_file_txt.setText(st);

    }

    /**
     * Posts model_number as the request body to fetch the comma-separated version list for the
     * drive. On success the list is rebuilt and the last entry is preselected; on error a dialog
     * offers a retry with the same arguments or closing the screen.
     */
    public void volleysend(final String url, final String model_number) {

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        refresh_list.setVisibility(View.GONE);
                        Utils.waitdialog.dismiss();
                        // parseNetworkResponse has already turned the body into comma-separated
                        // text such as 0,5,7.
                        driver_versions = response.split(",");
                        drive_versions_list = new ArrayList<>();
                        for (int i = 0; i < driver_versions.length; i++) {
                            ArrayList<String> temp_array = new ArrayList<>();
                            // Tokens equal to "0" are skipped and only the final token gets the
                            // "true" flag, so 0,5,7 yields [5,false] and [7,true], while 5,0
                            // yields just [5,false] with nothing preselected.
                            if (!driver_versions[i].equals("0")) {
                                temp_array.add(driver_versions[i]);
                                if (i == driver_versions.length - 1) {
                                    temp_array.add("true");
                                } else {
                                    temp_array.add("false");
                                }
                                drive_versions_list.add(temp_array);
                            }
                        }
                        versionAdapter = new UpgradeVersionCodeAdapter(UpgradeActivity.this, R.layout.listview_upgrade_version, drive_versions_list, store_path, String.valueOf(Utils.drive_number));
                        upgrade_archive_list.setAdapter(versionAdapter);
                        // Scrolls to the last entry, the one flagged as selected when the final
                        // token was not "0".
                        upgrade_archive_list.setSelection(drive_versions_list.size() - 1);
                        Log.i("VOLLEY", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Utils.waitdialog.dismiss();
                        final TwoButtonDialog errorDialog = new TwoButtonDialog(UpgradeActivity.this, Utils.Lang_prefs.getString("connection_error_message", getResources().getString(R.string.FA_connection_error_message)), Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt", getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt", getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)), true);
                        errorDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt", getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                        errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry sends the same request again and shows a fresh wait dialog
                                // for it; as with the first request, the response is delivered on
                                // the main thread after this handler returns.
                                volleysend(url, model_number);
                                errorDialog.dismiss();
                                Utils.waitdialog = new CustomProgressDialog(UpgradeActivity.this, Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt", getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt)), false);
                                try {
                                    Utils.waitdialog.show();
                                } catch (Exception e) {
                                }
                            }
                        });
                        errorDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                                // Cancelling the error closes the screen with finish, which skips
                                // onBackPressed and its teardown.
                                finish();
                            }
                        });
                        try{errorDialog.show();}catch (Exception e){}
                        Log.e("VOLLEY", error.toString());
                        refresh_list.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is the model number as UTF-8 text; a null model sends no body.
                    return model_number == null ? null : model_number.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", model_number, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = "";
                if (response != null) {
                    try {
                        // Converts the raw reply into the text onResponse splits: every "|"
                        // becomes "," and the first and last characters are removed, so a body of
                        // 5|7 wrapped in quote marks becomes 5,7.
                        parsed = new String(response.data, "UTF-8").replace("|", ",");
                        parsed = parsed.substring(1, parsed.length() - 1);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Cache headers are parsed from the same response so Volley applies its usual
                // caching rules to it.
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        queue.add(postRequest);
    }

    /**
     * Builds the version list from cached files whose names start with the drive number and an
     * underscore, without contacting the server. Every entry starts unselected, so the user must
     * click a row before uploading.
     */
    public void show_offline_files() {
        drive_versions_list = new ArrayList<>();
        File f = new File(store_path);
        File[] files = f.listFiles();

        for (int i = 0; i < files.length; i++) {
            // The underscore in the prefix keeps drive 12 from matching files of drive 120.
            if (files[i].getName().startsWith(Utils.drive_number + "_")) {
                String file_name = files[i].getName();
                // The version is everything after the first underscore, so 12_3.1 gives 3.1 and
                // 12_a_b gives a_b.
                int separator_index = file_name.indexOf("_");
                String version = file_name.substring(separator_index + 1);
                ArrayList<String> temp_array = new ArrayList<>();
                temp_array.add(version);
                temp_array.add("false");
                drive_versions_list.add(temp_array);
            }
        }

        versionAdapter = new UpgradeVersionCodeAdapter(UpgradeActivity.this, R.layout.listview_upgrade_version, drive_versions_list, store_path, String.valueOf(Utils.drive_number));
        upgrade_archive_list.setAdapter(versionAdapter);
        upgrade_archive_list.setSelection(drive_versions_list.size() - 1);
    }

    /**
     * Downloads the program for the current drive and the given version, both passed as request
     * headers with an empty body. On success the bytes are cached under programs and written to
     * path, then the device is sent "Upload"; on error a dialog offers a retry or closing the
     * screen.
     */
    public void volley_program_send(final String url, final String version) {
        RequestQueue queue = Volley.newRequestQueue(UpgradeActivity.this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A version of "0" is not cached; for any other version an older cache
                        // file with the same name is deleted first and replaced.
                        if (!version.equals("0")) {
                            File received_version_code = new File(store_path + String.valueOf(Utils.drive_number) + "_" + version);
                            if (received_version_code.exists()) {
                                received_version_code.delete();
                            }
                            try {
                                received_version_code.createNewFile();
                                try {
                                    // Append mode writes into an empty file here because it was
                                    // just deleted and recreated; if writing fails the partial
                                    // cache file is removed.
                                    FileOutputStream fos = new FileOutputStream(received_version_code, true);
                                    fos.write(program_bytes);
                                    fos.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    received_version_code.delete();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        Utils.waitdialog.dismiss();
                        // The file at path is replaced with the downloaded bytes even when the
                        // cache write failed, since the transfer reads only this file.
                        File file = new File(path);
                        if (file.exists()) file.delete();
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            FileOutputStream fos = new FileOutputStream(file, true);
                            fos.write(program_bytes);
                            fos.close();
                            if (Utils.usb_device_connected_status) Utils.usbService.write("Upload".getBytes());
                            else Utils.bluetoothService.sendData("Upload".getBytes());
                            // One second after "Upload" is sent, an error toast appears unless
                            // Utils.program_started has been set by then.
                            new android.os.Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!Utils.program_started) {
                                        Toasty.error(UpgradeActivity.this, Utils.Lang_prefs.getString("Upgrade_error_txt", getResources().getString(R.string.FA_Upgrade_error_txt)), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, 1000);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.waitdialog.dismiss();

                        final TwoButtonDialog errorDialog = new TwoButtonDialog(UpgradeActivity.this, Utils.Lang_prefs.getString("connection_error_message", getResources().getString(R.string.FA_connection_error_message)), Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt", getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt", getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)), true);
                        errorDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt", getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                        errorDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                volley_program_send(url, version);
                                errorDialog.dismiss();
                                Utils.waitdialog = new CustomProgressDialog(UpgradeActivity.this, Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt", getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt)), false);
                                try {
                                    Utils.waitdialog.show();
                                } catch (Exception e) {
                                }
                            }
                        });
                        errorDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                                finish();
                            }
                        });
                        try{errorDialog.show();}catch (Exception e){}
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The server picks the file from these headers: FileName is the drive number plus
                // .dfw, so drive 12 asks for 12.dfw, and Version is the selected version.
                Map<String, String> params = new HashMap<>();
                params.put("FileName", String.valueOf(Utils.drive_number) + ".dfw");
                params.put("Version", version);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The request body is always empty; the file is chosen only by the headers.
                    final String body = "";
                    return body == null ? null : body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", "", "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = "";
                if (response != null) {
                    // Keeps the raw bytes instead of decoding them as text and returns an empty
                    // string, so onResponse reads the download from program_bytes; a null response
                    // leaves the previous value in place.
                    program_bytes = response.data;
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }

        };
        queue.add(postRequest);
    }

    /**
     * Reads the whole content at input into memory in 4096-byte chunks and replaces the file at
     * output with it. Returns true on success; on any exception it logs, shows an error toast and
     * returns false, and every caller then returns before sending "Upload".
     */
    private boolean copyFile(Uri input, String output) {
        byte[] board_program = new byte[4096];
        byte[] final_program;
        try {
            BufferedInputStream buf = new BufferedInputStream(getContentResolver().openInputStream(input));
            ByteArrayOutputStream read_program = new ByteArrayOutputStream();
            for (int count; (count = buf.read(board_program)) != -1; ) {
                read_program.write(board_program, 0, count);
            }
            buf.close();
            final_program = read_program.toByteArray();
            File file_output = new File(output);
            // Deleting first and then appending leaves a file holding exactly the new bytes.
            if (file_output.exists()) file_output.delete();
            try {
                file_output.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileOutputStream fos = new FileOutputStream(file_output, true);
            fos.write(final_program);
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            Log.e("tag", e.getMessage());
            Toasty.error(UpgradeActivity.this, "خطا در بارگذاری", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            Toasty.error(UpgradeActivity.this, "خطا در بارگذاری", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Called through the MainActivity.onYmodem_start interface; it shows the progress panel and
     * starts sending the file at path with the sender built in onCreate.
     */
    @Override
    public void start_ymodem() {
        upgrade_progressbar_layout.setVisibility(View.VISIBLE);
        ymodem.start();
    }

    /**
     * Resets the shared programming state: clears the programming flag, flushes and drops a
     * Bluetooth link, forgets the drive number and the Bluetooth objects, then opens MainActivity
     * with command set to disconnect and closes this screen. The YModem success callback also
     * calls it.
     */
    @Override
    public void onBackPressed() {
        Utils.programming = false;
        if (!Utils.usb_device_connected_status) {
            Log.e("Ymodem", "flush");
            Utils.bluetoothService.flushUart();
            Utils.bluetoothService.disconnected();
        }
        Utils.drive_number = -1;
        Utils.bluetoothService = null;
        Utils.bluetoothAdapter = null;
        Intent intent = new Intent(UpgradeActivity.this,MainActivity.class);
        intent.putExtra("command","disconnect");
        startActivity(intent);
        Log.d("TAG","UPGRADEBACKPRESSED");
        finish();
    }

    /**
     * Handles the file picked through the upload-file button: when the result is OK and a document
     * exists for the returned URI, its content is copied to path and the device is asked to start.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UPLOAD_FILE_REQUEST) {
            if (resultCode == RESULT_OK) {
                Utils.programming = true;
                // A result without data or without a URI leaves everything as is and sends
                // nothing.
                Uri fileUri = data != null ? data.getData() : null;
                if (fileUri != null) {
                    DocumentFile documentFile = DocumentFile.fromSingleUri(this, fileUri);
                    if(documentFile!=null){
                        if (!copyFile(fileUri, path)) return;
                        if (Utils.usb_device_connected_status) Utils.usbService.write("Upload".getBytes());
                        else Utils.bluetoothService.sendData("Upload".getBytes());
                    }
                }
            }
        }
    }
}
