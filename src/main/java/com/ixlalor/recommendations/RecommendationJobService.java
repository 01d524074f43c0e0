/*
 * Runs a scheduled background check that asks the host app's repository, through reflection, for
 * recommendations at two positions derived from the portal code, and posts a local notification
 * for the first item id not notified before. onStartJob hands the work to a worker thread and
 * onStopJob interrupts it, while the worker reports jobFinished without reschedule when it ends.
 * Each step of runRecommendationCheck returns early on a null, empty or failed result, since every
 * reflective helper catches Throwable and yields null or an empty list. Notified ids are kept in
 * private shared preferences, capped at MAX_NOTIFIED_IDS, and an id is stored only after its
 * notification was posted.
 */
package com.ixlalor.recommendations;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * JobService that fetches recommendations on a worker thread and shows a local
 * notification for the first content item that has not been notified yet.
 */
public final class RecommendationJobService extends JobService {

    /**
     * Also used as the worker thread's name.
     */
    private static final String TAG = "IxlalorRecWorker";
    private static final String CHANNEL_ID = "yammbo_news";
    private static final String CHANNEL_NAME = "Novedades";
    /**
     * Base of notification ids; showNotification adds a value from 0 to 999 derived from the
     * content id.
     */
    private static final int NOTIF_ID_BASE = 9100;
    /**
     * Used only when the package manager returns no launch intent for this package.
     */
    private static final String LAUNCHER_CLASS = "com.mobile.brasiltv.activity.ActivateAty";

    private static final String PREFS_FILE = "ixlalor_recommendations";
    private static final String KEY_NOTIFIED_IDS = "notified_ids";
    /**
     * Upper bound on stored ids; trimSet drops the surplus after each add.
     */
    private static final int MAX_NOTIFIED_IDS = 200;

