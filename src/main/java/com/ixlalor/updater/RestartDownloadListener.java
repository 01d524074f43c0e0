package com.ixlalor.updater;

import android.view.View;
import android.widget.Button;

/**
 * Restarts the download with the same views. The button is disabled first, so a second tap cannot
 * start a parallel download.
 */
class RestartDownloadListener implements View.OnClickListener {
    final UpdateButtonListener outer;
    final Button btn;

    RestartDownloadListener(final UpdateButtonListener outer, final Button btn) {
        this.outer = outer;
        this.btn = btn;
    }

    @Override
    public void onClick(View v) {
        btn.setEnabled(false);
        btn.setText("Descargando...");
        outer.progress.setVisibility(View.VISIBLE);
        outer.progressLabel.setVisibility(View.VISIBLE);
        UpdateInstaller.startDownload(outer.activity, outer.downloadUrl, outer.dialog,
                btn, outer.progress, outer.progressLabel);
    }
}
