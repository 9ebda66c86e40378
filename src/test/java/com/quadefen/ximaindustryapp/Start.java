package com.quadefen.ximaindustryapp;

import com.quadefen.ximaindustryapp.pages.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start here: opens LauncherActivity under Robolectric with {@link AppHost} playing the
 * host, and prints each screen it reaches with its visible texts, saving a picture of it under
 * target/screens. Run with `mvn test -Pstart` (-Dstart.seconds=N: how long the app's clock runs).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() {
        AppHost host = new AppHost();
        host.screens = new File("target/screens");
        host.start(LauncherActivity.class);
        host.run(1000L * Integer.getInteger("start.seconds", 30));
    }
}