    /**
     * Holds the running worker so onStopJob can interrupt it; getAndSet(null) clears it, so a
     * second stop finds nothing to interrupt.
     */
    private final AtomicReference<Thread> workerThread = new AtomicReference<>();

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i(TAG, "onStartJob");
        // The check makes network and blocking reflective calls, which must stay off the main
        // thread where JobService callbacks run.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    runRecommendationCheck();
                } catch (Throwable err) {
                    Log.e(TAG, "worker failed", err);
                } finally {
                    try {
                        // Called in finally so the job is released even when the check throws;
                        // false asks for no retry, and the periodic schedule drives later runs.
                        jobFinished(params, false);
                    } catch (Throwable e) {
                        Log.e(TAG, "jobFinished failed", e);
                    }
                }
            }
        }, TAG);
        workerThread.set(t);
        t.start();
        // returning true keeps the job registered while worker runs
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "onStopJob");
        Thread t = workerThread.getAndSet(null);
        if (t != null) {
            // The worker still reaches its finally block and calls jobFinished after it stops.
            t.interrupt();
        }
        // false = drop the job, do not reschedule this particular submission
        return false;
    }

    // ──────────────────────────── main worker ────────────────────────────

    private void runRecommendationCheck() throws Exception {
        // hasNetwork reports false on any exception, so the run is skipped as if offline.
        if (!hasNetwork()) {
            Log.i(TAG, "No network, skipping run");
            return;
        }

        Object repo = getRepositoryInstance();
        if (repo == null) {
            Log.w(TAG, "Repository instance unavailable");
            return;
        }

        String portalCode = getPortalCode();
        if (portalCode == null || portalCode.isEmpty()) {
            // User not fully logged in yet; do nothing.
            Log.i(TAG, "portalCode empty, user likely not logged in yet");
            return;
        }

        // Example: portal code "AB" gives the ids "AB_2" and "AB_3", passed to H1 in that order.
        List<String> positionIds = new ArrayList<>();
        positionIds.add(portalCode + "_2");
        positionIds.add(portalCode + "_3");

        // Blocks this worker thread until the observable emits its first value.
        Object resp = invokeGetRecommends(repo, positionIds);
        if (resp == null) {
            Log.w(TAG, "getRecommends returned null");
            return;
        }

        // Items from all recommend lists are flattened into one list in response order.
        List<Object> items = extractContentItems(resp);
        if (items.isEmpty()) {
            Log.i(TAG, "No items in recommendations response");
            return;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Copied into a new set because the set returned by getStringSet must not be modified; a
        // missing key gives an empty set.
        Set<String> notified = new LinkedHashSet<>(prefs.getStringSet(KEY_NOTIFIED_IDS, new HashSet<String>()));

        // Find first not-yet-notified item
        Object fresh = null;
        String freshId = null;
        // Items are scanned in response order. Ids that are null, empty, already notified or start
        // with "ixlalor-ad-" are skipped. Skipped ad ids are never stored, so they are checked again
        // on every run.
        for (Object item : items) {
            // A failed getter also returns null, so such an item is skipped like one without an
            // id.
            String id = invokeStringGetter(item, "getContentId");
            if (id == null || id.isEmpty()) continue;
            if (notified.contains(id)) continue;
            if (id.startsWith("ixlalor-ad-")) continue;
            fresh = item;
            freshId = id;
            break;
        }

        if (fresh == null) {
            Log.i(TAG, "No new items to notify (all " + items.size() + " already seen)");
            return;
        }

        String name = invokeStringGetter(fresh, "getName");
        // Fallback text used when getName is missing, non-String or empty.
        if (name == null || name.isEmpty()) name = "Nuevo título disponible";

        String posterUrl = extractPosterUrl(fresh);
        // No poster URL and a failed download both leave poster null, which switches the
        // notification to the text style.
        Bitmap poster = (posterUrl != null) ? downloadBitmap(posterUrl) : null;

        boolean shown = showNotification(name, poster, freshId);
        // If posting fails, the id is not stored, so the same item is tried again on the next run.
        if (shown) {
            notified.add(freshId);
            trimSet(notified, MAX_NOTIFIED_IDS);
            // Saved as a plain HashSet copy; apply() writes in the background.
            prefs.edit().putStringSet(KEY_NOTIFIED_IDS, new HashSet<>(notified)).apply();
            Log.i(TAG, "Notified: " + freshId + " / " + name + " (poster=" + (poster != null) + ")");
        }
    }

    // ──────────────────────────── extraction ────────────────────────────

    @SuppressWarnings("unchecked")
    private static String extractPosterUrl(Object contentItem) {
        try {
            // Any exception, such as a missing getPosterList method, is logged and yields null.
            Object postersObj = contentItem.getClass().getMethod("getPosterList").invoke(contentItem);
            if (!(postersObj instanceof List)) return null;
            List<Object> posters = (List<Object>) postersObj;
            if (posters.isEmpty()) return null;
            // Take the first poster with non-empty fileUrl
            for (Object poster : posters) {
                if (poster == null) continue;
                String url = invokeStringGetter(poster, "getFileUrl");
                if (url != null && !url.isEmpty()) return url;
            }
        } catch (Throwable t) {
            Log.w(TAG, "extractPosterUrl: " + t.getClass().getSimpleName() + " " + t.getMessage());
        }
        return null;
    }

    // ──────────────────────────── http helpers ────────────────────────────

    private static Bitmap downloadBitmap(String urlString) {
        // Declared outside the try so the finally block can release them on every path.
        HttpURLConnection c = null;
        InputStream in = null;
        try {
            URL u = new URL(urlString);
            c = (HttpURLConnection) u.openConnection();
            // Connect and read each wait at most 8 seconds, bounding how long a stalled server can
            // hold the job.
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setInstanceFollowRedirects(true);
            c.connect();
            int code = c.getResponseCode();
            // Only 200 is accepted; a 204 or 404, for example, returns null.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "downloadBitmap: HTTP " + code + " for " + urlString);
                return null;
            }
            in = c.getInputStream();
            // decodeStream returns null for data it cannot decode, which the caller treats as no
            // poster.
            return BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            Log.w(TAG, "downloadBitmap: " + t.getClass().getSimpleName() + " " + t.getMessage());
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignore) {}
            if (c != null) c.disconnect();
        }
    }

    // ──────────────────────────── network ────────────────────────────

    private boolean hasNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            // A null result means there is no default network.
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    // ──────────────────────────── reflection ────────────────────────────

    private static Object getRepositoryInstance() {
        // Reads the static field w6.i.g and calls b() on it through w6.i$c
        try {
            Class<?> icClass = Class.forName("w6.i$c");
            Class<?> iClass = Class.forName("w6.i");
            Object companion = iClass.getField("g").get(null);
            java.lang.reflect.Method b = icClass.getMethod("b");
            // Any failure to find or call these members yields null, and the run stops.
            return b.invoke(companion);
        } catch (Throwable t) {
            Log.w(TAG, "getRepositoryInstance: " + t.getClass().getSimpleName() + " " + t.getMessage());
            return null;
        }
    }

    /**
     * Same lookup as getRepositoryInstance but calls v(); a non-String result maps to null.
     */
    private static String getPortalCode() {
        try {
            Class<?> icClass = Class.forName("w6.i$c");
            Class<?> iClass = Class.forName("w6.i");
            Object companion = iClass.getField("g").get(null);
            java.lang.reflect.Method v = icClass.getMethod("v");
            Object result = v.invoke(companion);
            return (result instanceof String) ? (String) result : null;
        } catch (Throwable t) {
            Log.w(TAG, "getPortalCode: " + t.getClass().getSimpleName() + " " + t.getMessage());
            return null;
        }
    }

    private static Object invokeGetRecommends(Object repo, List<String> positionIds) {
        try {
            Class<?> repoClass = repo.getClass();
            // getMethod matches the declared parameter type exactly, so H1 must be declared with a
            // List parameter.
            java.lang.reflect.Method h1 = repoClass.getMethod("H1", List.class);
            Object observable = h1.invoke(repo, positionIds);
            if (observable == null) return null;
            // blockingFirst on Observable
            Class<?> observableClass = Class.forName("io.reactivex.Observable");
            java.lang.reflect.Method bf = observableClass.getMethod("blockingFirst");
            return bf.invoke(observable);
        } catch (Throwable t) {
            Log.w(TAG, "invokeGetRecommends: " + t.getClass().getSimpleName() + " " + t.getMessage());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> extractContentItems(Object commonResponse) {
        // Walks getData, then getRecommendList, then each getContentList; null records, null items
        // and non-list values are skipped, and items gathered before an exception are still
        // returned.
        List<Object> out = new ArrayList<>();
        try {
            Class<?> respClass = commonResponse.getClass();
            Object data = respClass.getMethod("getData").invoke(commonResponse);
            if (data == null) return out;
            Object recommendList = data.getClass().getMethod("getRecommendList").invoke(data);
            if (!(recommendList instanceof List)) return out;
            for (Object rec : (List<Object>) recommendList) {
                if (rec == null) continue;
                Object contentList = rec.getClass().getMethod("getContentList").invoke(rec);
                if (contentList instanceof List) {
                    for (Object item : (List<Object>) contentList) {
                        if (item != null) out.add(item);
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "extractContentItems: " + t.getClass().getSimpleName() + " " + t.getMessage());
        }
        return out;
    }

    /**
     * Returns null for a missing method, a failed call or a non-String value, so callers only test
     * for null or empty.
     */
    private static String invokeStringGetter(Object obj, String method) {
        try {
            Object v = obj.getClass().getMethod(method).invoke(obj);
            return (v instanceof String) ? (String) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // ──────────────────────────── misc ────────────────────────────

    private static void trimSet(Set<String> s, int max) {
        // Example: 201 entries with max 200 gives toDrop 1, removing the first entry in iteration
        // order.
        if (s.size() <= max) return;
        // LinkedHashSet preserves insertion order; drop the head (oldest)
        int toDrop = s.size() - max;
        Iterator<String> it = s.iterator();
        while (it.hasNext() && toDrop > 0) {
            it.next();
            it.remove();
            toDrop--;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean showNotification(String name, Bitmap poster, String contentId) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return false;

            // Channels exist from API 26; the channel is created once and reused on later runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
                if (existing == null) {
                    NotificationChannel ch = new NotificationChannel(
                            CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                    ch.setDescription("Recomendaciones personalizadas");
                    nm.createNotificationChannel(ch);
                }
            }

            // getIdentifier returns 0 when no drawable has that name, and the app icon is used
            // instead.
            int iconRes = getResources().getIdentifier("ic_notification", "drawable", getPackageName());
            if (iconRes == 0) iconRes = getApplicationInfo().icon;

            // pi is null if building the intent failed, and the notification then has no content
            // intent.
            PendingIntent pi = buildLauncherIntent(contentId);

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a notification must name its channel.
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }

            builder.setSmallIcon(iconRes)
                    .setContentTitle("Nuevo contenido en IxlalorTV")
                    .setContentText(name)
                    .setAutoCancel(true)
                    .setContentIntent(pi);

            if (poster != null) {
                builder.setLargeIcon(poster);
                Notification.BigPictureStyle style = new Notification.BigPictureStyle()
                        .bigPicture(poster)
                        .setBigContentTitle("Nuevo contenido en IxlalorTV")
                        .setSummaryText(name);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Clear the large icon in the expanded view; called reflectively, failures ignored
                    try {
                        Notification.BigPictureStyle.class.getMethod("bigLargeIcon", Bitmap.class)
                                .invoke(style, new Object[]{null});
                    } catch (Throwable ignore) {}
                }
                builder.setStyle(style);
            } else {
                // Without a poster, BigTextStyle lets a long name show in full when expanded.
                Notification.BigTextStyle bts = new Notification.BigTextStyle().bigText(name);
                builder.setStyle(bts);
            }

            // The remainder lies between -999 and 999, so abs cannot overflow and ids run from
            // 9100 to 10099; e.g. hashCode -1234 gives remainder -234, abs 234, id 9334. Content
            // ids with equal results share a notification id, and the later post replaces the
            // earlier.
            int notifId = NOTIF_ID_BASE + Math.abs(contentId.hashCode() % 1000);
            nm.notify(notifId, builder.build());
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "showNotification failed", t);
            return false;
        }
    }

    private PendingIntent buildLauncherIntent(String contentId) {
        try {
            // Normal path uses the package's own launch intent.
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch == null) {
                // Fallback: explicit launcher activity
                launch = new Intent(Intent.ACTION_MAIN);
                launch.addCategory(Intent.CATEGORY_LAUNCHER);
                launch.setClassName(getPackageName(), LAUNCHER_CLASS);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // FLAG_UPDATE_CURRENT updates an existing PendingIntent with the same request code;
            // FLAG_IMMUTABLE exists from API 23 and is required from API 31.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The request code is the content id's hash, so different items get distinct
            // PendingIntents; a null id maps to 0.
            return PendingIntent.getActivity(this,
                    contentId == null ? 0 : contentId.hashCode(),
                    launch, flags);
        } catch (Throwable t) {
            Log.e(TAG, "buildLauncherIntent failed", t);
            return null;
        }
    }
}
