/*
 * Shows a modal dialog, used when an upgrade is forced, with the update note and a contact line.
 * Both of its buttons end the app process. The constructor sets the layout first, then sizes the
 * window, fills in the texts and wires the buttons.
 */
package com.mobile.brasiltv.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mobile.bean.UpdateBean;
import com.mobile.brasiltv.utils.SessionManager;
import com.msandroid.mobile.R;
import com.zhy.autolayout.utils.AutoUtils;

import v6.AppConfig;

public class ForceUpgradeExceptionDialog extends Dialog {
    public ForceUpgradeExceptionDialog(Context context, UpdateBean update) {
        super(context, R.style.OptionDialog);
        // The layout must be set here, because the findViewById calls below would return null
        // without it.
        setContentView(R.layout.dialog_force_upgrade_exception);
        final Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp != null) {
            lp.gravity = Gravity.CENTER;
            // 600 is a design-size width that AutoUtils scales to the current screen.
            lp.width = AutoUtils.getPercentWidthSize(600);
            window.setAttributes(lp);
        }
        TextView contentTv = findViewById(R.id.dialog_content);
        KoocanButton logoutTv = findViewById(R.id.dialog_cancel);
        KoocanButton quitTv = findViewById(R.id.dialog_submit);
        TextView contractTv = findViewById(R.id.mTvContract);
        // Lets a long update note scroll inside the TextView instead of being cut off.
        contentTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentTv.setText(update.getNote());
        // Uses the configured email if it is non-empty, otherwise the bundled service address;
        // getEmail() must not return null.
        if (!AppConfig.settings.getEmail().isEmpty()) {
            contractTv.setText(context.getResources().getString(R.string.version_forbidden_upgrade_contract, AppConfig.settings.getEmail()));
        } else {
            contractTv.setText(context.getResources()
                    .getString(R.string.version_forbidden_upgrade_contract,
                            context.getResources().getString(R.string.service_email_address)));
        }
        setCanceledOnTouchOutside(false);
        // Together with the line above, this blocks both outside taps and the back key, so only
        // the buttons close the dialog.
        setCancelable(false);

        // Logs out and terminates the app process
        logoutTv.setOnClickListener(v -> {
            SessionManager.getInstance().logout();
            // killProcess ends the process at once, so logout has to run before it.
            Process.killProcess(Process.myPid());
        });
        // Quits without logging out; the app cannot be used past a forced upgrade.
        quitTv.setOnClickListener(v -> {
            dismiss();
            Process.killProcess(Process.myPid());
        });
    }
}
