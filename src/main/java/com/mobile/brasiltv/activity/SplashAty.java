package com.mobile.brasiltv.activity;

import android.os.Bundle;

import com.msandroid.mobile.R;

/**
 * SplashAty:
 * Pantalla que se abre con la sesión iniciada y la suscripción activa.
 */
public class SplashAty extends androidx.appcompat.app.AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }
}
