/*
 * Takes a ready-built Notification and its id from the broadcast's extras and hands them to
 * NotificationManager; the result-code check is its only decision.
 */
package com.cyvetix.xpstoword;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notices that PollService sends as ordered broadcasts, unless a receiver earlier in
 * the order has changed the result from RESULT_OK.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (getResultCode() != Activity.RESULT_OK) {
            return;
        }
        // This is the id passed to notify, so a later notice with the same code replaces the one
        // shown. An absent extra gives 0.
        int requestCode = intent.getIntExtra("REQUEST_CODE", 0);
        Notification notification = intent.getParcelableExtra("NOTIFICATION");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(requestCode, notification);
    }
}
