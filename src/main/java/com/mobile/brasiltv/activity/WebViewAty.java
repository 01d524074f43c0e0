package com.mobile.brasiltv.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.msandroid.mobile.R;

/**
 * WebViewAty:
 * Muestra la página de "bundleUrl"; con "show_back" muestra el botón para volver.
 */
public class WebViewAty extends androidx.appcompat.app.AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        View back = findViewById(R.id.btn_back);
        if (getIntent().getBooleanExtra("show_back", false)) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(v -> finish());
        }

        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Las páginas enlazadas se abren aquí, no en el navegador.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("bundleUrl"));
    }
}
