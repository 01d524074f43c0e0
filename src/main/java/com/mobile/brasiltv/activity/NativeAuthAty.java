/*
 * Native login and registration screen. onCreate inflates the layout, resolves views by resource
 * name and starts in login mode. onClick dispatches to the mode switch, the forgot-password page
 * or onSubmit. onSubmit validates the fields, builds a JSON body and hands it to an HttpTask
 * thread, which POSTs it and then posts a SuccessRunnable or an ErrorRunnable back through the
 * main-looper handler. onAuthSuccess stores the user data and flags that ActivateAty later reads,
 * then opens SplashAty or the subscription page depending on whether the subscription is active.
 */
package com.mobile.brasiltv.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NativeAuthAty
 * Pantalla nativa de login y registro.
 */
public class NativeAuthAty extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    private EditText etEmail, etPassword, etConfirmPassword, etFirstName, etLastName;
    private Button btnSubmit;
    private TextView tvTitle, tvSwitchMode, tvForgotPassword, tvConfirmLabel, tvError;
    private ProgressBar progressBar;
    private View layoutNameFields;
    /**
     * True in login mode and false in registration mode; it selects the endpoint and fields used
     * by onSubmit and decides which way the switch link toggles.
     */
    private boolean isLoginMode;
    private Handler handler;

    /**
     * Worker thread that sends one JSON POST and converts the reply into main-thread callbacks.
     * Parse failures and connection failures both end in an ErrorRunnable, so the form is unlocked
     * again.
     */
    private class HttpTask extends Thread {
        private String url;
        private JSONObject jsonBody;

        HttpTask(String url, JSONObject jsonBody) {
            this.url = url;
            this.jsonBody = jsonBody;
        }

        public void run() {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(this.url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                OutputStream os = conn.getOutputStream();
                os.write(this.jsonBody.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // Only 200 and 201 count as success; any other code reads the error stream so the
                // server's own message can be shown.
                int responseCode = conn.getResponseCode();

                InputStream is;
                if (responseCode == 200 || responseCode == 201) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                // An error answer without a body has no error stream.
                if (is == null) {
                    is = new ByteArrayInputStream(new byte[0]);
                }

                // An empty body makes the JSONObject constructor in handleResponse throw
                // JSONException, which is shown as the server-processing error.
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder respStr = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    respStr.append(line);
                }
                br.close();
                conn.disconnect();

                // handleResponse still runs on this worker thread; it only parses the body and
                // posts runnables, without touching views.
                handleResponse(NativeAuthAty.this, responseCode, respStr.toString());

            } catch (Exception e) {
                postError("Error de conexión. Verifica tu internet.");
            }
        }

        /**
         * A success reply must contain user.name, user.email, an integer user.id and
         * subscription_active; if any is missing, a JSONException is thrown and the processing
         * error is shown. For a failure reply, "error" is preferred over "message"; for example, a
         * 422 reply with only a message field shows that message, and otherwise a generic text is
         * used.
         */
        private void handleResponse(NativeAuthAty activity, int code, String body) {
            try {
                JSONObject resp = new JSONObject(body);

                if (code == 200 || code == 201) {
                    JSONObject userObj = resp.getJSONObject("user");
                    String name = userObj.getString("name");
                    String email = userObj.getString("email");
                    // The numeric id is stored as text (for example 42 becomes "42"), the same
                    // form that onAuthSuccess saves and places in the subscription URL.
                    String userId = String.valueOf(userObj.getInt("id"));
                    boolean subActive = resp.getBoolean("subscription_active");

                    SuccessRunnable runnable = new SuccessRunnable();
                    runnable.activity = activity;
                    runnable.name = name;
                    runnable.email = email;
                    runnable.userId = userId;
                    runnable.subActive = subActive;
                    activity.getMainHandler().post(runnable);
                } else {
                    String errorMsg = "Error. Inténtalo de nuevo.";
                    if (resp.has("error")) {
                        errorMsg = resp.getString("error");
                    } else if (resp.has("message")) {
                        errorMsg = resp.getString("message");
                    }
                    postError(errorMsg);
                }
            } catch (JSONException e) {
                postError("Error al procesar respuesta del servidor.");
            }
        }

        private void postError(String msg) {
            NativeAuthAty.this.getMainHandler().post(new ErrorRunnable(msg));
        }
    }

    /**
     * Its fields are filled in by handleResponse before it is posted, and it is then run once on
     * the main thread.
     */
    class SuccessRunnable implements Runnable {
        public NativeAuthAty activity;
        public String name;
        public String email;
        public String userId;
        public boolean subActive;

        public void run() {
            this.activity.onAuthSuccess(this.name, this.email, this.userId, this.subActive);
        }
    }

    class ErrorRunnable implements Runnable {
        private String message;

        ErrorRunnable(String msg) {
            this.message = msg;
        }

        public void run() {
            showErrorPublic(this.message);
        }
    }

    /**
     * Returns 0 when the current package has no id resource with that name.
     */
    private int findId(Resources res, String name, String pkg) {
        return res.getIdentifier(name, "id", pkg);
    }

    private void findViewsById() {
        Resources res = getResources();
        String pkg = getPackageName();
        this.etEmail = findViewById(findId(res, "et_email", pkg));
        this.etPassword = findViewById(findId(res, "et_password", pkg));
        this.etConfirmPassword = findViewById(findId(res, "et_confirm_password", pkg));
        this.etFirstName = findViewById(findId(res, "et_first_name", pkg));
        this.etLastName = findViewById(findId(res, "et_last_name", pkg));
        this.btnSubmit = findViewById(findId(res, "btn_submit", pkg));
        this.tvTitle = findViewById(findId(res, "tv_title", pkg));
        this.tvSwitchMode = findViewById(findId(res, "tv_switch_mode", pkg));
        this.tvForgotPassword = findViewById(findId(res, "tv_forgot_password", pkg));
        this.tvConfirmLabel = findViewById(findId(res, "tv_confirm_label", pkg));
        this.tvError = findViewById(findId(res, "tv_error", pkg));
        this.progressBar = findViewById(findId(res, "progress_bar", pkg));
        this.layoutNameFields = findViewById(findId(res, "layout_name_fields", pkg));
    }

    private void doHttpPost(String url, JSONObject body) {
        new HttpTask(url, body).start();
    }

    /**
     * The progress bar is shown and the button disabled before validation; each validation failure
     * goes through showErrorPublic, which restores both.
     */
    private void onSubmit() {
        this.tvError.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.btnSubmit.setEnabled(false);

        String email = this.etEmail.getText().toString().trim();
        String password = this.etPassword.getText().toString();

        // These checks apply in both modes; only registration adds the name, length and
        // confirmation checks.
        if (email.isEmpty()) {
            showErrorPublic("Ingresa tu correo electrónico");
            return;
        }
        if (password.isEmpty()) {
            showErrorPublic("Ingresa tu contraseña");
            return;
        }

        if (this.isLoginMode) {
            JSONObject json = new JSONObject();
            try {
                json.put("email", email);
                json.put("password", password);
            } catch (JSONException e) {
                showErrorPublic("Error interno");
                return;
            }
            doHttpPost("https://tv.streaming.example/api/app-tv/login", json);
        } else {
            String firstName = this.etFirstName.getText().toString().trim();
            String lastName = this.etLastName.getText().toString().trim();
            String confirm = this.etConfirmPassword.getText().toString();

            if (firstName.isEmpty()) {
                showErrorPublic("Ingresa tu nombre");
                return;
            }
            if (lastName.isEmpty()) {
                showErrorPublic("Ingresa tu apellido");
                return;
            }
            // Checked before the confirmation comparison, so a 7-character password such as
            // "abc1234" is rejected for length even when both fields match.
            if (password.length() < 8) {
                showErrorPublic("La contraseña debe tener al menos 8 caracteres");
                return;
            }
            if (!password.equals(confirm)) {
                showErrorPublic("Las contraseñas no coinciden");
                return;
            }

            JSONObject json = new JSONObject();
            try {
                json.put("first_name", firstName);
                json.put("last_name", lastName);
                // Reading the field again and trimming it gives the same value as email above.
                json.put("email", this.etEmail.getText().toString().trim());
                json.put("password", password);
                json.put("password_confirmation", this.etConfirmPassword.getText().toString());
            } catch (JSONException e) {
                showErrorPublic("Error interno");
                return;
            }
            doHttpPost("https://tv.streaming.example/api/app-tv/register", json);
        }
    }

    private void openForgotPassword() {
        Intent intent = new Intent(this, WebViewAty.class);
        intent.putExtra("bundleUrl", "https://tv.streaming.example/forgot-password");
        intent.putExtra("show_back", true);
        startActivity(intent);
    }

    /**
     * Hides the registration-only fields, shows the forgot-password link and clears any earlier
     * error.
     */
    private void switchToLogin() {
        this.isLoginMode = true;
        this.layoutNameFields.setVisibility(View.GONE);
        this.tvConfirmLabel.setVisibility(View.GONE);
        this.etConfirmPassword.setVisibility(View.GONE);
        this.tvForgotPassword.setVisibility(View.VISIBLE);
        this.tvTitle.setText("Iniciar sesión");
        this.btnSubmit.setText("Iniciar sesión");
        this.tvSwitchMode.setText("¿No tienes cuenta? Crear cuenta");
        this.tvError.setVisibility(View.GONE);
    }

    /**
     * Shows the name and confirmation fields and hides the forgot-password link, which only
     * applies to login.
     */
    private void switchToRegister() {
        this.isLoginMode = false;
        this.layoutNameFields.setVisibility(View.VISIBLE);
        this.tvConfirmLabel.setVisibility(View.VISIBLE);
        this.etConfirmPassword.setVisibility(View.VISIBLE);
        this.tvForgotPassword.setVisibility(View.GONE);
        this.tvTitle.setText("Crear cuenta");
        this.btnSubmit.setText("Crear cuenta");
        this.tvSwitchMode.setText("¿Ya tienes cuenta? Iniciar sesión");
        this.tvError.setVisibility(View.GONE);
    }

    public Handler getMainHandler() {
        return this.handler;
    }

    /**
     * Runs on the main thread and saves the user id, name, email and both flags in one apply. With
     * an active subscription the activity finishes after starting SplashAty. Otherwise it stays
     * open underneath WebViewAty, with the form unlocked so the user can try again after coming
     * back.
     */
    public void onAuthSuccess(String name, String email, String userId, boolean subActive) {
        SharedPreferences.Editor editor = getSharedPreferences("ixlalor_prefs", MODE_PRIVATE).edit();
        editor.putString("ixlalor_user_name", name);
        editor.putString("ixlalor_user_email", email);
        editor.putString("ixlalor_user_id", userId);
        editor.putBoolean("device_activated", true);
        editor.putBoolean("subscription_active", subActive);
        editor.apply();

        if (subActive) {
            startActivity(new Intent(NativeAuthAty.this, SplashAty.class));
            finish();
        } else {
            String checkoutUrl = "https://tv.streaming.example/app-tv/subscription?user_id=" + userId;
            Intent intent = new Intent(NativeAuthAty.this, WebViewAty.class);
            intent.putExtra("bundleUrl", checkoutUrl);
            intent.putExtra("show_back", true);
            this.progressBar.setVisibility(View.GONE);
            this.btnSubmit.setEnabled(true);
            startActivity(intent);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == this.tvSwitchMode.getId()) {
            if (this.isLoginMode) {
                switchToRegister();
            } else {
                switchToLogin();
            }
        } else if (id == this.tvForgotPassword.getId()) {
            openForgotPassword();
        } else if (id == this.btnSubmit.getId()) {
            onSubmit();
        }
    }

    /**
     * Only the switch-link text is set here; the other views keep their state from the layout
     * until a switch method runs.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name at runtime, in the same way that findId resolves view
        // ids.
        setContentView(getResources().getIdentifier("activity_native_auth", "layout", getPackageName()));
        this.handler = new Handler(Looper.getMainLooper());
        this.isLoginMode = true;

        findViewsById();
        this.btnSubmit.setOnClickListener(this);
        this.tvSwitchMode.setOnClickListener(this);
        this.tvForgotPassword.setOnClickListener(this);

        this.tvSwitchMode.setText("¿No tienes cuenta? Crear cuenta");
    }

    /**
     * Touches views, so it must be called on the main thread; ErrorRunnable provides this for
     * results coming from the worker thread.
     */
    public void showErrorPublic(String msg) {
        this.tvError.setText(msg);
        this.tvError.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.btnSubmit.setEnabled(true);
    }
}
