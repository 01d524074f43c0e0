/*
 * Robolectric tests of the recommendation job, run against the API server that the Api rule starts
 * around each test with the catalogue from stubs. runJob creates the service, starts it directly
 * as the scheduler would, pumps the main looper until the job reports it is finished, and then
 * reads all notifications posted so far. Those notifications accumulate across runs within a test,
 * so each count is cumulative. The session comes from the user id written to ixlalor_prefs, and
 * connectivity is switched off through the ConnectivityManager shadow.
 */
package com.ixlalor.recommendations;

import static com.mobile.brasiltv.AppTestSupport.prefs;
import static com.mobile.brasiltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;

import com.mobile.brasiltv.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecommendationTest {
    @Rule
    public final AppTestSupport.Api api = new AppTestSupport.Api();

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the job once, as JobScheduler starts it, and returns the notifications posted so far. */
    private static List<Notification> runJob() throws Exception {
        RecommendationJobService service = Robolectric.setupService(RecommendationJobService.class);
        service.onStartJob(null);
        // The job's work may end after onStartJob returns, so the looper is pumped until
        // jobFinished has been called; waitFor fails after 15 s.
        waitFor(() -> shadowOf(service).getIsJobFinished());
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void appStartSchedulesTheJob() {
        JobScheduler js = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // get(0) relies on App.onCreate having scheduled the job while Robolectric set up the
        // application; with no pending job this throws IndexOutOfBoundsException.
        JobInfo job = js.getAllPendingJobs().get(0);
        assertEquals(RecommendationJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
        assertEquals(6L * 60 * 60 * 1000, job.getIntervalMillis());
    }

    @Test
    public void eachRunNotifiesTheNextNewItem() throws Exception {
        // The first user's portal code "1" gives the catalogue's positions 1_2 and 1_3.
        prefs().edit().putString("ixlalor_user_id", "1").commit();
        List<Notification> shown = runJob();
        assertEquals(1, shown.size());
        assertEquals("La casa del río", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shown.get(0).getLargeIcon());

        // The second run adds one notification, so the cumulative list now holds 2, one of them
        // the next new item.
        shown = runJob();
        assertEquals(2, shown.size());
        assertTrue(shown.stream().anyMatch(n -> "Noche de estreno".equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    @Test
    public void signedOutOrOfflineNotifiesNothing() throws Exception {
        // No user id has been stored yet, so this run is signed out.
        assertTrue(runJob().isEmpty());
        prefs().edit().putString("ixlalor_user_id", "1").commit();
        // A null active network makes the device look offline to the job.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(runJob().isEmpty());
        // The job's own prefs file is still empty, so neither run stored anything.
        assertTrue(app().getSharedPreferences("ixlalor_recommendations", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
