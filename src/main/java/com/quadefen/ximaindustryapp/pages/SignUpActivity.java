/*
 * Collects name, city and company for the number in Utils.PHONE_NUMBER and sends them, with that
 * number, to the server's RegisterProfile endpoint. onCreate fills the form and wires the button
 * to registerProfile. registerProfile shows the shared Utils.waitdialog, builds the request map
 * and enqueues the call, and the callback dismisses that dialog first. A true answer moves on to
 * MainActivity. Any other answer or a network failure shows an error dialog and leaves the form
 * open, and only the failure dialog retries.
 */
package com.quadefen.ximaindustryapp.pages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.APIClient;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.PostApiInterface;
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

import org.json.JSONObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers a profile for Utils.PHONE_NUMBER, a verified number the server has no profile for.
 * It reuses the account info layout; the server answers RegisterProfile with true. On success the
 * phone is stored and Utils.User_Data gets the profile in the shape GetProfileInfo answers.
 */
public class SignUpActivity extends AppCompatActivity {

    /**
     * The phone number is a TextView, shown but not edited, because the request always takes the
     * number from Utils.PHONE_NUMBER.
     */
    private TextView signup_title_txt;
    private TextView user_phone_number;
    private EditText user_name;
    private EditText user_city;
    private EditText user_company;
    private TextView signup_button_txt;
    private LinearLayout signup_button;
    private TextView signup_detail_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acount_info);

        signup_title_txt = findViewById(R.id.accountinfo_title_txt);
        user_phone_number = findViewById(R.id.accountinfo_phone_txt);
        user_name = findViewById(R.id.accountinfo_name_txt);
        user_city = findViewById(R.id.accountinfo_city_txt);
        user_company = findViewById(R.id.accountinfo_company_txt);
        signup_button_txt = findViewById(R.id.accountinfo_button_txt);
        signup_button = (LinearLayout) findViewById(R.id.accountinfo_button_layout);
        signup_detail_txt = (TextView) findViewById(R.id.accountinfo_detail_txt);

        // Every text view, the inputs included, uses the font chosen in Utils.fontManager.
        user_phone_number.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        user_name.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        user_city.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        user_company.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        signup_title_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        signup_button_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        signup_detail_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));

        // Texts come from Utils.Lang_prefs under these keys and fall back to the bundled FA_
        // string resources when a key is absent.
        signup_title_txt.setText(Utils.Lang_prefs.getString("menu_account_info_txt", getResources().getString(R.string.FA_menu_account_info_txt)));
        signup_button_txt.setText(Utils.Lang_prefs.getString("verify_txt", getResources().getString(R.string.FA_verify_txt)));
        user_phone_number.setText(Utils.PHONE_NUMBER);

        signup_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerProfile();
            }
        });
    }

    public void registerProfile() {
        // Each attempt, retries from the failure dialog included, puts a new wait dialog in the
        // shared Utils field. An exception from show is swallowed, so the request still goes out.
        Utils.waitdialog = new CustomProgressDialog(SignUpActivity.this, Utils.Lang_prefs.getString("Upgrade_receiving_server_data_txt", getResources().getString(R.string.FA_Upgrade_receiving_server_data_txt)), false);
        try {
            Utils.waitdialog.show();
        } catch (Exception e) {
        }

        Utils.apiInterface = APIClient.getClient().create(PostApiInterface.class);
        // the keys GetProfileInfo answers with and UpdateProfile sends
        final HashMap<String, String> mapData = new HashMap<String, String>() {
            {
                put("Name", user_name.getText().toString());
                put("Phone", Utils.PHONE_NUMBER);
                put("City", user_city.getText().toString());
                put("Company", user_company.getText().toString());
            }
        };

        // The full URL is passed with the call and is built from the same Utils.baseURL the
        // Retrofit client is based on.
        Call<JsonElement> call = Utils.apiInterface.RegisterProfileRequest(mapData, Utils.baseURL + "RegisterProfile");
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (Utils.waitdialog != null) {
                    Utils.waitdialog.dismiss();
                }
                // Only the JSON literal true passes. Gson prints a JSON string "true" with its
                // quotes, so that answer, false or a null body all lead to the error dialog.
                if (response.body() != null && response.body().toString().equals("true")) {
                    // The map already holds what was sent, so the profile is stored from it
                    // without being fetched again.
                    Utils.User_Data = new JSONObject(mapData).toString();

                    SharedPreferences settings = getSharedPreferences(Utils.PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // The phone is stored under PREFS_PHONE_NUMBER only after the server has
                    // accepted the registration.
                    editor.putString(Utils.PREFS_PHONE_NUMBER, Utils.PHONE_NUMBER);
                    editor.apply();

                    Intent intent = new Intent(SignUpActivity.this, MainActivity.class);
                    startActivity(intent);
                    // finish removes the form from the back stack, so Back from MainActivity does
                    // not return to it.
                    finish();
                } else {
                    // OK only closes the dialog, and the user can correct the fields and press the
                    // button again.
                    final TwoButtonDialog twoButtonDialog = Utils.serverDataErrorDialog(SignUpActivity.this);
                    twoButtonDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            twoButtonDialog.dismiss();
                        }
                    });
                    twoButtonDialog.show();
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                call.cancel();
                if (Utils.waitdialog != null) {
                    Utils.waitdialog.dismiss();
                }
                final TwoButtonDialog twoButtonDialog = Utils.serverErrorDialog(SignUpActivity.this);
                twoButtonDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The retry reads the fields as they are now and shows a fresh wait dialog
                        // of its own.
                        registerProfile();
                        twoButtonDialog.dismiss();
                    }
                });
                twoButtonDialog.show();
            }
        });
    }

    /**
     * Back starts a new LoginActivity instead of returning to whatever screen lay under this one.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
