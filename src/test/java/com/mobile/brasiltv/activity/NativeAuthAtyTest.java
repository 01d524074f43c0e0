/*
 * Robolectric tests of NativeAuthAty's sign-in and create-account form, run against the API server
 * started by the Api rule. The helpers fill fields by view id and click submit; each test
 * registers the users it needs, submits, and then checks the next started screen, the session
 * saved in ixlalor_prefs, and the form's error text, button and progress bar. Client-side checks
 * run before any request and in a fixed order, so a test can step through them by fixing one field
 * at a time. The mode link toggles between the two forms, changing the title, the visible fields
 * and the button text.
 */
package com.mobile.brasiltv.activity;

import static com.mobile.brasiltv.AppTestSupport.nextStarted;
import static com.mobile.brasiltv.AppTestSupport.prefs;
import static com.mobile.brasiltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mobile.brasiltv.AppTestSupport;
import com.msandroid.mobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class NativeAuthAtyTest {
    @Rule
    public final AppTestSupport.Api api = new AppTestSupport.Api();

    private static Activity open() {
        return Robolectric.buildActivity(NativeAuthAty.class).setup().get();
    }

    private static void type(Activity aty, int id, String text) {
        ((TextView) aty.findViewById(id)).setText(text);
    }

    private static String text(Activity aty, int id) {
        return ((TextView) aty.findViewById(id)).getText().toString();
    }

    private static void submit(Activity aty, String email, String password) {
        type(aty, R.id.et_email, email);
        type(aty, R.id.et_password, password);
        // The click only starts the work; any server answer has to be awaited afterwards with
        // nextStarted or waitFor.
        aty.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void signInSavesSessionAndOpensCheckout() throws Exception {
        ApiStandIn.User user = api.server.register("Ana", "Ruiz", "ana@example.com", "secreto123");
        Activity aty = open();
        submit(aty, "ana@example.com", "secreto123");
        // nextStarted pumps the looper until the server's answer leads to the checkout screen.
        Intent next = nextStarted();
        assertEquals(WebViewAty.class.getName(), next.getComponent().getClassName());
        assertEquals("https://tv.streaming.example/app-tv/subscription?user_id=" + user.id,
                next.getStringExtra("bundleUrl"));
        // Sign-in stores the user id as text, along with the email and the activation flag.
        assertEquals(String.valueOf(user.id), prefs().getString("ixlalor_user_id", ""));
        assertEquals("ana@example.com", prefs().getString("ixlalor_user_email", ""));
        assertTrue(prefs().getBoolean("device_activated", false));
        // Back from checkout, the form can be sent again.
        assertTrue(aty.findViewById(R.id.btn_submit).isEnabled());
        assertEquals(View.GONE, aty.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void paidSignInOpensSplash() throws Exception {
        // paid is set on the returned user, so the status check reports a subscription.
        api.server.register("Luis", "Paz", "luis@example.com", "secreto123").paid = true;
        Activity aty = open();
        submit(aty, "luis@example.com", "secreto123");
        Intent next = nextStarted();
        assertEquals(SplashAty.class.getName(), next.getComponent().getClassName());
        // On the paid path the form finishes itself, unlike on the checkout path, where it stays
        // for the user's return.
        assertTrue(aty.isFinishing());
        assertTrue(prefs().getBoolean("subscription_active", false));
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        api.server.register("Eva", "Gil", "eva@example.com", "secreto123");
        Activity aty = open();
        submit(aty, "eva@example.com", "otra-clave");
        View error = aty.findViewById(R.id.tv_error);
        // The error becomes visible only once the server's answer is handled, so the test waits
        // for it.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Correo o contraseña incorrectos", text(aty, R.id.tv_error));
        // A failed attempt re-enables the button and hides the progress bar, so the user can try
        // again.
        assertTrue(aty.findViewById(R.id.btn_submit).isEnabled());
        assertEquals(View.GONE, aty.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void emptyEmailOrPasswordShowsItsMessageAndSendsNothing() throws Exception {
        Activity aty = open();
        // An empty email is reported before the password is looked at.
        submit(aty, "", "secreto123");
        assertEquals("Ingresa tu correo electrónico", text(aty, R.id.tv_error));
        submit(aty, "nadie@example.com", "");
        assertEquals("Ingresa tu contraseña", text(aty, R.id.tv_error));
        // Leaves time for a reply, had a request been sent, and then idling the looper delivers
        // it.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // A request would have replaced the message with the server's "wrong pair" answer.
        assertEquals("Ingresa tu contraseña", text(aty, R.id.tv_error));
    }

    @Test
    public void createAccountChecksItsRulesThenRegisters() throws Exception {
        Activity aty = open();
        // One tap on the mode link switches to create-account.
        aty.findViewById(R.id.tv_switch_mode).performClick();
        assertEquals("Crear cuenta", text(aty, R.id.tv_title));
        assertEquals(View.VISIBLE, aty.findViewById(R.id.layout_name_fields).getVisibility());
        assertEquals(View.GONE, aty.findViewById(R.id.tv_forgot_password).getVisibility());

        // In create mode the checks run in this order: first name, last name, a password of at
        // least 8 characters, then a matching confirmation.
        submit(aty, "sol@example.com", "secreto123");
        assertEquals("Ingresa tu nombre", text(aty, R.id.tv_error));
        type(aty, R.id.et_first_name, "Sol");
        submit(aty, "sol@example.com", "secreto123");
        assertEquals("Ingresa tu apellido", text(aty, R.id.tv_error));
        type(aty, R.id.et_last_name, "Mar");
        // "corta" has 5 characters, under the minimum of 8; the confirmation is still empty, so
        // length is checked before the match.
        submit(aty, "sol@example.com", "corta");
        assertEquals("La contraseña debe tener al menos 8 caracteres", text(aty, R.id.tv_error));
        type(aty, R.id.et_confirm_password, "secreto124");
        submit(aty, "sol@example.com", "secreto123");
        assertEquals("Las contraseñas no coinciden", text(aty, R.id.tv_error));
        type(aty, R.id.et_confirm_password, "secreto123");
        submit(aty, "sol@example.com", "secreto123");

        Intent next = nextStarted();
        // The id comes from the server's user map, because the form itself created the account.
        String id = String.valueOf(api.server.users.get("sol@example.com").id);
        assertEquals("https://tv.streaming.example/app-tv/subscription?user_id=" + id, next.getStringExtra("bundleUrl"));
        // The saved name joins the first and last names with one space.
        assertEquals("Sol Mar", prefs().getString("ixlalor_user_name", ""));
    }

    @Test
    public void switchesBackToSignInAndOpensForgotPassword() throws Exception {
        Activity aty = open();
        aty.findViewById(R.id.tv_switch_mode).performClick();
        // A second tap returns to sign-in mode.
        aty.findViewById(R.id.tv_switch_mode).performClick();
        assertEquals("Iniciar sesión", text(aty, R.id.btn_submit));
        assertEquals(View.GONE, aty.findViewById(R.id.et_confirm_password).getVisibility());
        assertEquals("¿No tienes cuenta? Crear cuenta", text(aty, R.id.tv_switch_mode));

        // The link shows again in sign-in mode and opens the reset page in WebViewAty with its
        // back button shown.
        aty.findViewById(R.id.tv_forgot_password).performClick();
        Intent next = nextStarted();
        assertEquals(WebViewAty.class.getName(), next.getComponent().getClassName());
        assertEquals("https://tv.streaming.example/forgot-password", next.getStringExtra("bundleUrl"));
        assertTrue(next.getBooleanExtra("show_back", false));
    }
}
