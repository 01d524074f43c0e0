/*
 * Restarts an update download when its button is clicked. It disables the button, reveals the
 * progress views held by the update listener, and hands that listener's activity, URL and dialog
 * to UpdateInstaller.startDownload.
 */
package com.ixlalor.updater;

import android.view.View;
import android.widget.Button;

class RestartDownloadListener implements View.OnClickListener {
    final UpdateButtonListener updateListener;
    final Button btn;

    RestartDownloadListener(final UpdateButtonListener updateListener, final Button btn) {
        this.updateListener = updateListener;
        this.btn = btn;
    }

    @Override
    public void onClick(View v) {
        // Disabling the button first stops repeated taps from starting parallel downloads that
        // would all write the same update.apk.
        btn.setEnabled(false);
        btn.setText("Descargando...");
        updateListener.progress.setVisibility(View.VISIBLE);
        updateListener.progressLabel.setVisibility(View.VISIBLE);
        UpdateInstaller.startDownload(updateListener.activity, updateListener.downloadUrl, updateListener.dialog,
                btn, updateListener.progress, updateListener.progressLabel);
    }
}
