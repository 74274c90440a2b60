/*
 * Exercises PollService end to end against a ConversionServer that answers from a temporary
 * folder. Each test writes the server's answers with serve, seeds the lists with fillLists, runs
 * one or more polls, and then checks the stored lists, notices, broadcasts, toasts and alarms.
 * Together the tests fix the rules PollService keeps: finished jobs are renamed and queued for
 * download, and failures are marked 5 with one notice. A mismatched status count changes nothing,
 * and a running job fails only past its user's time limit. The last two tests also run
 * DownloadFileService on the queued item.
 */
package com.cyvetix.xpstoword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import conversionservice.ConversionServer;

@RunWith(RobolectricTestRunner.class)
public class PollServiceTest {

    @Rule
    public TemporaryFolder mServiceFolder = new TemporaryFolder();
    private ConversionServer mServer;
    private PersistantStorage mStorage;

    @Before
    public void setUp() throws IOException {
        // The server must be up before any poll. phoneReady makes saving possible by default, and
        // single tests undo it where needed.
        mServer = AppHarness.startService(mServiceFolder.getRoot());
        AppHarness.phoneReady();
        mStorage = new PersistantStorage(AppHarness.app());
    }

    @After
    public void tearDown() {
        // Stopping the server frees its fixed port for the next test.
        mServer.stop();
    }

    /**
     * Builds the stored JSON of one FileItem without url or conversionStatus. conversionStartedAt
     * is minutesAgo before now; for example, 5 gives now minus 300000 ms.
     */
    private static String job(String jobId, String filename, int fileStatus, long minutesAgo) {
        return "{\"jobId\":\"" + jobId + "\",\"filename\":\"" + filename + "\",\"fileStatus\":" + fileStatus
                + ",\"conversionStartedAt\":" + (System.currentTimeMillis() - minutesAgo * 60000) + "}";
    }

    // The stand-in's answer for a job: its status word and, with an extension, a converted file.
    private void serve(String jobId, String status, String extension) throws IOException {
        // Writes <jobId>.status holding the status word into the server's folder. For example,
        // serve("job1", "FULL", ".docx") also writes job1.docx containing "converted job1", which
        // the download test compares byte for byte.
        Files.write(new File(mServiceFolder.getRoot(), jobId + ".status").toPath(), status.getBytes());
        if (extension != null) {
            Files.write(new File(mServiceFolder.getRoot(), jobId + extension).toPath(), ("converted " + jobId).getBytes());
        }
    }

    /**
     * Reads the main list afresh each time, so it sees what the services stored rather than an
     * earlier copy.
     */
    private FileItem mainItem(String jobId) {
        return Utils.findFileItemByJobIdInArray(jobId, mStorage.loadFileItems());
    }

