package com.mobile.brasiltv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.msandroid.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewAtyTest {
    private static Activity open(boolean showBack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewAty.class)
                .putExtra("bundleUrl", "https://tv.streaming.example/forgot-password")
                .putExtra("show_back", showBack);
        return Robolectric.buildActivity(WebViewAty.class, intent).setup().get();
    }

    @Test
    public void loadsThePageWithBackControl() {
        Activity aty = open(true);
        WebView web = aty.findViewById(R.id.web_view);
        assertEquals("https://tv.streaming.example/forgot-password", shadowOf(web).getLastLoadedUrl());
        View back = aty.findViewById(R.id.btn_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(aty.isFinishing());
    }

    @Test
    public void hidesBackControlWithoutShowBack() {
        assertEquals(View.GONE, open(false).findViewById(R.id.btn_back).getVisibility());
    }
}
