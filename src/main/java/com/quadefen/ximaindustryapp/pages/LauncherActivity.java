/*
 * Splash screen that, after a six-second delay, restores or asks for the UI language, asks for
 * storage, location and Bluetooth permissions one at a time, and then asks the server for the
 * latest version string. The reply is compared with the installed versionName. On a match the user
 * is routed to the login or main screen, with the profile fetched first when an 11-character phone
 * number is saved. On a mismatch an APK is downloaded on a worker thread and handed to the system
 * installer. check_done and app_version_name are shared between the asynchronous callbacks, and
 * every network failure goes through show_error, which offers a retry or offline mode.
 */
package com.quadefen.ximaindustryapp.pages;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonElement;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.APIClient;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.PostApiInterface;
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonBottomDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.utilities.LanguagePack;
import com.quadefen.ximaindustryapp.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LauncherActivity extends AppCompatActivity {
    /**
     * Installed versionName, filled in onResume only once every permission is granted; until then
     * it stays empty, so any non-empty server version differs from it.
     */
    private String app_version_name = "";
    private String url_update = "https://www.app-vendor.example/Download/20690e9";
    /**
     * Created with the activity on the main thread, so the delayed language check posted here also
     * runs on the main thread; onDestroy clears it so the check cannot fire after the activity is
     * gone.
     */
    private Handler checkConnectionHandler = new Handler();
    /**
     * Set once the language step has run; onRequestPermissionsResult only continues to the version
     * check when this is true, so permission answers cannot start that check before a language is
     * applied.
     */
    private boolean check_done = false;
    private boolean check_permission_done = true;
    private ConstraintLayout splash_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        FlurryAgent.Builder flurryAgentBuilder = new FlurryAgent.Builder();
        flurryAgentBuilder.withLogEnabled(true);
        flurryAgentBuilder.build(this, "YOUR_FLURRY_API_KEY");
        splash_layout = findViewById(R.id.splash_layout);
        // Static state in Utils outlives this activity within the process, so each launch resets
        // offline mode, language preferences, counters and the Bluetooth references before
        // anything reads them.
        Utils.OFFLINE_MODE = false;
        Utils.Lang_prefs = getSharedPreferences(Utils.PREFS_LANG, Context.MODE_PRIVATE);
        LanguagePack.store_language_data(LauncherActivity.this);
        Utils.closing_app = false;
        Utils.password_check = 0;
        Utils.bluetoothService = null;
        Utils.bluetoothAdapter = null;

        LottieAnimationView lottieAnimationView = findViewById(R.id.loading);
        lottieAnimationView.setAnimation("newsplash.json");
        check_done = false;
        // The whole startup chain begins only after 6000 ms, so the splash animation always plays
        // at least that long.
        checkConnectionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                check_store_language_resources();
            }
        }, 6000);
    }

    /**
     * Exact string equality with app_version_name decides the branch: server "2.3" against
     * installed "2.3" calls login, while "2.4" calls update_app. A null body closes any wait
     * dialog and shows an error dialog whose button only dismisses it, leaving the splash on
     * screen. A network failure goes to show_error, whose retry calls this method again.
     */
    public void get_app_version() {
        // The client is rebuilt on every call and stored in the shared static field before use.
        Utils.apiInterface = APIClient.getClient().create(PostApiInterface.class);
        // Double-brace initialisation creates an anonymous HashMap subclass holding the single
        // form field.
        final Map<String, String> data = new HashMap<String, String>() {{
             put("programType", "Android");
        }};


        Call<String> call = Utils.apiInterface.GetLatestVersionRequest(data, Utils.baseURL + "GetLatestVersion");
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    if (response.body().equals(app_version_name)) {
                        login();
                    } else {
                        update_app();
                    }
                } else {
                    if (Utils.waitdialog != null) {
                        Utils.waitdialog.dismiss();
                    }
                    final TwoButtonDialog twoButtonDialog = Utils.serverDataErrorDialog(LauncherActivity.this);
                    twoButtonDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            twoButtonDialog.dismiss();
                        }
                    });
                    twoButtonDialog.show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                call.cancel();
                show_error("get_app_version");
            }
        });
    }

    // Requests the first missing permission; returns true only when all are granted.
    public boolean check_permission() {
        // Only one permission is requested per call, in the order below. Each answer comes back
        // through onRequestPermissionsResult, which calls this again, so the six prompts appear
        // one after another. The request codes 10, 40, 50, 60, 70 and 80 are the only ones that
        // callback treats as a denial to act on.
        int granted = PackageManager.PERMISSION_GRANTED;
        int write_external_storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int read_external_storage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int access_coarse_location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int access_fine_location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int bluetooth = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
        int bluetooth_admin = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);

        if (write_external_storage != granted) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
        } else if (read_external_storage != granted) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 40);
        } else if (access_coarse_location != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 50);
        } else if (access_fine_location != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 60);
        } else if (bluetooth != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, 70);
        } else if (bluetooth_admin != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 80);
        } else {
            return true;
        }
        // Reached whenever a request was just issued; callers must wait for the result callback
        // instead of continuing.
        return false;
    }


    /**
     * Routing by the saved phone number. An empty value opens LoginActivity, or MainActivity
     * directly when the chosen language is "En". A number of exactly 11 characters is stored and
     * used to fetch the profile. Any other length matches no branch, so no screen is started.
     */
    public void login() {
        String phone_number = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).getString(Utils.PREFS_PHONE_NUMBER, "");
        if (phone_number.equals("")) {
            Intent myIntent = new Intent(LauncherActivity.this, LoginActivity.class);
            if(Utils.chosen_language.equals("En")) {
                myIntent = new Intent(LauncherActivity.this, MainActivity.class);
            }
            startActivity(myIntent);
            finish();
        } else if (phone_number.length() == 11) {
            Utils.PHONE_NUMBER = phone_number;

            // Only the synchronous enqueue is inside this try; the response arrives later in the
            // callback. On an exception, login runs again with the same saved number.
            try {
                getProfileInfo(phone_number);
            }
            catch (Exception e) {
                login();
            }
        }
    }

    /**
     * Posts the phone number to GetProfileInfo. A null body sends the user to LoginActivity and
     * any body to MainActivity. A failure calls show_error with "get_app_version", so its retry
     * restarts from the version check rather than from this call.
     */
    public void getProfileInfo(final String phone_number ) {
        Utils.apiInterface = APIClient.getClient().create(PostApiInterface.class);
        final Map<String, String> data = new HashMap<String, String>() {{
            put("phoneNumber", phone_number);
        }};

        Call<JsonElement> call = Utils.apiInterface.GetProfileInfoRequest(data, Utils.baseURL + "GetProfileInfo");
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // String.valueOf turns a null body into the text "null", so User_Data is never
                // null after this line.
                Utils.User_Data = String.valueOf(response.body());

                if (response.body() == null) {
                    Intent myIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                    startActivity(myIntent);
                    finish();
                } else {
                    Intent myIntent = new Intent(LauncherActivity.this, MainActivity.class);
                    startActivity(myIntent);
                    finish();
                }

            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                call.cancel();
                show_error("get_app_version");
            }
        });
    }

    /**
     * Shows a progress dialog and streams the APK on a worker thread into UpdateApp.apk in the
     * app's external files directory, posting percent progress to the UI thread. When the stream
     * ends it opens the system installer. The dialog's cancel button interrupts the worker.
     */
    public void update_app() {
        Utils.waitdialog = new CustomProgressDialog(LauncherActivity.this, Utils.Lang_prefs.getString("Upgrading_message", getResources().getString(R.string.FA_Upgrading_message)), false);
        try {
            Utils.waitdialog.show();
        } catch (Exception ignored) {
        }

        // The bar is made visible before the worker starts posting progress to it.
        Utils.waitdialog.dialog_progressBar.setVisibility(View.VISIBLE);

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String path = LauncherActivity.this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
                    File file = new File(getExternalFilesDir(null), "UpdateApp.apk");
                    if (file.exists()) {
                        file.delete();
                    }
                    // The content URI is built before the download. The authority is the package
                    // name plus ".provider", which must match a FileProvider declared in the
                    // manifest. The installer is another app, so it needs this URI and the read
                    // grant below rather than a file path.
                    Uri apkURI = FileProvider.getUriForFile(LauncherActivity.this, getPackageName() + ".provider", file);

                    InputStream input = null;
                    OutputStream output = null;
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(url_update);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();

                        // Size in bytes from the Content-Length header; it is the denominator of
                        // the percentage below.
                        int fileLength = connection.getContentLength();

                        // download the file
                        input = connection.getInputStream();
                        output = new FileOutputStream(file);

                        byte data_block[] = new byte[4096];
                        long total = 0;
                        int count;
                        // Copies in 4096-byte blocks until read returns -1 at the end of the
                        // stream.
                        while ((count = input.read(data_block)) != -1) {
                            // Cancel interrupts this thread, and the check runs once per block.
                            // The thrown InterruptedIOException lands in the catch below, which
                            // dismisses the dialog and offers a full retry through
                            // show_error("update").
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedIOException();
                            }
                            total += count;
                            // publishing the progress....
                            final long finalTotal = total;
                            LauncherActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Multiplying by 100 before dividing, in long arithmetic,
                                    // keeps integer precision. For example, 2,048,000 bytes of
                                    // 8,192,000 gives 204,800,000 / 8,192,000 = 25 percent.
                                    Utils.waitdialog.dialog_progressBar.setProgress((int) (finalTotal * 100 / fileLength));
                                }
                            });
                            output.write(data_block, 0, count);
                        }
                        // Reached only after the whole stream is written. The installer is started
                        // from the worker thread, and the wait dialog is left open.
                        Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(apkURI).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(promptInstall);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (Utils.waitdialog != null) {
                            Utils.waitdialog.dismiss();
                        }
                        show_error("update");
                    } finally {
                        // Output is closed before input, and the connection is disconnected
                        // afterwards. A failure while closing shows the error dialog even after a
                        // complete download.
                        try {
                            if (output != null) {
                                output.close();
                            }
                            if (input != null) {
                                input.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            if (Utils.waitdialog != null) {
                                Utils.waitdialog.dismiss();
                            }
                            show_error("update");
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

        // The listener is attached after start(), and interrupt() on the captured thread reaches
        // the isInterrupted check in the copy loop.
        Utils.waitdialog.cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thread.interrupt();
            }
        });
    }

    /**
     * With a saved language, it is applied and recorded in Utils.chosen_language, check_done is
     * set, and the version check starts at once if every permission is already granted. Otherwise
     * the chain continues in onRequestPermissionsResult. An empty saved value shows the language
     * dialog instead.
     */
    public void check_store_language_resources() {
        String chosen_lang = getSharedPreferences(Utils.PREFS_LANG, Context.MODE_PRIVATE).getString(Utils.PREFS_CHOSEN_LANGUAGE, "");

        if (chosen_lang.equals("")) {
            show_language_dialog();
        } else {
            LanguagePack.set_language_resources(LauncherActivity.this, chosen_lang);
            Utils.chosen_language = chosen_lang;
            check_done = true;
            if (check_permission()) {
                get_app_version();
            }
        }
    }

    public void show_language_dialog() {

        final TwoButtonBottomDialog twoButtonDialog = new TwoButtonBottomDialog(LauncherActivity.this, "En/Fa", "Fa", "En", true);
        // ok_button applies "Fa" and cancel_button applies "En"; both then take the same path as a
        // saved language.
        twoButtonDialog.ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twoButtonDialog.dismiss();
                LanguagePack.set_language_resources(LauncherActivity.this, "Fa");
                check_done = true;
                if (check_permission()) {
                    get_app_version();
                }
            }
        });
        twoButtonDialog.setTitle("Language");
        twoButtonDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twoButtonDialog.dismiss();
                LanguagePack.set_language_resources(LauncherActivity.this, "En");
                check_done = true;
                if (check_permission()) {
                    get_app_version();
                }
            }
        });
        // Showing a dialog can throw when the activity window is no longer valid; the exception is
        // dropped and startup simply stops here.
        try {
            twoButtonDialog.show();
        } catch (Exception ignored) {
        }

    }

    /**
     * The dialog is built inside runOnUiThread because callers include Retrofit callbacks and the
     * download worker thread. OK retries update_app for "update" and get_app_version for any other
     * subject. The second button sets OFFLINE_MODE and opens MainActivity.
     */
    public void show_error(final String error_subject) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Every text comes from the language preferences, with bundled string resources as
                // defaults when a key is absent.
                final TwoButtonDialog twoButtonDialog = new TwoButtonDialog(LauncherActivity.this, Utils.Lang_prefs.getString("server_error", getResources().getString(R.string.FA_server_error)), Utils.Lang_prefs.getString("TwoButtonDialog_ok_txt", getResources().getString(R.string.FA_TwoButtonDialog_ok_txt)), Utils.Lang_prefs.getString("TwoButtonDialog_offline_txt", getResources().getString(R.string.FA_TwoButtonDialog_offline_txt)), true);
                twoButtonDialog.setTitle(Utils.Lang_prefs.getString("TwoButtonDialog_error_title_txt", getResources().getString(R.string.FA_TwoButtonDialog_error_title_txt)));
                twoButtonDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        twoButtonDialog.dismiss();
                        if (error_subject.equals("update")) {
                            update_app();
                        } else {
                            get_app_version();
                        }
                    }
                });
                twoButtonDialog.cancel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.OFFLINE_MODE = true;
                        twoButtonDialog.dismiss();
                        Intent myIntent = new Intent(LauncherActivity.this, MainActivity.class);
                        startActivity(myIntent);
                        finish();
                    }
                });
                try {
                    twoButtonDialog.show();
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        check_permission_done = true;
        // An empty grantResults array means the request was interrupted, and nothing further
        // happens.
        if (grantResults.length > 0) {
            if (requestCode == 10 || requestCode == 40 || requestCode == 50 || requestCode == 60 || requestCode == 70 || requestCode == 80) {
                // Each request asks for a single permission, so only index 0 is checked, and any
                // denial finishes the activity.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    finish();
                }
            }
            // Calling check_permission here also requests the next missing permission, chaining
            // the prompts. The version check starts only when all are granted and the language
            // step has run.
            if (check_permission() && check_done) {
                get_app_version();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // versionName is read only when all permissions are granted. This call may also request a
        // missing permission on every resume.
        if (check_permission()) {
            try {
                app_version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pending delayed callbacks are removed and the animation view's drawables released before
        // super.onDestroy().
        checkConnectionHandler.removeCallbacksAndMessages(null);
        Utils.unbindDrawables(findViewById(R.id.loading));

        super.onDestroy();
    }

}
