/*
 * Shows the connection dialog when started with the NETWORK_NOTIFICATION extra, which the network
 * notice's intent carries; otherwise it only creates the activity.
 */
package com.cyvetix.xpstoword;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

/**
 * The launcher and the target of every notice. Opened from the network notice, it shows the
 * connection dialog and lets the next offline poll notify again.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("NETWORK_NOTIFICATION", false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.connection_required)
                    .setMessage(R.string.network_connection_dialog_text)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            // Runs right after show() returns, since show does not wait for the dialog to close.
            // Without this reset the network notice stays suppressed after its first appearance.
            new PersistantStorage(this).storeNetowrkNotificationShown(false);
        }
    }
}
