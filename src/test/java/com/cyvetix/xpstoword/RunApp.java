package com.cyvetix.xpstoword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import conversionservice.ConversionServer;

/**
 * The start: Robolectric stands in for the phone. Serves the folder given with -Dfolder through
 * the service stand-in, fills the lists from its files.json, polls for the first job (offline
 * with -Doffline=true), runs the download when PollService started it, and prints what the user
 * would see. Run by the README's command; surefire's default test names don't match it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        File folder = new File(System.getProperty("folder", "."));
        // files.json is read once and used twice, to fill the lists and to pick the job to poll; a
        // missing file throws before the server starts.
        String filesJson = new String(Files.readAllBytes(new File(folder, "files.json").toPath()), StandardCharsets.UTF_8);
        ConversionServer server = AppHarness.startService(folder);
        try {
            AppHarness.fillLists(filesJson);
            AppHarness.phoneReady();
            // Boolean.getBoolean is true only when the offline property is the text true, in any
            // case; going offline before poll means the poll runs without the network.
            if (Boolean.getBoolean("offline")) {
                AppHarness.goOffline();
            }
            // Only the first listed file's job id is polled, so files.json must list at least one
            // file or get(0) throws.
            AppHarness.poll(PersistantStorage.filesFromJson(filesJson).get(0).getJobID());
            boolean downloaded = AppHarness.runDownloadIfStarted();

            // A new PersistantStorage reads back what the app saved, so the printed lists show the
            // stored state rather than objects held in memory.
            PersistantStorage storage = new PersistantStorage(AppHarness.app());
            System.out.println("== Download service run: " + downloaded);
            print("Main list", storage.loadFileItems());
            print("Processing list", storage.loadFileItemsProcessing());
            print("Downloading list", storage.loadFileItemsDownloading());
            System.out.println("== Notices posted");
            NotificationManager nm = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> notifications = shadowOf(nm).getAllNotifications();
            for (int i = 0; i < notifications.size(); i++) {
                System.out.println("  " + notifications.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notifications.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            // The latest toast's text is read only when at least one toast was shown.
            System.out.println("== Toasts shown: " + ShadowToast.shownToastCount()
                    + (ShadowToast.shownToastCount() > 0 ? ", latest: " + ShadowToast.getTextOfLatestToast() : ""));
            System.out.println("== Output folder " + Utils.getOutputFolder());
            File[] saved = Utils.getOutputFolder().listFiles();
            // listFiles gives null when the output folder is missing or not a directory, and the
            // null check then skips the loop.
            for (int i = 0; saved != null && i < saved.length; i++) {
                System.out.println("  " + saved[i].getName() + " (" + saved[i].length() + " bytes)");
            }
        } finally {
            server.stop();
        }
    }

    private static void print(String title, ArrayList<FileItem> files) {
        System.out.println("== " + title + ": " + files.size());
        for (int i = 0; i < files.size(); i++) {
            FileItem file = files.get(i);
            System.out.println("  " + file.getJobID() + " " + file.getFilename() + " server status "
                    + file.getConversionStatus() + ", file status " + file.getFileStatus());
        }
    }
}
