/*
 * Polls a conversion server for the files still listed as processing and moves each one on
 * according to the status it reports. onHandleIntent runs on the IntentService worker thread. With
 * a network, it asks SoapHelper for the statuses, then for each file either drops it (cancelled or
 * no longer listed), fails it (server failure, a run past the stuck limit, no free name, or
 * missing storage permission) or renames it and hands it to DownloadFileService. PersistantStorage
 * holds the shared state: items move between its processing, main and downloading lists, and its
 * subscription and network-notice flags steer the branches. Notifications are not posted here but
 * sent as private ordered broadcasts. Without a network, it only raises a one-time connection
 * notice when the job named by the intent is still processing.
 */
package com.cyvetix.xpstoword;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * An IntentService queues start requests and hands them one at a time to onHandleIntent on a
 * single background thread, so nothing below runs on the main thread and the Toasts must be posted
 * to the main looper.
 */
public class PollService extends IntentService {

    /**
     * Action of the ordered broadcast sent by showBackgroundNotification; the Notification to
     * display travels in its extras instead of being posted by this service.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.xpstoword.ACTION_SHOW_NOTIFICATION";
    /**
     * Separate action for the no-connection notice, so receivers can tell it apart from failure
     * notices.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.xpstoword.ACTION_SHOW_NETWORK_NOTIFICATION";
    /**
     * Broadcast after a file has moved from the processing list to the downloading list, so a
     * listening screen can reload from storage.
     */
    public static final String ACTION_REFRESH_UI = "com.cyvetix.xpstoword.ACTION_REFRESH_UI";
    /**
     * Permission passed to every broadcast sent here; only receivers holding it get these intents.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.xpstoword.PRIVATE";

    /**
     * Minutes a RUNNING conversion may last for a subscribed user before it is failed as stuck.
     * Elapsed minutes use integer division, so 60 minutes 59 seconds counts as 60 and does not yet
     * reach this limit.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 61;
    /**
     * Limit in minutes when the stored subscription flag is false; a job started 200 minutes ago
     * gives elapsedTime 200, which is at least 179, so it is failed on that poll.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String TAG = "ConversionApp";
    /**
     * Job id from the latest intent's INTENT_ID extra. It is only assigned when an intent has
     * extras, so an intent without extras keeps the previous value for this instance. It is copied
     * into the alarm intent and checked in the no-network branch.
     */
    private String mJobIdIntent;
    /**
     * Sent as REQUEST_CODE with the connection notice; failure notices send the loop index
     * instead.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;

    /**
     * Explicit intent for this service; the alarm cancel below builds its PendingIntent from it so
     * it can match an alarm set with an equal intent.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, PollService.class);
    }

    public PollService() {
        super(TAG);
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service with the most recent intent, so an interrupted poll is repeated
        // rather than lost.
        setIntentRedelivery(true);
    }

    //Async service

    @Override
    protected void onHandleIntent(Intent intent) {
        // Crash reporting is initialised before the first Crashlytics.log and Answers calls below,
        // which rely on the kit being set up.
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("PollService started");

        // Storage and SOAP helper are created fresh for each request; apart from mJobIdIntent,
        // nothing here is kept between runs.
        PersistantStorage storage = new PersistantStorage(this);
        SoapHelper sh = new SoapHelper(this);

        // The extra is cast to String, so an INTENT_ID stored as another type throws
        // ClassCastException here; extras without the key yield null.
        if (intent != null && intent.getExtras() != null) {
            mJobIdIntent =  (String)intent.getExtras().get("INTENT_ID");
        }

        // Only items in the processing list are polled; downloading or finished items are not
        // touched by this service.
        ArrayList<FileItem> files = storage.loadFileItemsProcessing();
        // Declared at method scope but only assigned in the success paths, just before the
        // conversion time is logged.
        long startTime;
        long endTime;

        // Without a connection, all server work is skipped and only the notice logic at the bottom
        // runs.
        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
            if (files.size() > 0) {
                // The whole list goes to the server check in one call. The per-file work runs only
                // when the returned count equals the list size: with three files and a count of
                // two, nothing changes this run and the files wait for the next poll.
                int statusCount = sh.checkMobileStatutes(files);
                if (files.size() == statusCount) {
                    // Removals from storage inside the loop do not shrink this in-memory list, so
                    // index i keeps pointing at the same item for the whole pass.
                    for (int i = 0; i < files.size(); i++) {

                        //If status is marked CANCELED in the UI treat file as completed.
                        ArrayList<FileItem> filesFromJson = storage.loadFileItems();
                        // The main list is reloaded on every pass, so a cancellation made in the
                        // UI while earlier files were handled is still seen. A file counts as
                        // cancelled when its job id matches an entry with status 7, or when no
                        // entry has its job id.
                        boolean cancelled = false;
                        boolean found = false;
                        for (int j = 0; j < filesFromJson.size(); j++) {
                            if (files.get(i).getJobID().equals(filesFromJson.get(j).getJobID())) {
                                found = true;
                                if (filesFromJson.get(j).getFileStatus() == 7) {
                                    cancelled = true;
                                }
                            }
                        }
                        if (!found) {
                            cancelled = true;
                        }

                        // Cancelled or unlisted files only leave the processing list, with no
                        // notification, status change or analytics.
                        if (cancelled) {
                            storage.deleteFileItemProcessing(files.get(i));
                        } else {

                            // Only RUNNING, FULL, TRIAL and FAILED are handled. Any other status
                            // falls through every branch and leaves the file in the processing
                            // list for the next poll.
                            if (files.get(i).getConversionStatus().equals("RUNNING")) {

                                //If job is in conversion longer than the stuck check time (in minutes) for free or paying users, probably is stuck and will never reach FULL
                                long elapsedTime = (System.currentTimeMillis() - files.get(i).getConversionStartedAt()) / 1000 / 60;
                                // Free-user stuck case. Every failure path here follows the same
                                // order: notify, set status 5, drop from processing, update the
                                // main entry, then clear the in-process flag.
                                if (!storage.loadSubscribed() && elapsedTime >= CONVERSION_STUCK_CHECK_TIME_FREE_USER) {
                                    PendingIntent pi = PendingIntent.getActivity(this, 0,
                                            new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(files.get(i).getFilename()
                                                    + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pi)
                                            .setAutoCancel(true)
                                            .build();

                                    // The loop index i becomes the REQUEST_CODE extra, so files
                                    // failing in the same run carry different codes; the same
                                    // codes come back on later runs.
                                    showBackgroundNotification(i, notification);
                                    // The status is set before updateFileItem so the stored main
                                    // entry carries 5. The processing entry is removed first so
                                    // the file is not polled again.
                                    files.get(i).setFileStatus(5);
                                    storage.deleteFileItemProcessing(files.get(i));
                                    storage.updateFileItem(files.get(i));
                                    storage.storeFileInProcess(false);

                                    //Answers
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Conversion stuck"));
                                    // The user-type event reads the subscription flag again
                                    // instead of reusing the branch condition, so it records
                                    // whatever storage returns at this moment.
                                    if (storage.loadSubscribed()) {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    } else {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                    }
                                }
                                // Paying-user stuck case, identical to the block above apart from
                                // the limit. One check uses the negated flag and this one the
                                // plain flag, so only one can fire for a file unless the stored
                                // flag changes between the two reads.
                                if (storage.loadSubscribed() && elapsedTime >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER) {
                                    PendingIntent pi = PendingIntent.getActivity(this, 0,
                                            new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(files.get(i).getFilename()
                                                    + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pi)
                                            .setAutoCancel(true)
                                            .build();

                                    showBackgroundNotification(i, notification);
                                    files.get(i).setFileStatus(5);
                                    storage.deleteFileItemProcessing(files.get(i));
                                    storage.updateFileItem(files.get(i));
                                    storage.storeFileInProcess(false);

                                    //Answers
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Conversion stuck"));
                                    if (storage.loadSubscribed()) {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    } else {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                    }
                                }

                                // For every RUNNING file, stuck or not, this service's alarm is
                                // cancelled. PendingIntent matching ignores extras such as
                                // INTENT_ID but compares the request code, so only an alarm
                                // created with the same code is removed.
                                Intent alarmIntent = PollService.newIntent(this);
                                alarmIntent.putExtra("INTENT_ID", mJobIdIntent);
                                // The request code is the start time narrowed to int plus one. For
                                // example, 4294967297 ms keeps its low 32 bits, giving 1, so the
                                // code is 2.
                                PendingIntent pendingIntent = PendingIntent.getService(this, (int)files.get(i).getConversionStartedAt() + 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                // AlarmManager.cancel removes any alarm whose PendingIntent
                                // matches; when none matches it does nothing.
                                alarmManager.cancel(pendingIntent); //Delete Service Alarm

                            } else if (files.get(i).getConversionStatus().equals("FULL") ||
                                    files.get(i).getConversionStatus().equals("TRIAL")) {

                                //Answers
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Server output", "Success"));

                                // Three-way split. On Marshmallow and later with the runtime
                                // permission granted, the file is renamed and handed off. On
                                // Marshmallow and later without it, the file fails with reason
                                // "Storage permission". Below Marshmallow, the permission comes
                                // with installation, so the last branch hands off without a check.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                                    // The output name keeps everything before the last dot and
                                    // appends the extension SoapHelper picks for this item, so
                                    // "report.xps" becomes "report" plus that extension. The
                                    // stored name must contain a dot: otherwise lastIndexOf
                                    // returns -1 and substring(0, -1) throws.
                                    String filenameWithOutExtension = files.get(i).getFilename().substring(0, files.get(i).getFilename().lastIndexOf('.'));
                                    String fileNameWithNewExtension = filenameWithOutExtension + SoapHelper.getOutputExtenstion(files.get(i));
                                    // Returns the name to save under, or null; a null result fails
                                    // the file as storage not available.
                                    String newFileName = Utils.checkForNameCollision(fileNameWithNewExtension, files.get(i), this);
                                    if (newFileName != null) {
                                        files.get(i).setFilename(newFileName);
                                        files.get(i).setUrl(files.get(i).getUrl());
                                        // Status 3 is written only on this successful hand-off.
                                        files.get(i).setFileStatus(3);

                                        //Answers: log elapsed conversion time
                                        endTime = System.currentTimeMillis();
                                        // The start time comes from the main-list entry found by
                                        // job id, not from the processing item. When no entry is
                                        // found, the time event is skipped and the download start
                                        // time is left unset.
                                        FileItem fileFromJson = Utils.findFileItemByJobIdInArray(files.get(i).getJobID(), storage.loadFileItems());
                                        if (fileFromJson != null) {
                                            startTime = fileFromJson.getConversionStartedAt();
                                            // Logged in whole seconds: a start 125,400 ms before
                                            // endTime gives 125.
                                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                    .putCustomAttribute("Conversion time", (endTime - startTime) / 1000));
                                            files.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                        }

                                        // The main entry is updated first, then the item leaves
                                        // processing and joins downloading. Only after that are
                                        // the UI refresh broadcast and DownloadFileService
                                        // started, so the item is already in the downloading list
                                        // when they run.
                                        storage.updateFileItem(files.get(i));
                                        storage.deleteFileItemProcessing(files.get(i));
                                        storage.insertFileItemDownloading(files.get(i));
                                        Crashlytics.log("PollService converted file:" + files.get(i).getFilename());
                                        sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                        startService(DownloadFileService.newIntent(this));
                                    } else {
                                        // Toast needs a thread with a Looper, which the
                                        // onHandleIntent worker thread lacks, so the message is
                                        // posted to the main looper.
                                        Handler mainHandler = new Handler(this.getMainLooper());
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(PollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        };
                                        mainHandler.post(myRunnable);

                                        // Tapping opens MainActivity; FLAG_UPDATE_CURRENT reuses
                                        // any existing request-code-0 PendingIntent for that
                                        // activity and replaces its extras.
                                        PendingIntent pi = PendingIntent.getActivity(this, 0,
                                                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                        Notification notification = new NotificationCompat.Builder(this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.storage_not_available))
                                                .setContentText(files.get(i).getFilename()
                                                        + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pi)
                                                .setAutoCancel(true)
                                                .build();

                                        // Same failure write-back as the stuck case, logged with
                                        // reason "Storage not available".
                                        showBackgroundNotification(i, notification);
                                        files.get(i).setFileStatus(5);
                                        storage.deleteFileItemProcessing(files.get(i));
                                        storage.updateFileItem(files.get(i));
                                        storage.storeFileInProcess(false);

                                        //Answers
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));
                                    }
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    // Same toast and failure sequence as the name-collision case,
                                    // but the title reports a conversion failure and the analytics
                                    // reason is "Storage permission".
                                    Handler mainHandler = new Handler(this.getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(PollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    mainHandler.post(myRunnable);

                                    PendingIntent pi = PendingIntent.getActivity(this, 0,
                                            new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(files.get(i).getFilename()
                                                    + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pi)
                                            .setAutoCancel(true)
                                            .build();

                                    showBackgroundNotification(i, notification);
                                    files.get(i).setFileStatus(5);
                                    storage.deleteFileItemProcessing(files.get(i));
                                    storage.updateFileItem(files.get(i));
                                    storage.storeFileInProcess(false);

                                    //Answers
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage permission"));
                                } else {
                                    // Below Marshmallow: the same rename, status 3 and hand-off as
                                    // the granted branch above; the two copies must be kept in
                                    // step when either changes.
                                    String filenameWithOutExtension = files.get(i).getFilename().substring(0, files.get(i).getFilename().lastIndexOf('.'));
                                    String fileNameWithNewExtension = filenameWithOutExtension + SoapHelper.getOutputExtenstion(files.get(i));
                                    String newFileName = Utils.checkForNameCollision(fileNameWithNewExtension, files.get(i), this);
                                    if (newFileName != null) {
                                        files.get(i).setFilename(newFileName);
                                        files.get(i).setUrl(files.get(i).getUrl());
                                        files.get(i).setFileStatus(3);

                                        //Answers: log elapsed conversion time
                                        endTime = System.currentTimeMillis();
                                        FileItem fileFromJson = Utils.findFileItemByJobIdInArray(files.get(i).getJobID(), storage.loadFileItems());
                                        if (fileFromJson != null) {
                                            startTime = fileFromJson.getConversionStartedAt();
                                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                    .putCustomAttribute("Conversion time", (endTime - startTime) / 1000));
                                            files.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                        }

                                        storage.updateFileItem(files.get(i));
                                        storage.deleteFileItemProcessing(files.get(i));
                                        storage.insertFileItemDownloading(files.get(i));
                                        Crashlytics.log("PollService converted file:" + files.get(i).getFilename());
                                        sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                        startService(DownloadFileService.newIntent(this));
                                    } else {
                                        // Name-collision fallback for older devices, identical to
                                        // the one in the granted branch.
                                        Handler mainHandler = new Handler(this.getMainLooper());
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(PollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        };
                                        mainHandler.post(myRunnable);

                                        PendingIntent pi = PendingIntent.getActivity(this, 0,
                                                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                        Notification notification = new NotificationCompat.Builder(this)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setContentTitle(getString(R.string.storage_not_available))
                                                .setContentText(files.get(i).getFilename()
                                                        + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pi)
                                                .setAutoCancel(true)
                                                .build();

                                        showBackgroundNotification(i, notification);
                                        files.get(i).setFileStatus(5);
                                        storage.deleteFileItemProcessing(files.get(i));
                                        storage.updateFileItem(files.get(i));
                                        storage.storeFileInProcess(false);

                                        //Answers
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));
                                    }
                                }

                            } else if (files.get(i).getConversionStatus().equals("FAILED")) {
                                // The server reported FAILED: the file is failed the same way,
                                // then both a conversion failure and a failed server output event
                                // are logged.
                                PendingIntent pi = PendingIntent.getActivity(this, 0,
                                        new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                                Notification notification = new NotificationCompat.Builder(this)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(files.get(i).getFilename()
                                                + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pi)
                                        .setAutoCancel(true)
                                        .build();

                                showBackgroundNotification(i, notification);
                                files.get(i).setFileStatus(5);
                                storage.deleteFileItemProcessing(files.get(i));
                                storage.updateFileItem(files.get(i));
                                storage.storeFileInProcess(false);

                                //Answers
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion"));
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Server output", "Fail"));
                            }
                        }
                    }
                }
            }
        } else {//No internet connection
            //Show notification only if the intent's job is still being processed
            if (files.size() > 0){
                // True only when the job named by this intent's INTENT_ID is still among the
                // processing files; a null job id leaves it false, so no notice is shown.
                boolean foregroundUser = false;
                for (int i = 0; i < files.size(); i++) {
                    if (mJobIdIntent != null && mJobIdIntent.equals(files.get(i).getJobID())){
                        foregroundUser = true;
                    }
                }
                if (foregroundUser) {
                    //Notify network connection needed
                    if (!storage.loadNetworkNotificationShown()) {
                        // The stored flag is set right after sending, so later runs without a
                        // network skip the notice while the flag stays true.
                        Intent intentNotification = new Intent(this, MainActivity.class);
                        // Marks the launch intent so a tap on this notice reaches MainActivity
                        // with NETWORK_NOTIFICATION set to true.
                        intentNotification.putExtra("NETWORK_NOTIFICATION", true);
                        PendingIntent pi = PendingIntent.getActivity(this, 0,
                                intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification notification = new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.connection_required))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.connection_required))
                                .setContentText(getString(R.string.network_connection_dialog_text))
                                .setContentIntent(pi)
                                .setAutoCancel(true)
                                .build();
                        showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE, notification);
                        storage.storeNetowrkNotificationShown(true);
                    }
                }
            }
        }
    }

    /**
     * Sends an ordered broadcast, limited to PERM_PRIVATE holders, carrying the notification, its
     * request code and intent_status "failed". Receivers start with RESULT_OK and can change the
     * result, one after another in receiver order.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        // The result receiver, scheduler, initial data and extras are all null, so this method
        // never reads the final result.
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same ordered broadcast for the connection notice, under its own action and without the
     * intent_status extra.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }
}
