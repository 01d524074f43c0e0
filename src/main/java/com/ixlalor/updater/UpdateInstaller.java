/*
 * Builds a modal, code-only force-update dialog and downloads the APK on a background thread,
 * posting progress to the main thread through a Handler. It keeps the file only if its signing
 * certificates match the installed app's, then opens the system installer through a FileProvider
 * content URI. The flow runs showUpdateDialog, then the button listener, startDownload,
 * downloadApk and launchInstaller, which ends in firePackageInstaller. On Android O and later,
 * launchInstaller may first detour through the unknown-sources settings, with a resume callback
 * and a retry button. The same button, progress bar and label are passed through every stage, and
 * each stage replaces the button's text and click listener.
 */
package com.ixlalor.updater;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Modal force-update dialog for IxlalorTV. Downloads the APK with progress
 * feedback and hands off to the system package installer.
 *
 * <p>The {@link #FILEPROVIDER_AUTHORITY} must match the
 * {@code android:authorities} declared in AndroidManifest.xml.
 */
@SuppressWarnings("Convert2Lambda")
public final class UpdateInstaller {

    static final String TAG = "IxlalorUpdater";
    /**
     * A fixed name means each download overwrites the previous APK in the cache directory instead
     * of piling up copies.
     */
    static final String UPDATE_FILENAME = "update.apk";
    static final String FILEPROVIDER_AUTHORITY = "com.msandroid.mobile.fileprovider";

    // Brand colors
    static final int COLOR_BG = 0xFF1A1A1A;
    static final int COLOR_CARD = 0xFF222222;
    static final int COLOR_PRIMARY = 0xFFE53935;
    static final int COLOR_TEXT_PRIMARY = 0xFFFFFFFF;
    static final int COLOR_TEXT_SECONDARY = 0xFFB0B0B0;
    static final int COLOR_TEXT_MUTED = 0xFF808080;

    /**
     * The class holds only static members, so this private constructor prevents instances.
     */
    private UpdateInstaller() {
    }

    /**
     * Show the force-update modal. Non-cancellable and non-dismissable.
     */
    public static void showUpdateDialog(
            final Activity activity,
            final int latestVersionCode,
            final String downloadUrl,
            final String releaseNotes) {

        // Converts dp to pixels. At density 2.0, pad24 is 48 px; at density 1.5, pad12 is 18 px.
        // The int cast truncates, so at density 1.33 pad12 becomes 15 px (15.96 truncated).
        final float density = activity.getResources().getDisplayMetrics().density;
        final int pad24 = (int) (24 * density);
        final int pad16 = (int) (16 * density);
        final int pad12 = (int) (12 * density);
        final int pad8 = (int) (8 * density);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad24, pad24, pad24, pad16);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(COLOR_CARD);
        cardBg.setCornerRadius(16 * density);
        root.setBackground(cardBg);

        // Logo
        ImageView icon = new ImageView(activity);
        // getIdentifier resolves the resource by name at runtime and returns 0 when it is missing,
        // which triggers the ic_launcher fallback. If both lookups fail, the ImageView stays empty
        // but still reserves its 64 dp square.
        int iconResId = activity.getResources().getIdentifier(
                "ic_logo", "mipmap", activity.getPackageName());
        if (iconResId == 0) {
            iconResId = activity.getResources().getIdentifier(
                    "ic_launcher", "mipmap", activity.getPackageName());
        }
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
        }
        LinearLayout.LayoutParams iconP = new LinearLayout.LayoutParams(
                (int) (64 * density), (int) (64 * density));
        iconP.gravity = Gravity.CENTER_HORIZONTAL;
        iconP.bottomMargin = pad12;
        root.addView(icon, iconP);

        // Title
        TextView title = new TextView(activity);
        title.setText("Actualización disponible");
        title.setTextColor(COLOR_TEXT_PRIMARY);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        root.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Version
        TextView version = new TextView(activity);
        version.setText("Versión " + latestVersionCode);
        version.setTextColor(COLOR_PRIMARY);
        version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        version.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Integer division halves the gap. At density 1.5, pad8 is 12, so the margin is 6 px.
        vp.topMargin = pad8 / 2;
        root.addView(version, vp);

        // Required subtitle
        TextView required = new TextView(activity);
        required.setText("Esta actualización es obligatoria para continuar usando IxlalorTV.");
        required.setTextColor(COLOR_TEXT_SECONDARY);
        required.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        required.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = pad12;
        rp.leftMargin = pad8;
        rp.rightMargin = pad8;
        root.addView(required, rp);

        // Release notes (scrollable, height-capped).
        if (!TextUtils.isEmpty(releaseNotes)) {
            ScrollView scroll = new ScrollView(activity);
            scroll.setVerticalScrollBarEnabled(true);

            GradientDrawable boxBg = new GradientDrawable();
            boxBg.setColor(COLOR_BG);
            boxBg.setCornerRadius(8 * density);
            scroll.setBackground(boxBg);
            scroll.setPadding(pad12, pad8, pad12, pad8);

            TextView notes = new TextView(activity);
            // Notes longer than 600 characters are cut to their first 600 plus "...", so at most
            // 603 characters are shown. Any overflow beyond the fixed box height is reached by
            // scrolling.
            String shown = releaseNotes.length() > 600
                    ? releaseNotes.substring(0, 600) + "..."
                    : releaseNotes;
            notes.setText(shown);
            notes.setTextColor(COLOR_TEXT_MUTED);
            notes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            scroll.addView(notes);

            // The fixed 110 dp height caps the notes box so long notes can't push the button off
            // screen.
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (110 * density));
            sp.topMargin = pad16;
            root.addView(scroll, sp);
        }

        // Progress bar (hidden until download starts)
        final ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(0);
        progress.setVisibility(View.GONE);
        // setProgressTintList exists only from API 21, so older devices keep the default bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progress.setProgressTintList(
                    ColorStateList.valueOf(COLOR_PRIMARY));
        }
        LinearLayout.LayoutParams pgParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pgParams.topMargin = pad16;
        root.addView(progress, pgParams);

        // Progress label (hidden until download starts)
        final TextView progressLabel = new TextView(activity);
        progressLabel.setTextColor(COLOR_TEXT_SECONDARY);
        progressLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        progressLabel.setGravity(Gravity.CENTER);
        progressLabel.setVisibility(View.GONE);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.topMargin = pad8 / 2;
        root.addView(progressLabel, plp);

        // Update button
        final Button btn = new Button(activity);
        btn.setText("Actualizar ahora");
        btn.setTextColor(COLOR_TEXT_PRIMARY);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btn.setAllCaps(false);
        btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(COLOR_PRIMARY);
        btnBg.setCornerRadius(8 * density);
        btn.setBackground(btnBg);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (52 * density));
        bp.topMargin = pad24;
        root.addView(btn, bp);

        // Build & show dialog
        final Dialog dialog = new Dialog(activity,
                android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // setCancelable(false) blocks back presses and outside touches. The key listener also
        // consumes BACK by returning true, while other keys return false so D-pad navigation still
        // reaches the button.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        btn.setOnClickListener(new UpdateButtonListener(activity, downloadUrl, dialog, btn, progress, progressLabel));

        dialog.show();

        // Window sizing runs after show(). getWindow may return null, hence the check. On a 1920
        // px wide screen the card is 1766 px wide (1766.4 truncated).
        Window win = dialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int w = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
            win.setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
            win.setDimAmount(0.7f);
            win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Runs downloadApk on a named daemon thread, so it won't keep the process alive, then posts
     * the outcome to the main looper. Only the main thread may touch the button and label. A null
     * file re-enables the button as a retry; a file rewires the button to install and launches the
     * installer at once.
     */
    static void startDownload(
            final Activity activity,
            final String downloadUrl,
            final Dialog dialog,
            final Button btn,
            final ProgressBar progress,
            final TextView progressLabel) {
        final Handler ui = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking call; it returns null for any failure, including a signature
                // mismatch.
                final File apk = downloadApk(activity, downloadUrl, ui, progress, progressLabel);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        // The button is re-enabled as "retry". Its click listener is now the
                        // RestartDownloadListener, so tapping it starts a fresh download.
                        if (apk == null) {
                            progressLabel.setText("Error de descarga. Verifica tu conexión.");
                            btn.setEnabled(true);
                            btn.setText("Reintentar");
                            return;
                        }
                        progressLabel.setText("Descarga completa. Iniciando instalación...");
                        btn.setText("Instalar");
                        // Enabled again, so after backing out of the installer a tap starts it again.
                        btn.setEnabled(true);
                        // Replaces the download listener, so later taps reuse the downloaded file
                        // instead of fetching it again.
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchInstaller(activity, apk, dialog, btn, progressLabel);
                            }
                        });
                        launchInstaller(activity, apk, dialog, btn, progressLabel);
                    }
                });
            }
        }, "IxlalorUpdateDownload");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Downloads to update.apk in the cache directory and returns the file, or null on a non-200
     * status, any thrown error or a signature mismatch. It never throws, because it catches
     * Throwable. Progress is posted through the ui Handler because this runs on the worker thread.
     */
    static File downloadApk(
            Context ctx,
            String url,
            final Handler ui,
            final ProgressBar progress,
            final TextView label) {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // getExternalCacheDir returns null when external storage is unavailable, so the
            // internal cache is used instead.
            File dir = ctx.getExternalCacheDir();
            if (dir == null) {
                dir = ctx.getCacheDir();
            }
            File apk = new File(dir, UPDATE_FILENAME);
            // The result of delete() is ignored; the FileOutputStream below truncates any leftover
            // file anyway.
            if (apk.exists()) {
                apk.delete();
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("User-Agent", "IxlalorTV-Android-Updater");
            // These timeouts cover connecting (15 s) and each single read (60 s), not the whole
            // download, so a slow but steady transfer can run much longer.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.connect();

            int code = conn.getResponseCode();
            // Only 200 counts as success; a 206 or 304, for example, returns null and the UI shows
            // the download error.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download HTTP " + code);
                return null;
            }

            // getContentLength is -1 when the server sends no length. In that case no progress is
            // posted during the loop, and the bar jumps from 0 to 100 at the end.
            final int totalBytes = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(apk);

            byte[] buf = new byte[16384];
            long downloaded = 0;
            int n;
            long lastTs = 0;
            // read() returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                downloaded += n;
                long now = System.currentTimeMillis();
                // Throttle UI updates to one every 200 ms
                if (totalBytes > 0 && now - lastTs > 200) {
                    // Long arithmetic prevents overflow, since an int downloaded * 100 would
                    // overflow past about 21 MB. For example, 5,242,880 of 20,971,520 bytes gives
                    // 25.
                    final int pct = (int) (downloaded * 100 / totalBytes);
                    final long bytesSoFar = downloaded;
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.setProgress(pct);
                            label.setText(formatBytes(bytesSoFar) + " / "
                                    + formatBytes(totalBytes) + " (" + pct + "%)");
                        }
                    });
                    lastTs = now;
                }
            }
            // Closed before the signature check so every byte is on disk when the package manager
            // parses it. Setting out to null stops the finally block from closing it again.
            out.flush();
            out.close();
            out = null;
            // A NameNotFoundException thrown here lands in the catch below, which also returns
            // null.
            if (!hasInstalledAppSignature(ctx, apk)) {
                Log.w(TAG, "downloaded APK signature does not match installed app");
                apk.delete();
                return null;
            }
            // Throttled updates can stop short of 100, so the final value is posted here. It is
            // posted before the method returns, so it runs ahead of startDownload's result
            // runnable on the same Handler.
            ui.post(new Runnable() {
                @Override
                public void run() {
                    progress.setProgress(100);
                }
            });
            return apk;
        } catch (Throwable t) {
            Log.e(TAG, "download failed", t);
            return null;
        } finally {
            // Each close is wrapped separately, so a failure closing one resource still lets the
            // others close and the connection disconnect.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable ignore) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable ignore) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Compares the set of signing certificates in the downloaded archive with the installed
     * package's. Sets ignore order and duplicates, so {A, B} equals {B, A}, but {A} against {A, B}
     * is false. Missing or empty signatures on either side return false.
     */
    private static boolean hasInstalledAppSignature(Context ctx, File apk)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo returns null when the file isn't a parsable APK, for example an
        // HTML page served with status 200.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(
                ctx.getPackageName(), PackageManager.GET_SIGNATURES);
        if (installed.signatures == null || installed.signatures.length == 0) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(archive.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
    }

    /**
     * From API 26 on, it checks the install permission first. When the permission is missing, it
     * turns the button into a retry, registers a resume callback and opens the settings screen.
     * Otherwise, and on all older versions, it fires the installer directly.
     */
    static void launchInstaller(
            final Activity activity,
            final File apk,
            final Dialog dialog,
            final Button btn,
            final TextView label) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!canInstallPackages(activity)) {
                Log.i(TAG, "Need MANAGE_UNKNOWN_APP_SOURCES — sending to settings");
                label.setText("Habilita IxlalorTV en 'Fuentes desconocidas' y vuelve aquí");
                btn.setEnabled(true);
                btn.setText("Reintentar instalación");
                // Each tap rechecks the permission: if granted, the installer opens; if not, the
                // user is sent back to settings.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canInstallPackages(activity)) {
                            firePackageInstaller(activity, apk);
                        } else {
                            sendToUnknownSourcesSettings(activity);
                        }
                    }
                });
                // Registered before leaving for settings so that returning to the app triggers the
                // install automatically.
                registerResumeRetry(activity, apk, btn, label);
                sendToUnknownSourcesSettings(activity);
                return;
            }
        }

        firePackageInstaller(activity, apk);
    }

    /**
     * Calls canRequestPackageInstalls by reflection rather than directly. A non-Boolean result
     * gives false. Any failure, such as the method not existing, returns true, so the install
     * intent is fired and the system handles the outcome.
     */
    static boolean canInstallPackages(Context ctx) {
        try {
            java.lang.reflect.Method m =
                    PackageManager.class.getMethod("canRequestPackageInstalls");
            Object result = m.invoke(ctx.getPackageManager());
            return (result instanceof Boolean) && (boolean) result;
        } catch (Throwable t) {
            Log.w(TAG, "canRequestPackageInstalls check failed: " + t.getMessage());
            return true;
        }
    }

    /**
     * The package: URI opens this app's own toggle. If the activity can't be started, the failure
     * is only logged and the user still has the retry button.
     */
    static void sendToUnknownSourcesSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "failed to launch unknown sources settings", t);
        }
    }

    /**
     * Uses an Application-level callback because the user leaves for the settings screen and comes
     * back. Resumes whose package name differs from the dialog activity's return early.
     */
    static void registerResumeRetry(
            final Activity activity,
            final File apk,
            final Button btn,
            final TextView label) {
        final Application app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (!resumed.getPackageName().equals(activity.getPackageName())) {
                    return;
                }
                // The callback stays registered, re-checking on every resume, until the permission
                // is granted or the dialog's activity is destroyed.
                if (canInstallPackages(resumed)) {
                    try {
                        // Unregistering before installing means a later resume won't fire the
                        // installer a second time.
                        app.unregisterActivityLifecycleCallbacks(this);
                    } catch (Throwable ignore) {
                    }
                    label.setText("Permiso concedido. Instalando...");
                    btn.setEnabled(true);
                    btn.setText("Instalar");
                    // Uses the resumed activity, which may not be the one that showed the dialog.
                    firePackageInstaller(resumed, apk);
                }
            }

            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            // Removes the callback when the dialog's activity is destroyed, so it stops holding
            // that activity's button and label.
            @Override public void onActivityDestroyed(Activity a) {
                if (a == activity) app.unregisterActivityLifecycleCallbacks(this);
            }
        });
    }

    /**
     * Opens the system installer with ACTION_VIEW and the APK MIME type on a FileProvider URI. The
     * grant flags let the installer read that URI. Both success and failure are reported with a
     * toast, and no exception propagates.
     */
    static void firePackageInstaller(Activity activity, File apk) {
        try {
            Uri uri = buildContentUri(activity, apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            Log.i(TAG, "install intent fired");
            Toast.makeText(activity,
                    "Lanzando instalador del sistema…",
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Log.e(TAG, "install intent failed", t);
            Toast.makeText(activity,
                    "OTA install error: "
                            + t.getClass().getSimpleName() + ": " + t.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * getUriForFile throws IllegalArgumentException when the file is outside the provider's
     * configured paths; firePackageInstaller catches it.
     */
    static Uri buildContentUri(Context context, File file) throws Exception {
        return FileProvider.getUriForFile(context, FILEPROVIDER_AUTHORITY, file);
    }

    /**
     * Integer division truncates below 1 MB, so 500 gives "500 B" and 1536 gives "1 KB". 5,767,168
     * gives "5.5 MB", or "5,5 MB" in locales that use a comma decimal separator, because
     * String.format uses the default locale.
     */
    static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
