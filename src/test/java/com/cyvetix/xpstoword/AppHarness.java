/*
 * Static helpers that drive the app under Robolectric in the order a phone would. They start the
 * ConversionServer, seed the lists, make storage and permission ready, deliver PollService's
 * intent and then, if PollService started it, run DownloadFileService. Each service runs
 * synchronously on the test thread, so the stored lists can be checked right after a call.
 */
package com.cyvetix.xpstoword;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

import conversionservice.ConversionServer;

/**
 * Joins the app's parts under Robolectric as Android would on a phone: the service stand-in at the
 * app's own address, the lists as the app stores them, storage and permissions, and the intents
 * that start PollService and DownloadFileService. Shared by the tests and RunApp.
 */
class AppHarness {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // Starts the stand-in on the port of the app's conversion_service_url.
    static ConversionServer startService(File folder) throws IOException {
        // Uri.getPort gives -1 when the URL has no explicit port, so the resource must carry a
        // port for the server and SoapHelper to meet.
        int port = Uri.parse(app().getString(R.string.conversion_service_url)).getPort();
        return ConversionServer.start(folder, port);
    }

    // The main and processing lists both get the given FileItems, as after an upload.
    static void fillLists(String filesJson) {
        // commit writes synchronously. This also sets the file-in-process flag, which the failure
        // and download paths are expected to clear.
        app().getSharedPreferences(PersistantStorage.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PersistantStorage.KEY_FILES, filesJson)
                .putString(PersistantStorage.KEY_FILES_PROCESSING, filesJson)
                .putBoolean(PersistantStorage.KEY_FILE_IN_PROCESS, true)
                .commit();
    }

    // External storage mounted and the storage permission granted by the user.
    static void phoneReady() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void goOffline() {
        // With no active network, Utils.isNetworkAvailableAndConnected returns false.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // Delivers PollService's intent for the given job, as its alarm does.
    static void poll(String jobId) {
        Intent intent = PollService.newIntent(app());
        intent.putExtra("INTENT_ID", jobId);
        // create, handleIntent and destroy run the IntentService's work once, on the calling
        // thread.
        Robolectric.buildIntentService(PollService.class, intent).create().handleIntent().destroy();
    }

    // Runs DownloadFileService when PollService started it; returns whether it did.
    static boolean runDownloadIfStarted() {
        // Takes the next started-service intent off the recorded queue, so each start can be run
        // only once.
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(DownloadFileService.class.getName())) {
            return false;
        }
        Robolectric.buildIntentService(DownloadFileService.class, intent).create().handleIntent().destroy();
        return true;
    }
}
