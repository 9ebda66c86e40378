/*
 * Follows LauncherActivity from a cold start: the splash, the language dialog and its stored
 * choice, then the branch the servers' answer leads to. With no server the user can continue
 * offline and exit. With the installed version a first run lands on login, and a stored phone goes
 * straight to MainActivity with the profile shown. With another version the update is downloaded
 * to external files and handed to the installer. Three tests start the servers with serve, some
 * first storing preferences or registering a user.
 */
package com.quadefen.ximaindustryapp.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.quadefen.ximaindustryapp.AppHost;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.dialogs.CustomProgressDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonBottomDialog;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonDialog;
import com.quadefen.ximaindustryapp.utilities.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends PageTest {

    @Test
    public void splashThenLanguageDialogThenEnglishIsStoredAndPermissionsAskedThenOfflineAndExit() {
        AppHost host = new AppHost();
        LauncherActivity launcher = host.start(LauncherActivity.class);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.splash_layout).getVisibility());
        // No dialog while the splash shows.
        assertNull(host.dialog());

        // 6.5 s of app time clears the splash.
        host.run(6500);
        TwoButtonBottomDialog dialog = (TwoButtonBottomDialog) host.dialog();
        // Fa sits on the OK button and En on Cancel, so the cancel click below picks English.
        assertEquals("Fa", dialog.ok_button.getText().toString());
        assertEquals("En", dialog.cancel_button.getText().toString());

        dialog.cancel_button.performClick();
        host.run(500);
        assertEquals("En", launcher.getSharedPreferences(Utils.PREFS_LANG, Context.MODE_PRIVATE)
                .getString(Utils.PREFS_CHOSEN_LANGUAGE, ""));
        // Choosing English sets layout_direction to 1.
        assertEquals(1, Utils.layout_direction);
        assertTrue(launcher.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED);

        // no server answers: "Continue offline" opens MainActivity in the launcher's place, and Exit leaves nothing
        MainActivity main = continueOffline(host);
        // One activity left: MainActivity took the launcher's place.
        assertEquals(1, host.stack.size());
        // Back opens an exit dialog, and its OK must leave the stack empty.
        main.onBackPressed();
        ((TwoButtonDialog) host.dialog()).ok_button.performClick();
        host.run(500);
        assertTrue(host.stack.isEmpty());
    }

    @Test
    public void firstRunFaThenPermissionsThenSameVersionOpensLogin() throws Exception {
        AppHost host = serve(Servers.INSTALLED_VERSION);
        // the user answers the permission dialogs only after choosing the language
        host.answerPermissions = false;
        host.start(LauncherActivity.class);
        host.run(6500);
        ((TwoButtonBottomDialog) host.dialog()).ok_button.performClick();
        host.answerPermissions = true;

        LoginActivity login = host.runUntil(LoginActivity.class, ANSWER);
        assertEquals(login.getString(R.string.FA_login_signUp_message), text(login, R.id.login_title_txt));
        // LoginActivity replaced the launcher rather than stacking on it.
        assertEquals(1, host.stack.size());
    }

    @Test
    public void storedPhoneGetsProfileThenOpensMain() throws Exception {
        AppHost host = serve(Servers.INSTALLED_VERSION);
        register("09120000101", "Sara Karimi", "Tabriz", "Delta Pumps");
        stored(host, "En", "09120000101");
        host.start(LauncherActivity.class);

        MainActivity main = host.runUntil(MainActivity.class, ANSWER);
        // A further second for the profile to fill the menu.
        host.run(1000);
        assertEquals(1, host.stack.size());
        assertEquals("Sara Karimi", text(main, R.id.menu_user_name));
        assertEquals("09120000101", text(main, R.id.menu_user_phone));
    }

    @Test
    public void newerVersionDownloadsUpdateWithProgressThenInstaller() throws Exception {
        // 1.4.0 differs from the installed version, so the launcher takes the update branch.
        AppHost host = serve("1.4.0");
        stored(host, "Fa", null);
        LauncherActivity launcher = host.start(LauncherActivity.class);
        host.run(6000);
        // Steps of 100 ms until the app starts an outside activity, the installer, for at most
        // ANSWER ms.
        for (int t = 0; t < ANSWER && host.external.isEmpty(); t += 100) {
            host.run(100);
        }
        host.run(300);

        // The progress dialog ends at 100.
        assertEquals(100, ((CustomProgressDialog) host.dialog()).dialog_progressBar.getProgress());
        Intent install = host.external.get(0);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is handed over as a content URI from the app's provider, not as a file path.
        assertEquals("content://com.quadefen.ximaindustryapp.provider/external_files/UpdateApp.apk", install.getData().toString());
        // The downloaded file must match the served bytes exactly.
        assertArrayEquals(Servers.updateApk(), Files.readAllBytes(new File(launcher.getExternalFilesDir(null), "UpdateApp.apk").toPath()));
    }
}
