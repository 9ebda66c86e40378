/*
 * Lists the program versions a server offers for the last connected drive, and downloads the
 * version the user picks. onCreate works out two storage locations, then after a short delay
 * volleysend posts the drive number and turns the reply into list rows. Tapping a row calls
 * volley_program_send unless a cached copy of that version already exists. The downloaded bytes
 * pass from the worker-side parser to the main-thread listener through program_bytes, and are
 * written to a per-version cache file and to the single file named by path. Utils.waitdialog is
 * shared: each request sets up a new one, and every listener dismisses it.
 */
package com.quadefen.ximaindustryapp.pages;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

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
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.adapters.UpgradeVersionCodeAdapter;
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

import es.dmoral.toasty.Toasty;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BootFileDownloadActivity extends AppCompatActivity {

    private TextView upgrade_upload_file_txt;
    private LinearLayout upgrade_upload_file_layout;
    private LinearLayout upgrade_upload_layout;
    private ConstraintLayout upgrade_progressbar_layout;
    private TextView upgrade_upload_txt;
    private ProgressBar upgrade_progressBar;
    private TextView upgrade_progress_txt;
    private ListView upgrade_archive_list;
    private TextView upgrade_text_txt;
    /**
     * Version strings split from the last list reply; replaced on every successful reply.
     */
    private String[] driver_versions;
    /**
     * Number of the last connected drive, read from preferences; it is the list request body, part
     * of each cache file name and part of the FileName header.
     */
    String drive_number = "";
    /**
     * Raw body of the last download; parseNetworkResponse sets it before onResponse reads it, and
     * it stays null until a download gets a response.
     */
    private byte[] program_bytes;
    private UpgradeVersionCodeAdapter versionadapter;
    /**
     * Full path of the saved.dfw file that each download overwrites; being static, it can be read
     * without an instance of this activity.
     */
    public static String path = "";
    private String store_path = "";
    /**
     * One row per version: index 0 holds the version string and index 1 holds "true" for the
     * selected row and "false" for every other row.
     */
    private ArrayList<ArrayList<String>> drive_versions_list = new ArrayList<>();
    private ImageView home_img;
    private ImageView refresh_list;
    private static final int UPLOAD_FILE_REQUEST = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot_file_download);

        home_img = findViewById(R.id.home_img);
        refresh_list = findViewById(R.id.refresh_list);

        TextView connection_txt = findViewById(R.id.connection_txt);
        connection_txt.setText(Utils.Lang_prefs.getString("connected_status_string",getResources().getString(R.string.FA_connected_status_string)));
        home_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BootFileDownloadActivity.this.onBackPressed();
            }
        });

        ImageView xima_icon = findViewById(R.id.imageview_xima_icon);
        xima_icon.setImageResource(R.drawable.xima_icon);

        // Defaults to empty when nothing is stored, so the request body and file names then carry
        // an empty drive number.
        drive_number = Utils.Lang_prefs.getString(Utils.PREFS_LAST_DRIVE_CONNECTED,"");

        setup_layout();

        String state = Environment.getExternalStorageState();
        // Uses app-specific external storage when it is mounted and internal app storage
        // otherwise; either way path ends in saved.dfw and store_path ends in programs/ with a
        // trailing slash, which the cache file names rely on.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            path = getExternalFilesDir("String").getAbsolutePath() + "/saved.dfw";
            store_path = getExternalFilesDir("String").getAbsolutePath() + "/programs/";
            // mkdirs also creates missing parents; the directory must exist before any cached
            // version file can be created inside it.
            File dir = new File(store_path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        else
        {
            path = getFilesDir().getAbsolutePath() + "/saved.dfw";
            store_path = getFilesDir().getAbsolutePath() + "/programs/";
            File dir = new File(store_path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        // download versions

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after onCreate. The request is queued before the dialog exists,
                // but Volley delivers its callbacks on the main thread only after this run()
                // returns, so the listeners dismiss the dialog created here.
                volleysend("http://app.vendor.example//api/vendor//GetVersionForModel",drive_number);

                String progress_text = Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt",BootFileDownloadActivity.this.getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt));
                Utils.waitdialog = new CustomProgressDialog(BootFileDownloadActivity.this, progress_text, false);
                // An exception from show is swallowed so that the request already queued still
                // completes.
                try {
                    Utils.waitdialog.show();
                } catch (Exception e) {
                }
                // Sizes the dialog to its content; the refresh handler below skips this step.
                Utils.waitdialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }, 1000);

        upgrade_archive_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Read before the rows are rebuilt; position indexes drive_versions_list because
                // the adapter is built over that same list.
                final String version_selected = drive_versions_list.get(position).get(0);

                // Marks exactly one row as selected: with versions 1.0, 1.1 and 1.2 and position
                // 1, the flags become false, true, false.
                for (int i = 0 ; i < drive_versions_list.size() ; i++){
                    if (i == position)
                        drive_versions_list.get(i).set(1,"true");
                    else
                        drive_versions_list.get(i).set(1,"false");
                }

                // Cache name is the drive number, an underscore and the version: drive 12 with
                // version 1.1 gives programs/12_1.1 under store_path.
                String versioned_path = store_path + drive_number + "_" + version_selected;

                File file = new File(versioned_path);

                // A new adapter is set rather than notifying the old one, and setSelection then
                // scrolls back to the tapped row after setAdapter has reset the list.
                versionadapter = new UpgradeVersionCodeAdapter(BootFileDownloadActivity.this, R.layout.listview_upgrade_version, drive_versions_list , store_path , drive_number);
                upgrade_archive_list.setAdapter(versionadapter);

                upgrade_archive_list.setSelection(position);

                // Only versions without a cached file are downloaded; tapping a cached version
                // only changes the selection and leaves saved.dfw as it is.
                if (!file.exists()) {

                    String progress_text = Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt", BootFileDownloadActivity.this.getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt));
                    Utils.waitdialog = new CustomProgressDialog(BootFileDownloadActivity.this, progress_text, false);
                    try {
                        Utils.waitdialog.show();
                    } catch (Exception e) {
                    }
                    Utils.waitdialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // The version is sent as the Version header.
                    volley_program_send("http://app.vendor.example/api/vendor/DownloadApplicationFile" ,version_selected);
                }
            }
        });

        refresh_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the dialog is shown before the request is queued, and it keeps its default
                // size.
                String progress_text = Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt", BootFileDownloadActivity.this.getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt));
                Utils.waitdialog = new CustomProgressDialog(BootFileDownloadActivity.this, progress_text, false);
                try {
                    Utils.waitdialog.show();
                } catch (Exception e) {
                }
                volleysend("http://app.vendor.example//api/vendor//GetVersionForModel", drive_number);
            }
        });
    }

    /**
     * Binds the guidance text and the list view; it has to run before onCreate attaches the list's
     * click listener, because upgrade_archive_list is assigned here.
     */
    public void setup_layout(){

        upgrade_text_txt = (TextView)findViewById(R.id.upgrade_text_txt);
        upgrade_archive_list = (ListView)findViewById(R.id.upgrade_archive_list);

        upgrade_text_txt.setTypeface(FontManager.getTypeface(BootFileDownloadActivity.this, Utils.fontManager.getChosenFont()));
        upgrade_text_txt.setText(Utils.Lang_prefs.getString("Upgrade_guidance_text_txt",getResources().getString(R.string.FA_Upgrade_guidance_text_txt)));
    }

    /**
     * Posts model_number as the raw body and replaces drive_versions_list with one unselected row
     * per version in the reply; on failure it offers to retry the same request or to close the
     * activity.
     */
    public void volleysend(final String url , final String model_number){

        // Each call, including each retry from the error dialog, builds its own request queue.
        RequestQueue queue = Volley.newRequestQueue(this);

        // Request a string response from the provided URL.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The refresh button is only offered after a failure, so a successful
                        // reply hides it again.
                        refresh_list.setVisibility(View.GONE);

                        Utils.waitdialog.dismiss();

                        // Splits the text prepared in parseNetworkResponse; an empty reply still
                        // yields one row whose version is an empty string.
                        driver_versions = response.split(",");

                        // A fresh list, so selection flags from earlier rows are dropped.
                        drive_versions_list = new ArrayList<>();

                        for (int i = 0 ; i<driver_versions.length ; i++){
                            ArrayList<String> new_item = new ArrayList<String>();
                            new_item.add(driver_versions[i]);
                            new_item.add("false");
                            drive_versions_list.add(new_item);
                        }
                        versionadapter = new UpgradeVersionCodeAdapter(BootFileDownloadActivity.this, R.layout.listview_upgrade_version, drive_versions_list , store_path , drive_number);
                        upgrade_archive_list.setAdapter(versionadapter);

                        Log.i("VOLLEY", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.waitdialog.dismiss();
                final TwoButtonDialog def_error = new TwoButtonDialog(BootFileDownloadActivity.this,Utils.Lang_prefs.getString("connection_error_message",BootFileDownloadActivity.this.getResources().getString(R.string.FA_connection_error_message)),Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt",BootFileDownloadActivity.this.getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)),Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt",BootFileDownloadActivity.this.getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)),true);
                def_error.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt",BootFileDownloadActivity.this.getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                // OK repeats the request with the same url and model number and puts up a new wait
                // dialog, which that retry's callbacks dismiss.
                def_error.ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        volleysend(url,model_number);
                        def_error.dismiss();
                        Utils.waitdialog = new CustomProgressDialog(BootFileDownloadActivity.this, Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt",BootFileDownloadActivity.this.getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt)), false);
                        try {
                            Utils.waitdialog.show();
                        } catch (Exception e) {
                        }
                    }
                });
                // Cancel closes the dialog and finishes the whole activity.
                def_error.cancel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        def_error.dismiss();
                        BootFileDownloadActivity.this.finish();
                    }
                });
                try {
                    def_error.show();
                } catch (Exception e) {
                }
                Log.e("VOLLEY", error.toString());
                // Shows the refresh button so the list can be requested again later.
                refresh_list.setVisibility(View.VISIBLE);
            }
        })
        {

            @Override
            public byte[] getBody() throws AuthFailureError {

                // Stays null when model_number is null, and Volley then sends no body.
                byte[] body = null;

                try {
                    if (model_number != null) {
                        body =  model_number.getBytes("utf-8");
                    }
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", model_number, "utf-8");
                }

                return body;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Stays empty when there is no response object, which onResponse turns into a
                // single empty row.
                String parsed = "";
                if (response != null) {
                    try {
                        parsed = new String(response.data, "UTF-8");
                        // Expects versions separated by | and enclosed by one extra character on
                        // each side: a body of "1.0|1.1", quotes included, becomes 1.0,1.1.
                        parsed = parsed.replace("|", ",");
                        parsed = parsed.substring(1,parsed.length()-1);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Cache headers come from the same response; the parsed string reaches onResponse
                // on the main thread.
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                // The header declares JSON, while the body itself is the plain model number text.
                return "application/json; charset=utf-8";
            }
        };

        queue.add(postRequest);
    }

    /**
     * Downloads one version file. The version, and a file name built from drive_number, travel in
     * headers with an empty body; the raw reply bytes land in program_bytes, and the listener
     * writes them to the cache and to path.
     */
    public void volley_program_send(final String url , final String version){

        RequestQueue queue = Volley.newRequestQueue(this);

        // Request a string response from the provided URL.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Version "0" is never cached under programs/; its bytes go only to path.
                        if (!version.equals("0")) {
                            String new_versioned_path = store_path + drive_number + "_" + version;
                            File new_file = new File(new_versioned_path);
                            // Deleting first and then appending to a new, empty file turns the
                            // write into a full overwrite.
                            if (new_file.exists()) {
                                new_file.delete();
                            }

                            FileOutputStream new_stream = null;
                            try {
                                new_file.createNewFile();
                                new_stream = new FileOutputStream(new_file, true);
                                new_stream.write(program_bytes);
                                new_stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A partly written cache file is removed, so a later tap downloads
                                // the version again instead of treating it as present.
                                new_file.delete();
                            }
                        }

                        // Written for every version, including "0", replacing the previous
                        // saved.dfw.
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }

                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        FileOutputStream stream = null;
                        try {
                            stream = new FileOutputStream(file, true);
                            stream.write(program_bytes);
                            stream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Refreshes the rows now that a new cache file may exist; the adapter was
                        // built with store_path and drive_number.
                        versionadapter.notifyDataSetChanged();

                        // Dismissed last, so the wait dialog stays up through both file writes.
                        Utils.waitdialog.dismiss();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.waitdialog.dismiss();

                final TwoButtonDialog def_error = new TwoButtonDialog(BootFileDownloadActivity.this,Utils.Lang_prefs.getString("connection_error_message",BootFileDownloadActivity.this.getResources().getString(R.string.FA_connection_error_message)),Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt",BootFileDownloadActivity.this.getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)),Utils.Lang_prefs.getString("TwoButtonDialog_cancel_txt",BootFileDownloadActivity.this.getResources().getString(R.string.FA_TwoButtonDialog_cancel_txt)),true);
                def_error.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt",BootFileDownloadActivity.this.getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                def_error.ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retries the same version, with the same headers.
                        volley_program_send(url,version);
                        def_error.dismiss();
                        Utils.waitdialog = new CustomProgressDialog(BootFileDownloadActivity.this, Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt",BootFileDownloadActivity.this.getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt)), false);
                        try {
                            Utils.waitdialog.show();
                        } catch (Exception e) {
                        }
                    }
                });
                def_error.cancel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        def_error.dismiss();
                        BootFileDownloadActivity.this.finish();
                    }
                });
                try {
                    def_error.show();
                } catch (Exception e) {
                }

            }
        })
        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                // Example: drive 12 with version 1.1 sends FileName 12.dfw and Version 1.1.
                params.put("FileName", drive_number+".dfw");
                params.put("Version", version);
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {

                byte[] body = null;

                try {
                    // An empty body is sent; everything the request carries is in the headers.
                    body =  "".getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", "", "utf-8");
                }

                return body;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                if (response != null) {
                    // Runs on a Volley worker thread; the field hands the bytes to onResponse,
                    // which Volley runs afterwards on the main thread, and the returned empty
                    // string is not used.
                    program_bytes = response.data;
                }
                return Response.success("", HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        queue.add(postRequest);
    }

    @SuppressWarnings("IOStreamConstructor")
    private void copyFile(String source, String destination) {
        File from = new File(source);
        int size = (int) from.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(from));
            buf.read(bytes, 0, bytes.length);
            buf.close();
            File file = new File(destination);
            // As in the download listener, deleting and then opening in append mode has the same
            // effect as overwriting.
            if (file.exists()) {
                file.delete();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }


            FileOutputStream stream = new FileOutputStream(file, true);
            stream.write(bytes);
            stream.close();

        } catch (FileNotFoundException e) {
            // Both catch blocks log the message and show the same error toast.
            Log.e("tag", e.getMessage());
            Toasty.error(BootFileDownloadActivity.this, "خطا در بارگذاری", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            Toasty.error(BootFileDownloadActivity.this, "خطا در بارگذاری", Toast.LENGTH_LONG).show();
        }
    }
}
