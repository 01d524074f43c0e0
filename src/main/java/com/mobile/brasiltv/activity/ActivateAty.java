/*
 * Decides where the app goes at launch, based on values stored in the "ixlalor_prefs" preferences.
 * onCreate reads the activation flag and the stored user id. When both are present, a StatusTask
 * thread queries the status endpoint and posts a StatusRunnable back through the main-looper
 * handler, which calls onStatusResult. An active subscription leads to SplashAty. Otherwise the
 * stored "subscription_active" flag is cleared and the user is sent either to the subscription
 * page in WebViewAty or, when no user id is stored, to NativeAuthAty; each of these paths finishes
 * this activity.
 */
package com.mobile.brasiltv.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * ActivateAty:
 * Comprueba la sesión guardada y la suscripción antes de continuar a SplashAty.
 */
public class ActivateAty extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Main-looper handler created in onCreate; it must exist before checkSubscription starts a
     * thread, because the thread posts its result through it.
     */
    private Handler handler;

    /**
     * Background thread that fetches the subscription status for one user id; any exception,
     * including a non-JSON body or a missing "active" field, is reported as an inactive
     * subscription.
     */
    private class StatusTask extends Thread {
        private String userId;

        StatusTask(String uid) {
            this.userId = uid;
        }

        public void run() {
            try {
                String checkUrl = "https://tv.streaming.example/api/app-tv/status?user_id=" + userId;
                HttpURLConnection conn = (HttpURLConnection) new URL(checkUrl).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // For HTTP error codes getInputStream throws, so control goes to the catch and the
                // result is treated as inactive.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder respStr = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    respStr.append(line);
                }
                br.close();
                conn.disconnect();

                JSONObject resp = new JSONObject(respStr.toString());
                boolean active = resp.getBoolean("active");
                // onStatusResult starts activities, so it is posted to the main thread instead of
                // being called from this worker thread.
                getMainHandler().post(new StatusRunnable(active));
            } catch (Exception e) {
                getMainHandler().post(new StatusRunnable(false));
            }
        }
    }

    class StatusRunnable implements Runnable {
        private boolean isActive;

        StatusRunnable(boolean active) {
            this.isActive = active;
        }

        public void run() {
            onStatusResult(isActive);
        }
    }

    private void checkSubscription(String uid) {
        new StatusTask(uid).start();
    }

    /**
     * Runs on the main thread. On false, the user id is read again from preferences; for example,
     * a stored id "42" opens the subscription page with user_id=42 and a back button, while an
     * empty id goes to NativeAuthAty.
     */
    public void onStatusResult(boolean isActive) {
        if (isActive) {
            goToSplash();
        } else {
            SharedPreferences.Editor editor = getSharedPreferences("ixlalor_prefs", MODE_PRIVATE).edit();
            editor.putBoolean("subscription_active", false);
            editor.apply();

            SharedPreferences prefs = getSharedPreferences("ixlalor_prefs", MODE_PRIVATE);
            String storedUid = prefs.getString("ixlalor_user_id", "");
            // getString returns null only when null was stored under the key; this treats that
            // case like an empty id.
            if (storedUid == null) storedUid = "";

            if (storedUid.isEmpty()) {
                goToNativeAuth();
            } else {
                String checkoutUrl = "https://tv.streaming.example/app-tv/subscription?user_id=" + storedUid;
                Intent intent = new Intent(ActivateAty.this, WebViewAty.class);
                intent.putExtra("bundleUrl", checkoutUrl);
                intent.putExtra("show_back", true);
                startActivity(intent);
                finish();
            }
        }
    }

    private void goToSplash() {
        startActivity(new Intent(ActivateAty.this, SplashAty.class));
        finish();
    }

    private void goToNativeAuth() {
        startActivity(new Intent(ActivateAty.this, NativeAuthAty.class));
        finish();
    }

    public Handler getMainHandler() {
        return this.handler;
    }

    public void onBackPressed() {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler(Looper.getMainLooper());

        // Verificar si ya hay sesión guardada
        SharedPreferences prefs = getSharedPreferences("ixlalor_prefs", MODE_PRIVATE);
        boolean activated = prefs.getBoolean("device_activated", false);

        // Both the activation flag and a non-empty user id are needed; a flag set without an id
        // falls through to the login screen.
        if (activated) {
            String storedUserId = prefs.getString("ixlalor_user_id", "");
            if (!storedUserId.isEmpty()) {
                // Verificar suscripción en segundo plano
                checkSubscription(storedUserId);
                return;
            }
        }

        // No hay sesión guardada → ir a NativeAuthAty
        goToNativeAuth();
    }

    /**
     * Marks the device as activated and moves on to SplashAty; apply writes to disk
     * asynchronously, but later reads in this process already see the new value.
     */
    public void saveActivationAndContinue() {
        SharedPreferences prefs = getSharedPreferences("ixlalor_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("device_activated", true);
        editor.apply();
        goToSplash();
    }
}
