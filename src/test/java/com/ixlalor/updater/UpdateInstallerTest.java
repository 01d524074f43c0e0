/*
 * Robolectric tests of UpdateInstaller's dialog and its download-then-install flow, with an HTTPS
 * API server started before each test that serves files from a temporary folder. showDialog builds
 * SplashAty, opens the update dialog for version 42 and collects its TextViews in tree order, so
 * the last one is the button and the one before it is the progress label. serveApk writes a
 * 40,000-byte file for the server and tells the package manager shadow which signatures the app
 * and the downloaded archive report, which steers the signature comparison. After each test the
 * server stops, the install permission is reset and FileProvider's static cache is cleared, so no
 * test inherits another's state.
 */
package com.ixlalor.updater;

import static com.mobile.brasiltv.AppTestSupport.nextStarted;
import static com.mobile.brasiltv.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.mobile.brasiltv.AppTestSupport;
import com.mobile.brasiltv.activity.SplashAty;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallerTest {
    /**
     * The signature that the app itself reports; serveApk gives the download either this one or
     * another one, to test a match and a mismatch.
     */
    private static final Signature APP_SIGNATURE = new Signature("0102030405");
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private ApiStandIn api;

    private ActivityController<SplashAty> controller;
    private Activity activity;

    // Started in each test: Robolectric installs its TLS provider only then.
    @Before
    public void startApi() throws Exception {
        // The server serves the temporary folder, so every file serveApk writes can be downloaded
        // by its name.
        api = AppTestSupport.startApi(served.getRoot());
    }

    @After
    public void stopApi() throws Exception {
        api.stop();
        // Reset so that a grant made in one test cannot let the next test skip the unknown-sources
        // settings detour.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // FileProvider keeps each authority's roots in a static map; every test has other cache dirs.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private; reflection opens it so that clear() can drop roots that point at an
        // earlier test's cache directories.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Serves an APK under name and has the host read the given signature from the download. */
    private File serveApk(String name, Signature signature) throws Exception {
        // Zero-filled content: only its length, 40000, is checked after the download.
        Files.write(new File(served.getRoot(), name).toPath(), new byte[40000]);
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{APP_SIGNATURE};
        // Archive info is keyed by absolute path, so this must be the file the download writes:
        // update.apk in the external cache dir, or in the internal one when that is null.
        File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        File apk = new File(dir, "update.apk");
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[]{signature};
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        return apk;
    }

    /** The dialog's views of a type, in order; TextViews: title, version, subtitle, notes, label, button. */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        // Pre-order depth-first walk: a parent is added before its children, which yields the
        // order given in the comment above.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    private static <T extends View> List<T> dialogViews(Class<T> type) {
        // Searches the latest dialog's decor view, so it always reads whichever dialog opened
        // last.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, new ArrayList<T>());
    }

    private List<TextView> showDialog(String url, String notes) {
        controller = Robolectric.buildActivity(SplashAty.class).setup();
        activity = controller.get();
        // 42 becomes the version line, which is checked as "Versión 42" below.
        UpdateInstaller.showUpdateDialog(activity, 42, url, notes);
        return dialogViews(TextView.class);
    }

    private static Button button(List<TextView> views) {
        // The button comes last in tree order and is collected because Button extends TextView.
        return (Button) views.get(views.size() - 1);
    }

    @Test
    public void dialogShowsVersionAndCutNotes() {
        StringBuilder notes = new StringBuilder();
        // 70 × 10 = 700 characters, over the 600-character cut.
        for (int i = 0; i < 70; i++) notes.append("0123456789");
        List<TextView> views = showDialog("https://tv.streaming.example/app.apk", notes.toString());
        assertEquals("Actualización disponible", views.get(0).getText().toString());
        assertEquals("Versión 42", views.get(1).getText().toString());
        // The first 600 characters are kept and "..." is appended; index 3 is the notes view.
        assertEquals(notes.substring(0, 600) + "...", views.get(3).getText().toString());
        // Not cancelable, so back presses and outside taps leave the dialog open.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void downloadThenPermissionDetourThenInstaller() throws Exception {
        List<TextView> views = showDialog("https://tv.streaming.example/app.apk", "Mejoras");
        File apk = serveApk("app.apk", APP_SIGNATURE);
        Button btn = button(views);
        btn.performClick();
        // UpdateButtonListener disables the button synchronously, before any download work runs.
        assertFalse(btn.isEnabled());

        // The install permission is still false, so once the download ends the app opens the
        // unknown-sources settings for its own package.
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.msandroid.mobile", settings.getDataString());
        // By now the download has finished: the bar shows 100 and the file holds the 40000 bytes
        // that were served.
        assertEquals("Reintentar instalación", btn.getText().toString());
        assertEquals(100, dialogViews(ProgressBar.class).get(0).getProgress());
        assertEquals(40000, apk.length());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting the permission and then pausing and resuming the activity models the return
        // from settings; the resume is what opens the installer.
        controller.pause().resume();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI from the app's FileProvider, with read
        // permission granted to the installer.
        assertTrue(install.getDataString().startsWith("content://com.msandroid.mobile.fileprovider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Backing out of the installer leaves the button to start it again.
        assertTrue(btn.isEnabled());
        // A second tap opens the installer again.
        btn.performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void failedDownloadEndsInRetryAndRetryDownloadsAgain() throws Exception {
        // later.apk is not in the served folder yet, so the first download fails.
        List<TextView> views = showDialog("https://tv.streaming.example/later.apk", "");
        Button btn = button(views);
        btn.performClick();
        waitFor(() -> btn.isEnabled());
        assertEquals("Reintentar", btn.getText().toString());
        assertTrue(shadowOf(btn).getOnClickListener() instanceof RestartDownloadListener);
        // size - 2 is the progress label, which sits just before the button.
        assertEquals("Error de descarga. Verifica tu conexión.", views.get(views.size() - 2).getText().toString());

        File apk = serveApk("later.apk", APP_SIGNATURE);
        // The file now exists and the permission is granted, so the retry goes from the download
        // straight to the installer without the settings detour.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        btn.performClick();
        // The retry shows the downloading state synchronously on the tap.
        assertEquals("Descargando...", btn.getText().toString());
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        assertTrue(apk.exists());
        // Backing out of the installer leaves the button to start it again, without a download.
        waitFor(() -> btn.isEnabled());
        assertEquals("Instalar", btn.getText().toString());
        btn.performClick();
        // The text stays "Instalar" after the tap, so no new download was started.
        assertEquals("Instalar", btn.getText().toString());
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void otherSignatureEndsInRetryWithoutTheFile() throws Exception {
        List<TextView> views = showDialog("https://tv.streaming.example/other.apk", "");
        // The download reports a signature that differs from the app's.
        File apk = serveApk("other.apk", new Signature("0a0b0c"));
        Button btn = button(views);
        btn.performClick();
        waitFor(() -> btn.isEnabled());
        assertEquals("Reintentar", btn.getText().toString());
        // The mismatched file is deleted instead of being left behind.
        assertFalse(apk.exists());
    }

    @Test
    public void formatBytesCoversItsRanges() {
        assertEquals("512 B", UpdateInstaller.formatBytes(512));
        // 1536 / 1024 = 1.5, shown as "1 KB", so the KB range drops the fraction.
        assertEquals("1 KB", UpdateInstaller.formatBytes(1536));
        // MB uses one decimal in the default locale's format, so the expected text is built with
        // String.format too.
        assertEquals(String.format("%.1f MB", 5.0), UpdateInstaller.formatBytes(5L * 1024 * 1024));
    }
}
