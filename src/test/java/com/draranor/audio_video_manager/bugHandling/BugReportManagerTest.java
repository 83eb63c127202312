/*
 * Checks that the singleton bug report manager gathers a failed job's id, type, command and error,
 * passes it to the shared ReportManager, and that an upload writes it into the app's database JSON
 * file. After the upload, the report must drop out of the pending list. The second test files a
 * report while a batch upload is still finishing and checks that this report stays pending for the
 * next upload. The upload writes on its own thread, so results are polled from the file. The main
 * looper is idled so completion callbacks can run.
 */
package com.draranor.audio_video_manager.bugHandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

import app.bugreport.core.ReportManager;
import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BugReportManagerTest {

    /**
     * Runs both before and after each test, so neither singleton carries reports from one test
     * into the next, even when a test fails part-way.
     */
    @Before
    @After
    public void tearDown() {
        BugReportManager.getInstance().clearFields();
        ReportManager.Companion.getSharedInstance().clearReports();
    }

    /**
     * The upload runs on a thread of its own: wait for its write to land.
     */
    private static JsonElement awaitDatabase(File file) throws Exception {
        // Tries up to 200 times with a 50 ms sleep, about 10 seconds in all, and returns the first
        // parse that gives a JSON object. A half-written file can throw or parse to a non-object,
        // and both cases just retry.
        for (int attempt = 0; attempt < 200; attempt++) {
            if (file.exists()) {
                try (Reader reader = new FileReader(file)) {
                    JsonElement root = JsonParser.parseReader(reader);
                    if (root != null && root.isJsonObject()) return root;
                } catch (Exception partlyWritten) {
                    // read again
                }
            }
            Thread.sleep(50);
        }
        // Returns null instead of throwing, so the caller's assertNotNull can report the timeout
        // with its own message.
        return null;
    }

    @Test
    public void failedJobReportIsUploadedAndCanBeReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as a failed job records it
        BugReportManager manager = BugReportManager.getInstance();
        manager.setProcessId("job-7");
        manager.setProcessType("VIDEO_CUTTER");
        manager.appendCommand("-i in.mp4 -ss 1 out.mp4");
        manager.appendErrorMessage("Invalid data found when processing input");
        // Submitting moves the current fields into the shared ReportManager, which the lookup by
        // "job-7" then confirms.
        manager.submitBugReport();
        assertNotNull(ReportManager.Companion.getSharedInstance().findReportByProcessId("job-7"));

        // as the progress screen's "send report" does
        manager.uploadBugReport(context, "job-7");
        File database = new File(context.getFilesDir(), "firebase-database.json");
        JsonElement root = awaitDatabase(database);
        assertNotNull("nothing written to the database stand-in", root);
        // The file exists at this point, but callbacks the upload posted to the main thread run
        // only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // The report sits one level below v4 under a generated key, so a size of 1 shows exactly
        // one report was written.
        JsonObject versionNode = root.getAsJsonObject().getAsJsonObject("production").getAsJsonObject("bug_report")
                .getAsJsonObject("VideoConverter").getAsJsonObject(AppUtils.INSTANCE.getCurrentDate()).getAsJsonObject("v4");
        assertEquals(1, versionNode.size());
        JsonObject report = versionNode.entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("job-7", report.get("processId").getAsString());
        assertEquals("VIDEO_CUTTER", report.get("processType").getAsString());
        // Each appended command or error gets a blank line after it, so one append yields the text
        // followed by "\n\n".
        assertEquals("-i in.mp4 -ss 1 out.mp4\n\n", report.get("command").getAsString());
        assertEquals("Invalid data found when processing input\n\n", report.get("errorMessage").getAsString());
        // an uploaded report leaves the pending list once the write's completion reaches the main thread
        for (int attempt = 0; attempt < 200
                && ReportManager.Companion.getSharedInstance().findReportByProcessId("job-7") != null; attempt++) {
            // Uses the same 10-second budget as awaitDatabase and idles the looper on each pass so
            // the completion can run. The loop stops as soon as the lookup returns null.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ReportManager.Companion.getSharedInstance().findReportByProcessId("job-7"));
    }

    @Test
    public void aReportFiledWhileTheBatchReportIsSentStaysForTheNextUpload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BugReportManager manager = BugReportManager.getInstance();
        fileFailedJob(manager, "job-1");
        File database = new File(context.getFilesDir(), "firebase-database.json");
        // Deleting the file first makes awaitDatabase wait for this upload's write, not a file
        // left by the previous test.
        database.delete();
        // as the batch list's bug report button does
        manager.saveCurrentBugReport(context);
        assertNotNull("nothing written to the database stand-in", awaitDatabase(database));
        // job-2 is filed after the write has landed but before its completion runs on the main
        // looper.
        fileFailedJob(manager, "job-2");
        // Running the completion now must remove only the reports that were sent: job-1 goes and
        // job-2 stays.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ReportManager.Companion.getSharedInstance().findReportByProcessId("job-1"));
        assertNotNull(ReportManager.Companion.getSharedInstance().findReportByProcessId("job-2"));
    }

    /** As a failed job records its report: a command and an error message, then submit. */
    private static void fileFailedJob(BugReportManager manager, String processId) {
        manager.setProcessId(processId);
        manager.appendCommand("-i in.mp3 out.mp3");
        manager.appendErrorMessage("Conversion failed!");
        manager.submitBugReport();
    }
}
