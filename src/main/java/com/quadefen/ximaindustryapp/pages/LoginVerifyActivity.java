/*
 * Checks the code the user types against Utils.sms_verification_code, then asks the server whether
 * Utils.PHONE_NUMBER has a profile and routes either to SignUpActivity or to MainActivity. A
 * Handler-driven countdown keeps the retry button disabled for 60 seconds. Retry makes a new code,
 * sends it through the same SMS request as the login page, and restarts the countdown once the
 * gateway replies successfully. mHandler, mRunnable and a one-element counter are shared by
 * onCreate, send_login_request and onDestroy, which cancels pending ticks. Back navigation reopens
 * LoginActivity.
 */
package com.quadefen.ximaindustryapp.pages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.APIClient;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.PostApiInterface;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

import es.dmoral.toasty.Toasty;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginVerifyActivity extends AppCompatActivity {

    TextView verify_ok_button_txt, verify_retry_button_txt, verify_title_txt, verify_phonenumber_txt, verify_detail_txt;
    EditText verify_code_txt;
    /**
     * Stored as fields so that send_login_request can restart the countdown and onDestroy can
     * cancel it.
     */
    Handler mHandler;
    Runnable mRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_verify);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // setup_layout must run before the listeners below are attached, because it binds the
        // views they use.
        setup_layout();

        verify_ok_button_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is an exact string match against the stored code. With code 4827 only
                // "4827" passes, while " 4827" or "04827" fails.
                if (verify_code_txt.getText().toString().equals(String.valueOf(Utils.sms_verification_code))) {
                    // Uses the number kept by the login page, not anything typed on this page.
                    check_phonenumber_registery_status(Utils.PHONE_NUMBER);
                } else {
                    Toasty.error(LoginVerifyActivity.this, Utils.Lang_prefs.getString("sms_verification_error_message", getResources().getString(R.string.FA_sms_verification_error_message)), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The retry button starts disabled and gray, and the runnable enables it when the count
        // reaches zero.
        verify_retry_button_txt.setEnabled(false);
        verify_retry_button_txt.setBackgroundColor(getResources().getColor(R.color.Button_gray));
        // seconds left before the code can be sent again
        final int[] counter = {60};
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run lowers the count and posts itself again 1000 ms later. The first run is
                // posted at once, so the label shows 59 straight away. The run after the one that
                // shows 0 comes about 60 seconds in; it takes the else branch, enables the button
                // and stops re-posting.
                if (counter[0] > 0) {
                    counter[0]--;
                    verify_retry_button_txt.setText(Utils.Lang_prefs.getString("retry_message", getResources().getString(R.string.FA_retry_message)) + String.valueOf(counter[0]));
                    mHandler.postDelayed(this, 1000);
                } else {
                    verify_retry_button_txt.setEnabled(true);
                    verify_retry_button_txt.setText(Utils.Lang_prefs.getString("retry_message", getResources().getString(R.string.FA_retry_message)));
                    verify_retry_button_txt.setBackgroundColor(getResources().getColor(R.color.XimaColor));
                }
            }
        };
        mHandler.post(mRunnable);

        verify_retry_button_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset only takes effect when the success handler in send_login_request posts
                // the runnable again. Until then the countdown stays stopped and the button stays
                // enabled.
                counter[0] = 60;
                // The new code replaces the old one before sending, so from this point the OK
                // button accepts only the new code.
                Utils.sms_verification_code = new SecureRandom().nextInt(9000) + 1000;
                String message = String.valueOf(Utils.sms_verification_code) + "\n" + Utils.Lang_prefs.getString("sms_message", getResources().getString(R.string.FA_sms_message));
                send_login_request(Utils.PHONE_NUMBER, message);
            }
        });
    }

    /**
     * Binds the views, applies the chosen font to each one, and sets the texts from
     * Utils.Lang_prefs with string-resource fallbacks. verify_phonenumber_txt gets a font but no
     * text here.
     */
    void setup_layout() {
        verify_ok_button_txt = (TextView) findViewById(R.id.verify_ok_button_txt);
        verify_retry_button_txt = (TextView) findViewById(R.id.verify_retry_button_txt);
        verify_title_txt = (TextView) findViewById(R.id.verify_title_txt);
        verify_phonenumber_txt = (TextView) findViewById(R.id.verify_phone_txt);
        verify_detail_txt = (TextView) findViewById(R.id.verify_detail_txt);
        verify_code_txt = (EditText) findViewById(R.id.verfy_code_txt);

        verify_ok_button_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        verify_retry_button_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        verify_title_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        verify_phonenumber_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        verify_detail_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        verify_code_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));

        verify_title_txt.setText(Utils.Lang_prefs.getString("login_verify_titile_txt", getResources().getString(R.string.FA_login_verify_titile_txt)));
        verify_detail_txt.setText(Utils.Lang_prefs.getString("login_verify_detail_txt", getResources().getString(R.string.FA_login_verify_detail_txt)));
        verify_ok_button_txt.setText(Utils.Lang_prefs.getString("verify_txt", getResources().getString(R.string.FA_verify_txt)));
        verify_retry_button_txt.setText(Utils.Lang_prefs.getString("retry_message", getResources().getString(R.string.FA_retry_message)));

    }

    /**
     * Creates the API interface, keeps it in Utils.apiInterface, and posts the number to
     * GetProfileInfo under Utils.baseURL. Retrofit runs the call asynchronously and on Android
     * delivers the callback on the main thread, so views and activities can be started there.
     */
    public void check_phonenumber_registery_status(final String phonenumber) {
        Utils.apiInterface = APIClient.getClient().create(PostApiInterface.class);

        // Double-brace initialization creates an anonymous HashMap subclass holding the single key
        // phoneNumber.
        HashMap<String, String> mapData = new HashMap<String, String>() {
            {
                put("phoneNumber", phonenumber);
            }
        };

        Call<JsonElement> call = Utils.apiInterface.GetProfileInfoRequest(mapData, Utils.baseURL + "GetProfileInfo");
        call.enqueue(new retrofit2.Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Retrofit gives a null body for unsuccessful HTTP statuses, which leads to the
                // data-error dialog in the else branch.
                if (response.body() != null) {
                    // The raw JSON is saved before branching, so Utils.User_Data is set even when
                    // the body is JSON null.
                    Utils.User_Data = response.body().toString();
                    // A JSON null body means there is no profile for this number, so the user is
                    // sent to sign-up. Any other body counts as an existing profile.
                    if (response.body().isJsonNull()) {
                        Intent intent = new Intent(LoginVerifyActivity.this, SignUpActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Only existing users have their number saved under
                        // Utils.PREFS_PHONE_NUMBER. The value saved is Utils.PHONE_NUMBER rather
                        // than the phonenumber argument; this page's call passes the same value.
                        SharedPreferences settings = getSharedPreferences(Utils.PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(Utils.PREFS_PHONE_NUMBER, Utils.PHONE_NUMBER);
                        editor.apply();

                        Intent intent = new Intent(LoginVerifyActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    if (Utils.waitdialog != null) {
                        Utils.waitdialog.dismiss();
                    }
                    // This dialog's OK button only closes it. Unlike onFailure, this path does not
                    // retry.
                    final TwoButtonDialog twoButtonDialog = Utils.serverDataErrorDialog(LoginVerifyActivity.this);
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
                // onFailure covers network and conversion errors. OK repeats the lookup with the
                // same number, and each retry builds a fresh Call.
                call.cancel();
                final TwoButtonDialog twoButtonDialog = Utils.serverErrorDialog(LoginVerifyActivity.this);
                twoButtonDialog.ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        check_phonenumber_registery_status(phonenumber);
                        twoButtonDialog.dismiss();
                    }
                });
                twoButtonDialog.show();

            }
        });
    }

    /**
     * Sends the same gateway request as the login page. Here success restarts the countdown
     * instead of changing page, and an error only shows a toast, which leaves the retry button
     * enabled.
     */
    public void send_login_request(String phone_number, String message) {
        try {
            RequestQueue queue = Volley.newRequestQueue(this);
            final String mRequestBody;
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("Station", 30);
            jsonBody.put("Number", phone_number);
            jsonBody.put("Text", message);
            jsonBody.put("Tries", 0);
            mRequestBody = jsonBody.toString();
            // Volley's Response is written out in full because the short name Response refers to
            // retrofit2.Response in this file.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://sms-gateway.example:8060/api/sms/send",
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Disables and grays the button again, then posts the runnable, which
                            // counts down from the 60 set by the retry click.
                            verify_retry_button_txt.setEnabled(false);
                            verify_retry_button_txt.setBackgroundColor(getResources().getColor(R.color.Button_gray));
                            mHandler.post(mRunnable);
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toasty.error(LoginVerifyActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            })
            {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // Sends the UTF-8 bytes of the JSON built above; mRequestBody is never
                        // null at this point.
                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                        return null;
                    }
                }

                @Override
                protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                    // Clears a progress dialog still held in Utils.waitdialog; this page never
                    // creates one itself.
                    if(Utils.waitdialog != null) {
                        Utils.waitdialog.dismiss();
                        Utils.waitdialog = null;
                    }
                    // The status code replaces the body, so onResponse never reads any content.
                    return com.android.volley.Response.success(response != null ? String.valueOf(response.statusCode) : "", HttpHeaderParser.parseCacheHeaders(response));
                }
            };

            queue.add(stringRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            Toasty.error(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * super finishes this activity. LoginActivity finished itself before opening this page, so a
     * new instance is started where a number can be entered again.
     */
    public void onBackPressed()
    {
        super.onBackPressed();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes pending ticks so that the runnable neither touches views nor posts itself again
        // once the activity is destroyed.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

}
