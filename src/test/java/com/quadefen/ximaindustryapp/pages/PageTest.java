package com.quadefen.ximaindustryapp.pages;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.quadefen.ximaindustryapp.AppHost;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.APIClient;
import com.quadefen.ximaindustryapp.ServerAPIInterfaces.PostApiInterface;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.services.UsbService;
import com.quadefen.ximaindustryapp.utilities.LanguagePack;
import com.quadefen.ximaindustryapp.utilities.Utils;

import org.junit.After;

import java.nio.ByteBuffer;
import java.util.Map;

import standin.Drive;
import standin.Servers;

/**
 * Shared setup of the page tests: the server stand-in (stopped after each test) and the state the
 * app leaves before a page is reached. Each test uses its own phone numbers, as the stand-in keeps
 * profiles and SMS across tests.
 */
public abstract class PageTest {
    /** App time allowed for a server's answer: the host's clock runs far ahead of the wall clock. */
    protected static final long ANSWER = 120_000;

    protected Servers servers;

    @After
    public void stopServers() {
        if (servers != null) {
            servers.stop();
        }
    }

    /** Starts the stand-in, answering the installed version unless told otherwise. */
    protected AppHost serve(String latestVersion) throws Exception {
        servers = Servers.start(latestVersion);
        return new AppHost();
    }

    /** What LauncherActivity leaves once a language is chosen. */
    protected static void chooseLanguage(AppHost host, String language) {
        Utils.Lang_prefs = host.app.getSharedPreferences(Utils.PREFS_LANG, Context.MODE_PRIVATE);
        LanguagePack.store_language_data(host.app);
        LanguagePack.set_language_resources(host.app, language);
    }

    /** A profile on the server, registered as SignUpActivity does. */
    protected static void register(String phone, String name, String city, String company) throws Exception {
        Utils.apiInterface = APIClient.getClient().create(PostApiInterface.class);
        Utils.apiInterface.RegisterProfileRequest(Map.of("Name", name, "Phone", phone, "City", city, "Company", company),
                Utils.baseURL + "RegisterProfile").execute();
    }

    /** What a former run stored: the chosen language and, unless null, the phone number. */
    protected static void stored(AppHost host, String language, String phone) {
        host.app.getSharedPreferences(Utils.PREFS_LANG, Context.MODE_PRIVATE).edit().putString(Utils.PREFS_CHOSEN_LANGUAGE, language).commit();
        if (phone != null) {
            host.app.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(Utils.PREFS_PHONE_NUMBER, phone).commit();
        }
    }

    /** What LauncherActivity leaves for a stored phone registered before: the profile in Utils.User_Data. */
    protected static void signIn(AppHost host, String phone) throws Exception {
        stored(host, "En", phone);
        chooseLanguage(host, "En");
        Utils.PHONE_NUMBER = phone;
        Utils.User_Data = String.valueOf(Utils.apiInterface.GetProfileInfoRequest(Map.of("phoneNumber", phone),
                Utils.baseURL + "GetProfileInfo").execute().body());
    }

    /** The launcher's server error dialog, once no server answered: "Continue offline" opens MainActivity. */
    protected static MainActivity continueOffline(AppHost host) {
        for (int t = 0; t < ANSWER && !(host.dialog() instanceof TwoButtonDialog); t += 100) {
            host.run(100);
        }
        TwoButtonDialog error = (TwoButtonDialog) host.dialog();
        assertEquals("Continue offline", error.cancel_button.getText().toString());
        error.cancel_button.performClick();
        MainActivity main = host.runUntil(MainActivity.class, 1000);
        host.run(500);
        return main;
    }

    /** The number typed on LoginActivity and sent; the verify page it leads to. */
    protected static LoginVerifyActivity sendCode(AppHost host, LoginActivity login, String phone) {
        ((EditText) login.findViewById(R.id.login_phone_txt)).setText(phone);
        login.findViewById(R.id.login_button_layout).performClick();
        return host.runUntil(LoginVerifyActivity.class, ANSWER);
    }

    /** The code in the SMS the number got: its first line. */
    protected static String receivedCode(String phone) {
        return Servers.lastSms(phone).split("\n")[0];
    }

    protected static void enterCode(LoginVerifyActivity verify, String code) {
        ((EditText) verify.findViewById(R.id.verfy_code_txt)).setText(code);
        verify.findViewById(R.id.verify_ok_button_txt).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String storedPhone(AppHost host) {
        return host.app.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).getString(Utils.PREFS_PHONE_NUMBER, null);
    }

    /** A frame reaching the drive on its normal link from elsewhere than the app (its keypad, an earlier session). */
    protected static void atDrive(Drive drive, byte[] frame) {
        drive.receive(new Drive.Line() {
            @Override
            public int baudRate() {
                return Drive.NORMAL_BAUD;
            }

            @Override
            public int parity() {
                return Drive.NORMAL_PARITY;
            }

            @Override
            public void send(byte[] data) {
            }
        }, frame);
    }

    /** A value set at the drive's own keypad: it reaches the table as a write on its normal link. */
    protected static void keypad(Drive drive, int index, int value) {
        atDrive(drive, UsbService.Protocol.frame(Utils.WR_PARAM, ByteBuffer.allocate(6).putShort((short) index).putInt(value).array()));
    }
}
