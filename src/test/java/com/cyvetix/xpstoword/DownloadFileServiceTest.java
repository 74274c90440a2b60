package com.cyvetix.xpstoword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import conversionservice.ConversionServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileServiceTest {

    @Rule
    public TemporaryFolder mServiceFolder = new TemporaryFolder();
    private ConversionServer mServer;
    private PersistantStorage mStorage;

    @Before
    public void setUp() throws IOException {
        mServer = AppHarness.startService(mServiceFolder.getRoot());
        AppHarness.phoneReady();
        mStorage = new PersistantStorage(AppHarness.app());
        PollServiceTest.serve(mServiceFolder.getRoot(), "job1", "FULL", ".docx");
        AppHarness.fillLists("[" + PollServiceTest.job("job1", "report.xps", 1, 5) + "]");
        AppHarness.poll("job1");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void convertedFileIsDownloaded() throws IOException {
        assertTrue(AppHarness.runDownloadIfStarted());

        File saved = new File(Utils.getOutputFolder(), "report.docx");
        assertArrayEquals(Files.readAllBytes(new File(mServiceFolder.getRoot(), "job1.docx").toPath()),
                Files.readAllBytes(saved.toPath()));
        assertEquals(4, mStorage.loadFileItems().get(0).getFileStatus());
        assertTrue(mStorage.loadFileItemsDownloading().isEmpty());
    }

    @Test
    public void unservedFileFailsTheDownload() {
        assertTrue(new File(mServiceFolder.getRoot(), "job1.docx").delete());

        assertTrue(AppHarness.runDownloadIfStarted());

        assertEquals(5, mStorage.loadFileItems().get(0).getFileStatus());
        assertFalse(new File(Utils.getOutputFolder(), "report.docx").exists());
        assertTrue(mStorage.loadFileItemsDownloading().isEmpty());
    }
}
