package com.mobile.brasiltv.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved session: what NativeAuthAty keeps in "ixlalor_prefs" after a sign-in.
 */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private Context context;

    private SessionManager() {}

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /** Called by the Application class at start. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The signed-in user's id; empty when nobody is signed in. */
    public String getUserId() {
        return prefs().getString("ixlalor_user_id", "");
    }

    /** Ends the session. Written with commit(), as callers may kill the process right after. */
    public void logout() {
        prefs().edit()
                .remove("ixlalor_user_name")
                .remove("ixlalor_user_email")
                .remove("ixlalor_user_id")
                .remove("device_activated")
                .remove("subscription_active")
                .commit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("ixlalor_prefs", Context.MODE_PRIVATE);
    }
}