    private List<Notification> notices() {
        NotificationManager nm = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * Read straight from preferences with default false, so an unset flag counts as not in
     * process.
     */
    private boolean fileInProcess() {
        return AppHarness.app().getSharedPreferences(PersistantStorage.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PersistantStorage.KEY_FILE_IN_PROCESS, false);
    }

    /**
     * The shared failure outcome: status 5 in the main list, an empty processing list, a cleared
     * flag, and exactly one notice whose title matches and whose text names the given file.
     */
    private void assertFailedWithNotice(String jobId, String filename, String title) {
        assertEquals(5, mainItem(jobId).getFileStatus());
        assertTrue(mStorage.loadFileItemsProcessing().isEmpty());
        assertFalse(fileInProcess());
        assertEquals(1, notices().size());
        assertEquals(title, notices().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notices().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(filename));
    }

    @Test
    public void finishedConversionsAreQueuedForDownload() throws IOException {
        // FULL and TRIAL are both treated as finished conversions.
        serve("job1", "FULL", ".docx");
        serve("job2", "TRIAL", ".docx");
        AppHarness.fillLists("[" + job("job1", "report.xps", 1, 5) + "," + job("job2", "notes.xps", 1, 5) + "]");

        // This one poll for job1 also settles job2, because the status check covers the whole
        // processing list.
        AppHarness.poll("job1");

        // The base name is kept and the extension of the converted file's URL is added, so
        // report.xps becomes report.docx.
        assertEquals("report.docx", mainItem("job1").getFilename());
        assertEquals("notes.docx", mainItem("job2").getFilename());
        // 3 means the job is queued for download.
        assertEquals(3, mainItem("job1").getFileStatus());
        assertEquals(3, mainItem("job2").getFileStatus());
        assertTrue(mStorage.loadFileItemsProcessing().isEmpty());
        ArrayList<FileItem> downloading = mStorage.loadFileItemsDownloading();
        assertEquals(2, downloading.size());
        // The URL from the status answer is stored on the queued item for DownloadFileService to
        // fetch.
        assertTrue(Utils.findFileItemByJobIdInArray("job1", downloading).getUrl().endsWith("/files/job1.docx"));
        // The first broadcast is the UI refresh and the started service is the downloader. A
        // successful conversion posts no notice.
        assertEquals(PollService.ACTION_REFRESH_UI, shadowOf(AppHarness.app()).getBroadcastIntents().get(0).getAction());
        assertEquals(DownloadFileService.class.getName(),
                shadowOf(AppHarness.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(notices().isEmpty());
    }

    @Test
    public void takenNameGetsANumber() throws IOException {
        // Creating report.docx first forces the name check past the base name.
        Utils.getOutputFolder().mkdirs();
        assertTrue(new File(Utils.getOutputFolder(), "report.docx").createNewFile());
        serve("job1", "FULL", ".docx");
        AppHarness.fillLists("[" + job("job1", "report.xps", 1, 5) + "]");

        AppHarness.poll("job1");

        assertEquals("report(1).docx", mainItem("job1").getFilename());
    }

    @Test
    public void storageNotMountedFailsTheJob() throws IOException {
        // Replaces phoneReady's mounted state for this test only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        serve("job1", "FULL", ".docx");
        AppHarness.fillLists("[" + job("job1", "report.xps", 1, 5) + "]");

        AppHarness.poll("job1");

        // The notice text names report.xps, the name the job was uploaded with.
        assertFailedWithNotice("job1", "report.xps", AppHarness.app().getString(R.string.storage_not_available));
        // Nothing is queued, so no download is attempted.
        assertTrue(mStorage.loadFileItemsDownloading().isEmpty());
    }

    @Test
    public void storagePermissionDeniedFailsTheJob() throws IOException {
        // Takes back the grant that phoneReady made.
        shadowOf(AppHarness.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serve("job1", "TRIAL", ".docx");
        AppHarness.fillLists("[" + job("job1", "report.xps", 1, 5) + "]");

        AppHarness.poll("job1");

        Context app = AppHarness.app();
        // A denied permission fails the job with the general conversion-failed title and also
        // shows the permission_denied toast.
        assertFailedWithNotice("job1", "report.xps", app.getString(R.string.app_name) + " " + app.getString(R.string.conversion_failed));
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledAndMissingJobsAreDroppedWithoutNotice() throws IOException {
        serve("job1", "FULL", ".docx");
        serve("job2", "FULL", ".docx");
        AppHarness.fillLists("[" + job("job1", "report.xps", 1, 5) + "," + job("job2", "notes.xps", 1, 5) + "]");
        // The processing list holds both jobs, but the main list is overwritten to hold only job1
        // with status 7, and job2 is absent from it.
        String mainList = "[" + job("job1", "report.xps", 7, 5) + "]";
        AppHarness.app().getSharedPreferences(PersistantStorage.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PersistantStorage.KEY_FILES, mainList).commit();

        AppHarness.poll("job1");

        // Both jobs leave processing without being queued, and job1 stays exactly as it was in the
        // main list.
        assertTrue(mStorage.loadFileItemsProcessing().isEmpty());
        assertTrue(mStorage.loadFileItemsDownloading().isEmpty());
        assertEquals(1, mStorage.loadFileItems().size());
        assertEquals(7, mainItem("job1").getFileStatus());
        assertEquals("report.xps", mainItem("job1").getFilename());
        assertTrue(notices().isEmpty());
    }

    @Test
    public void statusCountMismatchChangesNothing() throws IOException {
        // job2 is unknown to the service, so only one of two files gets a status.
        serve("job1", "FULL", ".docx");
        AppHarness.fillLists("[" + job("job1", "report.xps", 1, 5) + "," + job("job2", "notes.xps", 1, 5) + "]");

        AppHarness.poll("job1");
        // Only one of two files got a status, so both stay in processing and job1 keeps its upload
        // name.
        assertEquals(2, mStorage.loadFileItemsProcessing().size());
        assertEquals("report.xps", mainItem("job1").getFilename());

        // The service not running at all.
        mServer.stop();
        // job2 now has an answer on disk, so the unchanged lists below come from the failed
        // request alone and not from a missing answer.
        serve("job2", "FULL", ".docx");
        AppHarness.poll("job1");
        assertEquals(2, mStorage.loadFileItemsProcessing().size());
        assertEquals(1, mainItem("job1").getFileStatus());
        assertTrue(mStorage.loadFileItemsDownloading().isEmpty());
        assertTrue(notices().isEmpty());
    }

    @Test
    public void serverFailureIsNotified() throws IOException {
        // FAILED, with no converted file to serve.
        serve("job1", "FAILED", null);
        AppHarness.fillLists("[" + job("job1", "invoice.xps", 1, 5) + "]");

        AppHarness.poll("job1");

        Context app = AppHarness.app();
        assertFailedWithNotice("job1", "invoice.xps", app.getString(R.string.app_name) + " " + app.getString(R.string.conversion_failed));
    }

    @Test
    public void noticeIsNotPostedWhenAnEarlierReceiverChangesTheResult() throws IOException {
        // Registered at priority 1000, it gets the ordered broadcast early and cancels the result
        // before NotificationReceiver checks it.
        BroadcastReceiver veto = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setResultCode(Activity.RESULT_CANCELED);
            }
        };
        IntentFilter filter = new IntentFilter(PollService.ACTION_SHOW_NOTIFICATION);
        filter.setPriority(1000);
        AppHarness.app().registerReceiver(veto, filter);
        serve("job1", "FAILED", null);
        AppHarness.fillLists("[" + job("job1", "invoice.xps", 1, 5) + "]");

        AppHarness.poll("job1");

        // The job still fails; only the notice is suppressed.
        assertEquals(5, mainItem("job1").getFileStatus());
        assertTrue(notices().isEmpty());
    }

    @Test
    public void runningJobFailsOnlyPastTheStuckLimitOfItsUser() throws IOException {
        serve("job1", "RUNNING", null);
        serve("job2", "RUNNING", null);
        // job1 started 125 minutes ago and job2 180 minutes ago; both are still RUNNING.
        AppHarness.fillLists("[" + job("job1", "report.xps", 1, 125) + "," + job("job2", "notes.xps", 1, 180) + "]");

        // A free user: 125 minutes is not stuck yet, 180 is.
        AppHarness.poll("job1");
        assertEquals(1, mainItem("job1").getFileStatus());
        assertEquals(5, mainItem("job2").getFileStatus());
        // Only job2 leaves the processing list.
        assertEquals(1, mStorage.loadFileItemsProcessing().size());

        // A subscribed user (billing code outside the app writes the flag): 125 minutes is stuck.
        AppHarness.app().getSharedPreferences(PersistantStorage.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PersistantStorage.KEY_SUBSCRIBED, true).commit();
        AppHarness.poll("job1");
        // So the subscribed limit is at most 125 minutes, below the free user's.
        assertEquals(5, mainItem("job1").getFileStatus());
        assertTrue(mStorage.loadFileItemsProcessing().isEmpty());
    }

    @Test
    public void runningJobHasItsPollAlarmCancelled() throws IOException {
        serve("job1", "RUNNING", null);
        String item = job("job1", "report.xps", 1, 10);
        AppHarness.fillLists("[" + item + "]");
        long startedAt = mStorage.loadFileItems().get(0).getConversionStartedAt();
        // The request code is the low 32 bits of the start time plus one. PendingIntents match on
        // request code and intent, so the poll removes this alarm only if it derives the same
        // code.
        PendingIntent alarm = PendingIntent.getService(AppHarness.app(), (int) startedAt + 1,
                PollService.newIntent(AppHarness.app()), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE);
        // Scheduled one hour after the conversion started.
        alarmManager.set(AlarmManager.RTC, startedAt + 3600000, alarm);

        AppHarness.poll("job1");

        // The running job's alarm is cancelled while the job itself stays in processing.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertEquals(1, mStorage.loadFileItemsProcessing().size());
    }

    @Test
    public void offlineNoticeIsPostedOnceForTheIntentsJob() throws IOException {
        AppHarness.goOffline();
        AppHarness.fillLists("[" + job("job1", "report.xps", 1, 5) + "]");
        NotificationManager nm = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // job9 is in no list, so polling for it posts nothing even while offline.
        AppHarness.poll("job9");
        assertTrue(notices().isEmpty());

        AppHarness.poll("job1");
        assertEquals(1, notices().size());
        Notification notice = notices().get(0);
        assertEquals(AppHarness.app().getString(R.string.connection_required),
                notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        nm.cancelAll();
        // The shown flag suppresses a second notice even though the first was cleared.
        AppHarness.poll("job1");
        assertTrue(notices().isEmpty());

        // Tapping the notice opens MainActivity with its dialog; the next offline poll notifies again.
        Robolectric.buildActivity(MainActivity.class, shadowOf(notice.contentIntent).getSavedIntent()).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(AppHarness.app().getString(R.string.connection_required), shadowOf(dialog).getTitle().toString());
        AppHarness.poll("job1");
        assertEquals(1, notices().size());
        // Offline polls never drop the job from processing.
        assertEquals(1, mStorage.loadFileItemsProcessing().size());
    }

    @Test
    public void convertedFileIsDownloaded() throws IOException {
        serve("job1", "FULL", ".docx");
        AppHarness.fillLists("[" + job("job1", "report.xps", 1, 5) + "]");
        AppHarness.poll("job1");

        // The poll must have started DownloadFileService for this to run it.
        assertTrue(AppHarness.runDownloadIfStarted());

        // The saved report.docx equals the served job1.docx byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(mServiceFolder.getRoot(), "job1.docx").toPath()),
                Files.readAllBytes(new File(Utils.getOutputFolder(), "report.docx").toPath()));
        assertEquals(4, mainItem("job1").getFileStatus());
        assertTrue(mStorage.loadFileItemsDownloading().isEmpty());
        assertFalse(fileInProcess());
    }

    @Test
    public void unservedFileFailsTheDownload() throws IOException {
        serve("job1", "FULL", ".docx");
        AppHarness.fillLists("[" + job("job1", "report.xps", 1, 5) + "]");
        AppHarness.poll("job1");
        // Deleting the converted file after the poll leaves the stored URL with nothing to serve,
        // so the download fails.
        assertTrue(new File(mServiceFolder.getRoot(), "job1.docx").delete());

        assertTrue(AppHarness.runDownloadIfStarted());

        assertEquals(5, mainItem("job1").getFileStatus());
        // No partial or empty file is left under the target name.
        assertFalse(new File(Utils.getOutputFolder(), "report.docx").exists());
        assertTrue(mStorage.loadFileItemsDownloading().isEmpty());
    }
}
