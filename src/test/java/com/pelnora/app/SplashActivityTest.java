/*
 * Robolectric tests of the splash screen. Its button sends out a view intent, and once the timeout
 * passes on the main looper MainActivity is started and the splash finishes. The tests also check
 * that the status bar follows Config.isDarkStatusBarIcon. Config is static, so the fields changed
 * here are restored after each test.
 */
package com.pelnora.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @After
    public void restoreConfig() {
        Config.splashTimeout = "3000";
        Config.isDarkStatusBarIcon = true;
    }

    static SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    static void assertMainStarted(SplashActivity splash) {
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashButtonGoesOutAndMainFollowsTheTimeout() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        SplashActivity splash = start();
        splash.findViewById(R.id.actionBtnAppilix).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(splash).getNextStartedActivity().getAction());
        // With the 3000 ms timeout nothing starts at 2900 ms, and MainActivity starts at 3000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertMainStarted(splash);

        // A splash paused and stopped before the timeout starts nothing while stopped; after it is
        // started again and the timeout passes, MainActivity follows.
        var left = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        left.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertMainStarted(left.get());

        // A timeout that is not a number leads to MainActivity at once, without idling the looper.
        Config.splashTimeout = "soon";
        assertMainStarted(start());
    }

    @Test
    public void statusBarIconsAreDarkWhenConfigSaysSo() {
        // With the flag on, the light-status-bar flag, which gives dark icons, is the only
        // visibility bit set; with it off none is.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, start().getWindow().getDecorView().getSystemUiVisibility());
        Config.isDarkStatusBarIcon = false;
        assertEquals(0, start().getWindow().getDecorView().getSystemUiVisibility());
    }
}
