package com.mobile.brasiltv.view;

import static com.mobile.brasiltv.AppTestSupport.nextStarted;
import static com.mobile.brasiltv.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Process;
import android.widget.TextView;

import com.mobile.bean.UpdateBean;
import com.mobile.brasiltv.activity.ActivateAty;
import com.mobile.brasiltv.activity.NativeAuthAty;
import com.mobile.brasiltv.activity.SplashAty;
import com.msandroid.mobile.R;
import com.zhy.autolayout.utils.AutoUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import v6.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ForceUpgradeExceptionDialogTest {
    @After
    public void resetEmail() {
        AppConfig.settings.setEmail("");
    }

    private static ForceUpgradeExceptionDialog show() {
        Activity aty = Robolectric.buildActivity(SplashAty.class).setup().get();
        ForceUpgradeExceptionDialog dialog = new ForceUpgradeExceptionDialog(aty, new UpdateBean("Esta versión ya no funciona."));
        dialog.show();
        return dialog;
    }

    private static String text(ForceUpgradeExceptionDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNoteAndContactLine() {
        ForceUpgradeExceptionDialog dialog = show();
        assertEquals("Esta versión ya no funciona.", text(dialog, R.id.dialog_content));
        assertEquals("Si necesitas ayuda, escríbenos a soporte@tv.streaming.example", text(dialog, R.id.mTvContract));
        assertEquals(AutoUtils.getPercentWidthSize(600), dialog.getWindow().getAttributes().width);
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        AppConfig.settings.setEmail("ayuda@example.com");
        assertEquals("Si necesitas ayuda, escríbenos a ayuda@example.com", text(show(), R.id.mTvContract));
    }

    @Test
    public void quitEndsTheProcessAndKeepsTheSession() {
        prefs().edit().putString("ixlalor_user_id", "7").commit();
        ForceUpgradeExceptionDialog dialog = show();
        dialog.findViewById(R.id.dialog_submit).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("7", prefs().getString("ixlalor_user_id", ""));
    }

    @Test
    public void logOutEndsTheSessionThenTheProcess() throws Exception {
        prefs().edit().putBoolean("device_activated", true).putString("ixlalor_user_id", "7").commit();
        show().findViewById(R.id.dialog_cancel).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(prefs().contains("ixlalor_user_id"));

        Robolectric.buildActivity(ActivateAty.class).setup();
        assertEquals(NativeAuthAty.class.getName(), nextStarted().getComponent().getClassName());
    }
}
