/*
 * Runs the app end to end under Robolectric against a settings host given as a system property. It
 * starts the activity the package's launch intent names and lets the splash timeout pass on the
 * main looper. It then starts MainActivity with the intent the splash launched and prints either
 * the URL the WebView loaded or the error text shown.
 */
package com.pelnora.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start in its host; run by name with -Dtest=Launcher -Dconfig.host=URL (README). */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // A missing property leaves Config.host null.
        Config.host = System.getProperty("config.host");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelnora.app");
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // splashTimeout is a string of milliseconds; a value that is not a number throws here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Integer.parseInt(Config.splashTimeout)));
        // The splash's started intent becomes MainActivity's launch intent, so any extras it
        // carries arrive too.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // An empty result means no error text appeared within awaitError's wait, which is read as
        // a successful load.
        String error = MainActivityTest.awaitError(main);
        System.out.println(error.isEmpty() ? "WebView loaded: " + shadowOf(main.webView).getLastLoadedUrl() : "Error text: " + error);
    }
}
