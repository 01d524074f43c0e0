/*
 * Robolectric tests of ActivateAty's routing at start. With nothing stored it opens sign-in and
 * finishes; with a stored session it asks the API server for the subscription status and opens
 * either the checkout page in WebViewAty or SplashAty. startWithSession writes the activation flag
 * and a user id into ixlalor_prefs, builds the activity and returns the next started intent. Each
 * test registers the users it needs on the server started by the Api rule.
 */
package com.mobile.brasiltv.activity;

import static com.mobile.brasiltv.AppTestSupport.nextStarted;
import static com.mobile.brasiltv.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mobile.brasiltv.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class ActivateAtyTest {
    @Rule
    public final AppTestSupport.Api api = new AppTestSupport.Api();

    private static Intent startWithSession(String userId) throws Exception {
        // commit() writes synchronously, so the values are in place before setup() runs the
        // activity.
        prefs().edit().putBoolean("device_activated", true).putString("ixlalor_user_id", userId).commit();
        Robolectric.buildActivity(ActivateAty.class).setup();
        return nextStarted();
    }

    @Test
    public void firstStartOpensSignIn() throws Exception {
        ActivateAty aty = Robolectric.buildActivity(ActivateAty.class).setup().get();
        assertEquals(NativeAuthAty.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(aty.isFinishing());
    }

    @Test
    public void unpaidSessionOpensCheckout() throws Exception {
        ApiStandIn.User user = api.server.register("Ana", "Ruiz", "ana@example.com", "secreto123");
        Intent next = startWithSession(String.valueOf(user.id));
        assertEquals(WebViewAty.class.getName(), next.getComponent().getClassName());
        assertEquals("https://tv.streaming.example/app-tv/subscription?user_id=" + user.id,
                next.getStringExtra("bundleUrl"));
        assertTrue(next.getBooleanExtra("show_back", false));
        // The default of true makes the check meaningful: the flag must have been written as
        // false, not merely left absent.
        assertFalse(prefs().getBoolean("subscription_active", true));
    }

    @Test
    public void paidSessionOpensSplash() throws Exception {
        ApiStandIn.User user = api.server.register("Luis", "Paz", "luis@example.com", "secreto123");
        // Set on the server's user before the activity starts, so the status request reports a
        // subscription.
        user.paid = true;
        assertEquals(SplashAty.class.getName(), startWithSession(String.valueOf(user.id)).getComponent().getClassName());
    }

    @Test
    public void statusWithoutAnswerCountsAsUnpaid() throws Exception {
        // No user 999 is registered, so the status request gets no answer and the route is
        // checkout.
        Intent next = startWithSession("999");
        assertEquals("https://tv.streaming.example/app-tv/subscription?user_id=999", next.getStringExtra("bundleUrl"));
    }

    @Test
    public void saveActivationAndContinueOpensSplash() throws Exception {
        ActivateAty aty = Robolectric.buildActivity(ActivateAty.class).setup().get();
        // Consumes the sign-in intent from the first start, so the following nextStarted returns
        // the splash.
        nextStarted();
        aty.saveActivationAndContinue();
        assertTrue(prefs().getBoolean("device_activated", false));
        assertEquals(SplashAty.class.getName(), nextStarted().getComponent().getClassName());
    }
}
