/*
 * Runs on the IntentService worker thread and works through the downloading list that PollService
 * filled. For each item it streams the converted file's URL into the public Downloads folder,
 * under the item's stored file name. After each file it takes the item off the downloading list,
 * writes its new status into the main list, clears the file-in-process flag and broadcasts a UI
 * refresh, so the screen updates file by file. All of this state is shared with PollService and
 * the UI through PersistantStorage.
 */
package com.cyvetix.xpstoword;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches every file of the downloading list into the output folder, under the file name that
 * PollService chose, and stores it as downloaded (4) or failed (5).
 */
public class DownloadFileService extends IntentService {

    private static final String TAG = "DownloadFileService";
    /**
     * Used for both the connect and each read, so a stalled server ends the download after 30
     * seconds instead of holding the worker thread.
     */
    private static final int TIMEOUT_MS = 30000;

    public static Intent newIntent(Context context) {
        return new Intent(context, DownloadFileService.class);
    }

    public DownloadFileService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PersistantStorage storage = new PersistantStorage(this);
        // The list is read once at the start, so items inserted while the loop runs are not seen
        // by this run.
        ArrayList<FileItem> files = storage.loadFileItemsDownloading();
        for (int i = 0; i < files.size(); i++) {
            FileItem file = files.get(i);
            if (download(file.getUrl(), new File(Utils.getOutputFolder(), file.getFilename()))) {
                file.setFileStatus(4);
                // Download time is in whole seconds, truncated by long division: a download
                // started 90500 ms ago gives 90.
                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                        .putCustomAttribute("Download time", (System.currentTimeMillis() - file.getDownloadStartedAt()) / 1000));
            } else {
                file.setFileStatus(5);
            }
            // Every item leaves the downloading list whatever the outcome, so a failed download is
            // not retried here. The main-list entry with the same job id is then replaced by this
            // copy, which carries the new status.
            storage.deleteFileItemDownloading(file);
            storage.updateFileItem(file);
            storage.storeFileInProcess(false);
            // Only receivers that hold PollService.PERM_PRIVATE get this refresh.
            sendBroadcast(new Intent(PollService.ACTION_REFRESH_UI), PollService.PERM_PRIVATE);
        }
    }

    // Returns true when the whole file was saved; a partial file is deleted.
    private boolean download(String url, File target) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // On a non-200 answer nothing has been written yet, so there is no file to delete.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Crashlytics.log("Download of " + url + " answered HTTP " + connection.getResponseCode());
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, and each pass writes only the n bytes
                // just read, so a short last chunk is not padded.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed before true is returned, so every byte has been handed
                // to the file before the item is marked 4.
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            Crashlytics.log("Download of " + url + " failed: " + e);
            // Removes whatever was written before the error, so a failed item leaves no partial
            // file under its name.
            target.delete();
            return false;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return on a bad response code.
                connection.disconnect();
            }
        }
    }
}
