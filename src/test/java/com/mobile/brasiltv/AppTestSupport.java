package com.mobile.brasiltv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.ApiStandIn;

/** Starts the API stand-in and waits for the app's background work. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Runs the API stand-in around each test: Robolectric installs its TLS provider only once a test starts. */
    public static final class Api extends ExternalResource {
        public ApiStandIn server;

        @Override
        protected void before() throws Exception {
            server = startApi(new File("stubs/api/files"));
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    public static ApiStandIn startApi(File files) throws Exception {
        return ApiStandIn.start(new File(System.getProperty("javax.net.ssl.trustStore")), files,
                new File("stubs/api/standin/catalogue.json"));
    }

    /** Runs the main looper until done holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity that the app starts. */
    public static Intent nextStarted() throws InterruptedException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ixlalor_prefs", Context.MODE_PRIVATE);
    }
}
