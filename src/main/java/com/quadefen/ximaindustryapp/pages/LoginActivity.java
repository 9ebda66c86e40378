/*
 * Collects a phone number, makes a random four-digit code and posts it with Volley in an SMS
 * request to a gateway, then opens LoginVerifyActivity when the request succeeds. onCreate binds
 * the views, applies the chosen font and the texts from Utils.Lang_prefs, and wires the send and
 * skip buttons. The send button stores the number and the code in Utils statics, which
 * LoginVerifyActivity reads after this page finishes. A progress dialog kept in Utils.waitdialog
 * is shown before the request and closed when a response is parsed or an error arrives. The skip
 * button goes straight to MainActivity.
 */
package com.quadefen.ximaindustryapp.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.utilities.FontManager;
import com.quadefen.ximaindustryapp.utilities.Utils;

import es.dmoral.toasty.Toasty;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    TextView login_button_txt, login_title_txt, login_skip_txt;
    EditText login_phone_txt;
    ConstraintLayout login_button_layout;
    LinearLayout skip_login_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Resizes the layout when the keyboard opens instead of panning it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        login_button_txt = (TextView) findViewById(R.id.login_button_txt);
        login_title_txt = (TextView) findViewById(R.id.login_title_txt);
        login_skip_txt = (TextView) findViewById(R.id.login_skip_txt);
        login_phone_txt = (EditText) findViewById(R.id.login_phone_txt);
        login_button_layout = (ConstraintLayout) findViewById(R.id.login_button_layout);
        skip_login_button = (LinearLayout) findViewById(R.id.skip_login_button);

        // All three views take the font chosen in Utils.fontManager; login_skip_txt keeps the font
        // set by its layout.
        login_phone_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        login_title_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));
        login_button_txt.setTypeface(FontManager.getTypeface(this, Utils.fontManager.getChosenFont()));

        // Each text is looked up by key in Utils.Lang_prefs, and the built-in string resource is
        // used when that key is absent.
        login_title_txt.setText(Utils.Lang_prefs.getString("login_signUp_message", getResources().getString(R.string.FA_login_signUp_message)));
        login_skip_txt.setText(Utils.Lang_prefs.getString("txt_skip", getResources().getString(R.string.FA_persian_txt_skip)));
        login_button_txt.setText(Utils.Lang_prefs.getString("login_signUp_send_button_message", getResources().getString(R.string.FA_login_signUp_send_button_message)));

        login_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the character count is tested. Exactly 11 characters passes, so 10 or 12
                // show the error toast, and the content is sent as typed.
                if (login_phone_txt.getText().toString().length() == 11) {
                    // Kept in a static so LoginVerifyActivity can resend to this number and look
                    // it up after this activity has finished.
                    Utils.PHONE_NUMBER = login_phone_txt.getText().toString();
                    String temp = Utils.Lang_prefs.getString("login_send_sms_message", getResources().getString(R.string.FA_login_send_sms_message));
                    // Held in Utils.waitdialog rather than in a local so that the request
                    // callbacks, including those in LoginVerifyActivity, can dismiss it.
                    Utils.waitdialog = new CustomProgressDialog(LoginActivity.this, temp, false);
                    // If showing the dialog fails, the exception is swallowed so the SMS request
                    // is still sent.
                    try {
                        Utils.waitdialog.show();
                    } catch (Exception e) {
                    }
                    // 4-digit code sent by SMS and checked on the verify page
                    Utils.sms_verification_code = new SecureRandom().nextInt(9000) + 1000;
                    // nextInt(9000) returns 0..8999, so the code falls in 1000..9999; for example
                    // 3527 + 1000 = 4527. The SMS text is the code, a newline, then the localized
                    // message.
                    String message = String.valueOf(Utils.sms_verification_code) + "\n" + Utils.Lang_prefs.getString("sms_message", getResources().getString(R.string.FA_sms_message));
                    send_login_request(login_phone_txt.getText().toString(), message);

                } else {
                    Toasty.error(LoginActivity.this, Utils.Lang_prefs.getString("sms_number_error_message", getResources().getString(R.string.FA_sms_number_error_message)), Toast.LENGTH_SHORT).show();
                }

            }
        });

        skip_login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() takes the login page off the back stack, so it is not left under
                // MainActivity.
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Builds a JSON body with the number and text, plus fixed Station and Tries values, and queues
     * a POST on a RequestQueue created fresh on every call. On success this page is replaced by
     * LoginVerifyActivity. On error the progress dialog is closed and the error message is shown.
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
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://sms-gateway.example:8060/api/sms/send",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // onResponse receives only the status text made in
                            // parseNetworkResponse, so any successful status opens the verify page
                            // without a body being read.
                            Intent intent = new Intent(LoginActivity.this, LoginVerifyActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley calls this for network failures and non-2xx statuses, where
                    // parseNetworkResponse does not run, so the dialog has to be cleared here as
                    // well.
                    if (Utils.waitdialog != null) {
                        Utils.waitdialog.dismiss();
                        Utils.waitdialog = null;
                    }
                    Toasty.error(LoginActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            })
            {
                // Overrides Volley's form-encoded default so the body is labelled as JSON.
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    // mRequestBody is assigned before the request is built, so it is not null
                    // here. Java always supports UTF-8, so the catch can only log.
                    try {
                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                        return null;
                    }
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // Runs before onResponse for every response Volley parses, so the dialog is
                    // dismissed and the shared reference cleared on that path.
                    if(Utils.waitdialog != null) {
                        Utils.waitdialog.dismiss();
                        Utils.waitdialog = null;
                    }
                    // The body is dropped and the status code becomes the result string, for
                    // example "200", or "" if response is null. The cache headers are parsed so
                    // Volley can apply them.
                    return Response.success(response != null ? String.valueOf(response.statusCode) : "", HttpHeaderParser.parseCacheHeaders(response));
                }
            };

            queue.add(stringRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON build error is shown as a toast, and in that case no request is queued.
            Toasty.error(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void onBackPressed() {
        // super finishes the activity first. closing_app and mBound are changed only when mBound
        // was true, and otherwise both are left as they were.
        super.onBackPressed();
        if (Utils.mBound) {
            Utils.closing_app = true;
            Utils.mBound = false;
        }
    }
}
