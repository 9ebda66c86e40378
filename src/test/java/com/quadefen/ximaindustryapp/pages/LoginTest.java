/*
 * Walks the SMS login from LoginActivity, with Persian chosen first, through sending and checking
 * the code. A number is sent only when it has eleven digits. A registered number with the right
 * code ends on MainActivity with the phone stored, while an unregistered one passes through
 * SignUpActivity, whose fields become the profile the servers keep. The first test starts the
 * servers midway to show that a failed send leaves the page usable.
 */
package com.quadefen.ximaindustryapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.EditText;

import com.google.gson.JsonParser;
import com.quadefen.ximaindustryapp.AppHost;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.utilities.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Servers;

/** Login by SMS code, as reached from the launcher in Persian: LoginActivity, LoginVerifyActivity, SignUpActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends PageTest {

    @Test
    public void failedSendLeavesNumberOpenShortNumberRefusedElevenDigitNumberGetsCode() throws Exception {
        AppHost host = new AppHost();
        chooseLanguage(host, "Fa");
        LoginActivity login = host.start(LoginActivity.class);

        // no SMS gateway yet: the wait dialog goes and the number can be sent again
        ((EditText) login.findViewById(R.id.login_phone_txt)).setText("09120000202");
        // The servers are not started yet, so this send fails.
        login.findViewById(R.id.login_button_layout).performClick();
        // A tenth of ANSWER is enough for the failure: the wait dialog is gone and the login page
        // is still in front.
        host.run(ANSWER / 10);
        assertNull(host.dialog());
        assertSame(login, host.front());
        servers = Servers.start(Servers.INSTALLED_VERSION);

        ((EditText) login.findViewById(R.id.login_phone_txt)).setText("0912000020");
        // Ten digits: refused with a toast, and nothing is sent.
        login.findViewById(R.id.login_button_layout).performClick();
        host.run(500);
        assertEquals(login.getString(R.string.FA_sms_number_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(Servers.lastSms("0912000020"));
        assertSame(login, host.front());

        ((EditText) login.findViewById(R.id.login_phone_txt)).setText("09120000201");
        login.findViewById(R.id.login_button_layout).performClick();
        host.runUntil(LoginVerifyActivity.class, ANSWER);
        // The SMS text is the code, a newline, then the Persian SMS message.
        assertEquals(Utils.sms_verification_code + "\n" + login.getString(R.string.FA_sms_message), Servers.lastSms("09120000201"));
        // LoginVerifyActivity replaced LoginActivity on the stack.
        assertEquals(1, host.stack.size());
    }

    @Test
    public void wrongCodeRefusedRightCodeOpensMain() throws Exception {
        AppHost host = serve(Servers.INSTALLED_VERSION);
        register("09120000301", "Reza Moradi", "Shiraz", "Pars Motors");
        LoginVerifyActivity verify = codeSent(host, "09120000301");

        // A code the servers did not send must be refused with the Persian verification error.
        enterCode(verify, "0000");
        host.run(500);
        assertEquals(verify.getString(R.string.FA_sms_verification_error_message), ShadowToast.getTextOfLatestToast());
        assertSame(verify, host.front());

        // The code the servers sent by SMS to this number.
        enterCode(verify, receivedCode("09120000301"));
        MainActivity main = host.runUntil(MainActivity.class, ANSWER);
        // The phone is stored once login succeeds.
        assertEquals("09120000301", storedPhone(host));
        assertEquals("Reza Moradi", text(main, R.id.menu_user_name));
    }

    @Test
    public void unknownNumberSignsUp() throws Exception {
        AppHost host = serve(Servers.INSTALLED_VERSION);
        // Never registered, so the right code leads to sign-up.
        LoginVerifyActivity verify = codeSent(host, "09120000401");
        enterCode(verify, receivedCode("09120000401"));

        SignUpActivity signUp = host.runUntil(SignUpActivity.class, ANSWER);
        // Sign-up shows the verified phone.
        assertEquals("09120000401", text(signUp, R.id.accountinfo_phone_txt));
        ((EditText) signUp.findViewById(R.id.accountinfo_name_txt)).setText("Leila Hosseini");
        ((EditText) signUp.findViewById(R.id.accountinfo_city_txt)).setText("Isfahan");
        ((EditText) signUp.findViewById(R.id.accountinfo_company_txt)).setText("Zayandeh Pumps");
        signUp.findViewById(R.id.accountinfo_button_layout).performClick();

        MainActivity main = host.runUntil(MainActivity.class, ANSWER);
        // Compared as parsed JSON, so key order and spacing in the stored profile do not matter.
        assertEquals(new JsonParser().parse("{\"Name\":\"Leila Hosseini\",\"Phone\":\"09120000401\",\"City\":\"Isfahan\",\"Company\":\"Zayandeh Pumps\"}"),
                new JsonParser().parse(Servers.profile("09120000401")));
        assertEquals("09120000401", storedPhone(host));
        assertEquals("Leila Hosseini", text(main, R.id.menu_user_name));
    }

    /** LoginActivity in Persian, the number sent; the verify page it leads to. */
    private static LoginVerifyActivity codeSent(AppHost host, String phone) {
        // Persian is chosen before LoginActivity starts, as the launcher would leave it.
        chooseLanguage(host, "Fa");
        return sendCode(host, host.start(LoginActivity.class), phone);
    }
}
