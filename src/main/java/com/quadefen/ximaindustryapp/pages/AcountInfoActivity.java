/*
 * Shows the stored user profile from the JSON string in Utils.User_Data in editable fields, with
 * the phone number read-only. Pressing confirm either sends the edited profile to the
 * UpdateProfile endpoint or simply goes back when nothing differs. check_data_changed re-parses
 * Utils.User_Data into the userdata field, and updateProfile then writes the field texts into that
 * same object before posting it. A "true" response closes the screen and stores the edited JSON
 * back into Utils.User_Data. A null body shows a data-error dialog, and a network failure shows a
 * dialog whose OK retries.
 */
package com.quadefen.ximaindustryapp.pages;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.APIClient;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.PostApiInterface;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AcountInfoActivity extends AppCompatActivity {

    private TextView accountinfo_title_txt;
    private TextView user_phone_number;
    private EditText user_name;
    private EditText user_city;
    private EditText user_company;
    private TextView accountinfo_button_txt;
    private LinearLayout user_confirm_data_button;
    private TextView accountinfo_detail_txt;
    /**
     * Parsed profile, reassigned in onCreate and check_data_changed and then mutated in place by
     * updateProfile. After an update, it holds the values that were sent.
     */
    JSONObject userdata = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acount_info);

        accountinfo_title_txt = findViewById(R.id.accountinfo_title_txt);
        user_phone_number = findViewById(R.id.accountinfo_phone_txt);
        user_name = findViewById(R.id.accountinfo_name_txt);
        user_city = findViewById(R.id.accountinfo_city_txt);
        user_company = findViewById(R.id.accountinfo_company_txt);
        accountinfo_button_txt = findViewById(R.id.accountinfo_button_txt);
        user_confirm_data_button = (LinearLayout) findViewById(R.id.accountinfo_button_layout);
        accountinfo_detail_txt = (TextView) findViewById(R.id.accountinfo_detail_txt);

        user_phone_number.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        user_name.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        user_city.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        user_company.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        accountinfo_title_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        accountinfo_button_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        accountinfo_detail_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));


        // "Name" and "Phone" must exist; a missing key throws JSONException and leaves the later
        // fields empty. Any other exception is swallowed the same way.
        try {
            userdata = new JSONObject(Utils.User_Data);
            user_name.setText(userdata.get("Name").toString());
            // Spaces are removed from the phone number before display.
            user_phone_number.setText(userdata.get("Phone").toString().replace(" ", ""));
            // A JSON null converts to the text "null" and is skipped, so the field stays blank
            // instead of showing that word.
            if (!userdata.get("City").toString().equals("null"))
                user_city.setText(userdata.get("City").toString());
            if (!userdata.get("Company").toString().equals("null"))
                user_company.setText(userdata.get("Company").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {

        }


        user_confirm_data_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When nothing differs, the screen closes without any network request.
                if (check_data_changed()) {
                    updateProfile();
                } else {
                    onBackPressed();
                }

            }
        });


    }

    public void updateProfile() {
        // A fresh Retrofit interface is built on each call and stored in the shared
        // Utils.apiInterface.
        Utils.apiInterface = APIClient.getClient().create(PostApiInterface.class);
        // The local variable aliases the field, so the puts below also change this.userdata. The
        // success path relies on this when it saves this.userdata.
        JSONObject userdata = this.userdata;

        try {
            // Name, City and Company come from the edit texts, so a blank field is sent as an
            // empty string, not as null.
            userdata.put("Phone", userdata.get("Phone").toString().replace(" ", ""));
            userdata.put("Name", user_name.getText().toString());
            userdata.put("City", user_city.getText().toString());
            userdata.put("Company", user_company.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts the JSON text to Utils.baseURL followed by "UpdateProfile".
        Call<JsonElement> call = Utils.apiInterface.UpdateProfileRequest(userdata.toString(), Utils.baseURL + "UpdateProfile");

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, final Response<JsonElement> response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.body() != null) {
                            // Only a body whose JSON text is exactly true counts as success. A
                            // JSON boolean true prints as true and matches; a JSON string "true"
                            // prints with quotes and does not. Any other non-null body does
                            // nothing.
                            if (response.body().toString().equals("true")) {
                                Toasty.success(AcountInfoActivity.this, "با موفقیت انجام شد", Toast.LENGTH_SHORT).show();
                                onBackPressed();
                                // Makes the edited profile the shared one, so later reads of
                                // Utils.User_Data see the new values.
                                Utils.User_Data = AcountInfoActivity.this.userdata.toString();
                            }
                        } else {
                            // The shared wait dialog is dismissed only if one exists.
                            if (Utils.waitdialog != null) {
                                Utils.waitdialog.dismiss();
                            }
                            final TwoButtonDialog twoButtonDialog = Utils.serverDataErrorDialog(AcountInfoActivity.this);
                            twoButtonDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    twoButtonDialog.dismiss();
                                }
                            });
                            twoButtonDialog.show();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                call.cancel();
                // OK reruns updateProfile, which rebuilds the JSON from the current field texts
                // before retrying.
                final TwoButtonDialog twoButtonDialog = Utils.serverErrorDialog(AcountInfoActivity.this);
                twoButtonDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateProfile();
                        twoButtonDialog.dismiss();
                    }
                });
                twoButtonDialog.show();
            }
        });
    }

    /**
     * Compares Name, then City, then Company against the stored profile and stops at the first
     * difference; the phone is not compared. A stored JSON null reads as "null", so against an
     * empty field it counts as a change.
     */
    public boolean check_data_changed() {
        boolean input_data_changed = false;
        try {
            // Re-parsing replaces any earlier edits held in userdata, so updateProfile always
            // starts from the stored profile.
            userdata = new JSONObject(Utils.User_Data);
            if (!userdata.get("Name").toString().equals(user_name.getText().toString())) {
                input_data_changed = true;
            } else if (!userdata.get("City").toString().equals(user_city.getText().toString())) {
                input_data_changed = true;
            } else if (!userdata.get("Company").toString().equals(user_company.getText().toString())) {
                input_data_changed = true;
            }
        } catch (JSONException e) {
            // A missing key throws before the flag is set, so the method returns false and confirm
            // just goes back.
            e.printStackTrace();
        }

        return input_data_changed;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
