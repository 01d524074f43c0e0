/*
 * Each loop pass builds the activity that the current intent names, prints its name with any
 * bundleUrl extra, then pumps the main looper for up to 5 s until another activity is started. The
 * chain ends when none starts in that window, because getNextStartedActivity then returns null.
 * The server reads its files from stubs/api/files and is stopped in finally, even when a screen
 * fails.
 */
package com.mobile.brasiltv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.ApiStandIn;

/**
 * The app's start (not one of the tests): runs the launcher activity under Robolectric, with the API
 * stand-in running, and prints each screen that it opens, following the screens that open next.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ApiStandIn api = AppTestSupport.startApi(new File("stubs/api/files"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (intent != null) {
                // The component's class must be on the test classpath; asSubclass throws
                // ClassCastException if it is not an Activity.
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Robolectric.buildActivity(screen, intent).setup();
                String url = intent.getStringExtra("bundleUrl");
                System.out.println("Pantalla: " + screen.getSimpleName() + (url == null ? "" : " " + url));
                long end = System.currentTimeMillis() + 5000;
                // Unlike waitFor, running out of time here ends the chain rather than failing.
                while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                intent = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            api.stop();
        }
    }
}
