package com.quadefen.ximaindustryapp;

import com.quadefen.ximaindustryapp.pages.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.Drive;
import standin.Servers;

/**
 * The app's start here: opens LauncherActivity under Robolectric with {@link AppHost} playing the
 * host, and prints each screen it reaches with its visible texts, saving a picture of it under
 * target/screens. Run with `mvn test -Pstart` (-Dstart.seconds=N: how long the app's clock runs).
 * The server stand-in runs meanwhile; its latest app version is -Dstart.version (by default the
 * installed one, so the app goes on to login; another leads it to its update download). The
 * stand-in drive is attached as a USB device, or over Bluetooth LE with -Dstart.drive=ble.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Servers servers = Servers.start(System.getProperty("start.version", Servers.INSTALLED_VERSION));
        try {
            AppHost host = new AppHost();
            Drive drive = new Drive();
            if ("ble".equals(System.getProperty("start.drive"))) {
                DrivePlug.ble(drive);
            } else {
                DrivePlug.usb(drive);
            }
            host.screens = new File("target/screens");
            host.start(LauncherActivity.class);
            host.run(1000L * Integer.getInteger("start.seconds", 30));
        } finally {
            servers.stop();
        }
    }
}
