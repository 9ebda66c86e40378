package com.quadefen.ximaindustryapp.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.quadefen.ximaindustryapp.AppHost;
import com.quadefen.ximaindustryapp.R;
import com.quadefen.ximaindustryapp.dialogs.TwoButtonBottomDialog;
import com.quadefen.ximaindustryapp.utilities.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void splashThenLanguageDialogThenEnglishIsStoredAndPermissionsAsked() {
        AppHost host = new AppHost();
        LauncherActivity launcher = host.start(LauncherActivity.class);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.splash_layout).getVisibility());
        assertNull(host.dialog());

        host.run(6500);
        TwoButtonBottomDialog dialog = (TwoButtonBottomDialog) host.dialog();
        assertEquals("Fa", dialog.ok_button.getText().toString());
        assertEquals("En", dialog.cancel_button.getText().toString());

        dialog.cancel_button.performClick();
        host.run(500);
        assertEquals("En", launcher.getSharedPreferences(Utils.PREFS_LANG, Context.MODE_PRIVATE)
                .getString(Utils.PREFS_CHOSEN_LANGUAGE, ""));
        assertEquals(1, Utils.layout_direction);
        assertTrue(launcher.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED);
    }
}
