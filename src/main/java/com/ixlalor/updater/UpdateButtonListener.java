package com.ixlalor.updater;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The update button's listener of {@link UpdateInstaller#showUpdateDialog}: starts the download.
 * Later taps, after a failed download, go through {@link RestartDownloadListener}.
 */
class UpdateButtonListener implements View.OnClickListener {
    final Activity activity;
    final String downloadUrl;
    final Dialog dialog;
    final Button btn;
    final ProgressBar progress;
    final TextView progressLabel;

    UpdateButtonListener(Activity activity, String downloadUrl, Dialog dialog, Button btn,
                         ProgressBar progress, TextView progressLabel) {
        this.activity = activity;
        this.downloadUrl = downloadUrl;
        this.dialog = dialog;
        this.btn = btn;
        this.progress = progress;
        this.progressLabel = progressLabel;
    }

    @Override
    public void onClick(View v) {
        // The button is disabled before the download starts, so repeated taps cannot run
        // parallel downloads.
        btn.setEnabled(false);
        btn.setText("Descargando...");
        progress.setVisibility(View.VISIBLE);
        progressLabel.setVisibility(View.VISIBLE);
        progressLabel.setText("Iniciando descarga...");
        btn.setOnClickListener(new RestartDownloadListener(this, btn));
        UpdateInstaller.startDownload(activity, downloadUrl, dialog, btn, progress, progressLabel);
    }
}
