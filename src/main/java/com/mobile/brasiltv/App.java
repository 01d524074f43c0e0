/*
 * At process start, gives SessionManager the application context before anything reads the
 * session, then schedules the periodic recommendation job.
 */
package com.mobile.brasiltv;

import android.app.Application;

import com.ixlalor.recommendations.RecommendationScheduler;
import com.mobile.brasiltv.utils.SessionManager;

/**
 * The Application class named in the manifest.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SessionManager.getInstance().init(this);
        RecommendationScheduler.schedule(this);
    }
}
