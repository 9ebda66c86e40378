/*
 * Tests MainActivity's side menu for a signed-in user. Each test registers a profile through the
 * server API, then uses PageTest.signIn to leave the preferences and Utils fields as the launcher
 * would, and then starts MainActivity. One test opens account info, checks the four profile
 * fields, edits the city and saves, then reads the server's copy of the profile to confirm the
 * change arrived. The other checks the drawer header, the intents handed out by the about and
 * contact items, and that logout returns to LoginActivity with the stored phone cleared.
 */
package com.quadefen.ximaindustryapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonParser;
import com.quadefen.ximaindustryapp.AppHost;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.utilities.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Servers;

/** MainActivity's drawer for a signed-in user: account info, about, contact and logout. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PageTest {

    @Test
    public void accountInfoShownAndUpdated() throws Exception {
        // serve must come first, because register and signIn both send requests to the server it
        // starts.
        AppHost host = serve(Servers.INSTALLED_VERSION);
        register("09120000501", "Nima Rahimi", "Karaj", "Alborz Drives");
        // signIn calls Utils.apiInterface, which register assigns, so register has to run before
        // it.
        signIn(host, "09120000501");
        MainActivity main = host.start(MainActivity.class);
        main.findViewById(R.id.menu_img).performClick();
        main.findViewById(R.id.menu_account_info_layout).performClick();

        // runUntil gives AcountInfoActivity up to 1000 ms of host time to come to the front; its
        // fields should equal the values register sent.
        AcountInfoActivity info = host.runUntil(AcountInfoActivity.class, 1000);
        assertEquals("Nima Rahimi", text(info, R.id.accountinfo_name_txt));
        assertEquals("09120000501", text(info, R.id.accountinfo_phone_txt));
        assertEquals("Karaj", text(info, R.id.accountinfo_city_txt));
        assertEquals("Alborz Drives", text(info, R.id.accountinfo_company_txt));

        ((EditText) info.findViewById(R.id.accountinfo_city_txt)).setText("Qazvin");
        info.findViewById(R.id.accountinfo_button_layout).performClick();
        // Saving sends the profile to the server and then returns to MainActivity; ANSWER allows
        // for the reply on the host's fast clock.
        host.runUntil(MainActivity.class, ANSWER);
        // This reads the profile JSON held by Servers, not the screen, so passing shows the City
        // change was actually sent.
        assertEquals("Qazvin", new JsonParser().parse(Servers.profile("09120000501")).getAsJsonObject().get("City").getAsString());
        // A single activity is left, so AcountInfoActivity finished instead of staying under
        // MainActivity.
        assertEquals(1, host.stack.size());
    }

    @Test
    public void drawerOpensAboutContactAndLogsOut() throws Exception {
        AppHost host = serve(Servers.INSTALLED_VERSION);
        register("09120000601", "Mina Jafari", "Rasht", "Gilan Fans");
        signIn(host, "09120000601");
        MainActivity main = host.start(MainActivity.class);
        // the drawer's slide needs drawn frames, which the host does not draw; its items are there
        main.findViewById(R.id.menu_img).performClick();
        assertEquals("Mina Jafari", text(main, R.id.menu_user_name));
        assertEquals("09120000601", text(main, R.id.menu_user_phone));

        // Settles pending work first, so the count taken next excludes any intents sent during
        // start-up.
        host.run(100);
        int shown = host.external.size();
        main.findViewById(R.id.menu_info_layout).performClick();
        main.findViewById(R.id.menu_contact_layout).performClick();
        host.run(100);
        // Exactly two new intents, in click order: the about page as ACTION_VIEW, then the dialler
        // as ACTION_DIAL with a tel: Uri.
        assertEquals(shown + 2, host.external.size());
        assertEquals(Intent.ACTION_VIEW, host.external.get(shown).getAction());
        assertEquals(Utils.About_us_Address, host.external.get(shown).getDataString());
        assertEquals(Intent.ACTION_DIAL, host.external.get(shown + 1).getAction());
        assertEquals("tel:" + Utils.Contact_us_Number, host.external.get(shown + 1).getDataString());

        main.findViewById(R.id.menu_logout_layout).performClick();
        host.runUntil(LoginActivity.class, 1000);
        host.run(100);
        // After logout LoginActivity is the only activity on the stack, and the PREFS_NAME phone
        // entry is gone.
        assertEquals(1, host.stack.size());
        assertNull(storedPhone(host));
    }
}
