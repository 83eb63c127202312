/*
 * Runs the batch queue end to end: jobs are built and added to the shared BatchProcessManager as
 * the audio converter does, and BatchListActivity is opened with auto-start. The
 * BatchProcessingService start it requests is then taken from the shadow application and run as a
 * real service whose conversions produce real files. The manager is a singleton reset before and
 * after each test, so jobs and counters don't carry over. Tests poll with await(), which moves the
 * main looper's clock and also sleeps so that real conversion time passes, then check statuses,
 * counters, list rows, dialogs and output files. Tones are made and inspected through the host's
 * ffmpeg via run().
 */
package com.draranor.audio_video_manager.batch_processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarazo.mediapicker.domain.model.AudioItem;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.batch_processing.service.BatchProcessingService;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.dialogutils.AppConstants;
import app.progress.ProgressDefaults;

/**
 * The batch queue: jobs queued the way the tool screens queue them, started from the batch list
 * the way the Save-as flow opens it, run by the real service through Debian's ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchQueueTest {

    /**
     * Set in setUp to the Robolectric application; the shadow of its started services and
     * activities is inspected through it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The reset comes before any job is queued, so a test sees only its own jobs.
        BatchProcessManager.getInstance().reset();
    }

    @After
    public void tearDown() {
        BatchProcessManager.getInstance().reset();
        // The shared flag is put back to false so that a value set during one test does not reach
        // the next.
        AppConstants.isSingleProcess = false;
    }

    @Test
    public void twoQueuedConversionsRunOneAfterTheOtherAndTheListShowsBoth() throws Exception {
        // Tones of two and three seconds, so the two outputs can later be told apart by duration.
        BatchProcess first = queueAudioConversion(tone("first.wav", 2), "first_out");
        BatchProcess second = queueAudioConversion(tone("second.wav", 3), "second_out");

        ActivityController<BatchListActivity> list = openBatchList();
        // Taken from the shadow application, not started directly, so the service runs with the
        // intent the list itself sent.
        ServiceController<BatchProcessingService> service = startStartedService();
        // Not exempt from battery optimisation: the list asks, naming the app.
        TextView battery = ShadowDialog.getLatestDialog().findViewById(R.id.textView61);
        assertEquals(app.getString(R.string.doze_mode_msg1, app.getString(R.string.app_name)), battery.getText().toString());

        // The second waits in the queue while the first runs.
        await(() -> first.getStatusCode() != BatchProcess.StatusCode.IN_QUEUE, 30000);
        // As soon as the first job leaves the queue the second must still be IN_QUEUE, which shows
        // the jobs run one at a time.
        assertEquals(BatchProcess.StatusCode.IN_QUEUE, second.getStatusCode());
        // A two-minute limit covers both real conversions.
        await(() -> BatchProcessManager.getInstance().isComplete(), 120000);

        for (BatchProcess process : Arrays.asList(first, second)) {
            assertEquals(process.getStatusDetails(), BatchProcess.StatusCode.SUCCESSFUL, process.getStatusCode());
            File out = new File(process.getProcessingInfo().getOutputFilePath());
            assertTrue(out + " exists", out.isFile() && out.length() > 0);
            // ffmpeg's description is both the failure message and the text searched for the mp3
            // stream.
            assertTrue(ffmpegInfo(out), ffmpegInfo(out).contains("Audio: mp3"));
        }
        // Only the second job's input lasted three seconds, so this duration ties the output to
        // the right job.
        assertTrue(ffmpegInfo(new File(second.getProcessingInfo().getOutputFilePath())).contains("Duration: 00:00:03"));
        // Index 0 of getSuccessAndFailCounts holds the success count and index 1 the fail count.
        assertEquals(2, BatchProcessManager.getInstance().getSuccessAndFailCounts()[0]);

        // rowStatuses forces a layout pass, so both rows exist before their status texts are read.
        List<String> rows = rowStatuses(list.get());
        String shown = app.getString(R.string.status_msg, app.getString(R.string.successful));
        assertEquals(Arrays.asList(shown, shown), rows);
        service.destroy();
    }

    @Test
    public void cancellingTheRunningJobMarksItCancelledAndTheNextStillRuns() throws Exception {
        // About three seconds of work for ffmpeg, so that it is still running when the cancel comes.
        BatchProcess first = queueAudioConversion(tone("long.wav", 2700), "long_out");
        BatchProcess second = queueAudioConversion(tone("short.wav", 2), "short_out");

        ActivityController<BatchListActivity> list = openBatchList();
        ServiceController<BatchProcessingService> service = startStartedService();
        // Running, and the list's progress bar has moved (the output is written in full only at the end).
        ProgressBar bar = list.get().findViewById(R.id.status_progress);
        // Waiting for some progress as well as RUNNING makes sure ffmpeg is actually working when
        // the cancel arrives.
        await(() -> first.getStatusCode() == BatchProcess.StatusCode.RUNNING && bar.getProgress() > 0, 30000);

        // The row's cancel button of the running job.
        rowStatuses(list.get());
        // The rowStatuses call above is made for its layout pass, which creates the child views;
        // child 0 is then the running job's row.
        RecyclerView rv = list.get().findViewById(R.id.batch_list_view);
        rv.getChildAt(0).findViewById(R.id.process_cancelBtn).performClick();

        // Waits until the second job reaches either final state, so a failure there is reported by
        // the assertion below, not as a timeout.
        await(() -> second.getStatusCode() == BatchProcess.StatusCode.SUCCESSFUL
                || second.getStatusCode() == BatchProcess.StatusCode.FAILED, 60000);
        // A cancelled job ends as FAILED, and its details carry the canceled_by_user text.
        assertEquals(BatchProcess.StatusCode.FAILED, first.getStatusCode());
        assertTrue(first.getStatusDetails(), first.getStatusDetails().contains(app.getString(R.string.canceled_by_user)));
        assertEquals(second.getStatusDetails(), BatchProcess.StatusCode.SUCCESSFUL, second.getStatusCode());
        assertTrue(new File(second.getProcessingInfo().getOutputFilePath()).isFile());
        await(() -> BatchProcessManager.getInstance().isComplete(), 30000);
        // One cancel is counted, and it also counts as a failure: one success, one fail.
        assertEquals(1, BatchProcessManager.getInstance().getCancelCounter());
        assertEquals(Arrays.asList(1, 1), Arrays.asList(BatchProcessManager.getInstance().getSuccessAndFailCounts()[0],
                BatchProcessManager.getInstance().getSuccessAndFailCounts()[1]));
        service.destroy();
    }

    @Test
    public void cancellingAJobThatIsStillBeingPreparedKeepsItFromRunning() throws Exception {
        BatchProcess first = queueAudioConversion(tone("prep.wav", 2), "prep_out");
        BatchProcess second = queueAudioConversion(tone("after.wav", 2), "after_out");

        ActivityController<BatchListActivity> list = openBatchList();
        // Lays out the rows now so the cancel button can be found right after the service starts.
        rowStatuses(list.get());
        // The service takes the first job and prepares its output; the row still shows it queued.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<BatchProcessingService> service = Robolectric.buildService(BatchProcessingService.class, started).create();
        service.get().onStartCommand(started, 0, 1);
        assertEquals(BatchProcess.StatusCode.IN_QUEUE, first.getStatusCode());
        RecyclerView rv = list.get().findViewById(R.id.batch_list_view);
        rv.getChildAt(0).findViewById(R.id.process_cancelBtn).performClick();
        // A cancel during preparation marks the job FAILED at once, before any looper work runs.
        assertEquals(BatchProcess.StatusCode.FAILED, first.getStatusCode());

        await(() -> BatchProcessManager.getInstance().isComplete(), 60000);
        assertEquals(first.getStatusDetails(), BatchProcess.StatusCode.FAILED, first.getStatusCode());
        assertEquals(app.getString(R.string.failed_canceled_by_user), first.getStatusDetails());
        // The cancelled job must leave no output file behind.
        assertTrue(!new File(first.getProcessingInfo().getOutputFilePath()).exists());
        assertEquals(second.getStatusDetails(), BatchProcess.StatusCode.SUCCESSFUL, second.getStatusCode());
        service.destroy();
    }

    @Test
    public void theRemoveAdButtonOfTheSelectedRowOpensThePurchaseScreen() throws Exception {
        queueAudioConversion(tone("ad.wav", 2), "ad_out");
        ActivityController<BatchListActivity> list = openBatchList();
        rowStatuses(list.get());
        RecyclerView rv = list.get().findViewById(R.id.batch_list_view);
        View remove = rv.getChildAt(0).findViewById(R.id.btn_remove_ad);
        remove.performClick();
        idle();
        // The purchase screen opens as a fragment tagged "PURCHASE_MODULE"; idle() above lets the
        // fragment transaction complete.
        assertTrue(list.get().getSupportFragmentManager().findFragmentByTag("PURCHASE_MODULE") != null);
    }

    @Test
    public void aFailedFileEndsTheBatchWithItsResultAndTheBugReport() throws Exception {
        BatchProcess good = queueAudioConversion(tone("good.wav", 3), "good_out");
        // 64 KiB of zero bytes under an .mp3 name; its duration of 2000 ms is set by hand below,
        // since ffmpeg cannot read this file.
        File junk = new File(AppConstants.externalStorageRoot, "Music/broken.mp3");
        java.nio.file.Files.write(junk.toPath(), new byte[64 * 1024]);
        queueAudioConversion(new AudioItem(junk.getName(), Uri.fromFile(junk).toString(), junk.length(),
                junk.getParent() + "/", 2000), "broken_out");

        ActivityController<BatchListActivity> list = openBatchList();
        ServiceController<BatchProcessingService> service = startStartedService();
        // While it runs: the progress bar and the cancel button.
        await(() -> good.getStatusCode() == BatchProcess.StatusCode.RUNNING, 30000);
        assertTrue(list.get().findViewById(R.id.status_progress).isShown());
        assertTrue(list.get().findViewById(R.id.cancelBtn).isShown());

        // At the end: the result line and OK; the failed file's panel, and after its Close the bug report
        // button, which sends the report; OK closes the list.
        await(() -> BatchProcessManager.getInstance().isComplete() && list.get().findViewById(R.id.okBtn).isShown(), 60000);
        // batch_result is formatted with one success and one fail in Locale.US, matching the
        // list's own text.
        assertEquals(String.format(Locale.US, app.getString(R.string.batch_result), 1, 1),
                ((TextView) list.get().findViewById(R.id.report_txt_view)).getText().toString());
        assertTrue(list.get().findViewById(R.id.issue_report_panel).isShown());
        list.get().findViewById(R.id.cv_close_issue_report).performClick();
        assertTrue(list.get().findViewById(R.id.bugReportBtn).isShown());
        list.get().findViewById(R.id.bugReportBtn).performClick();
        // The bug report is observed through this local Firebase database file, and the wait lasts
        // until it mentions the broken file.
        File database = new File(app.getFilesDir(), "firebase-database.json");
        await(() -> read(database).contains("broken.mp3"), 10000);
        list.get().findViewById(R.id.okBtn).performClick();
        idle();
        // OK must close the list, so the activity is finishing.
        assertTrue(list.get().isFinishing());
        service.destroy();
    }

    @Test
    public void aTapOnStartRunsTheQueueOnAListOpenedFromTheNotification() throws Exception {
        queueAudioConversion(tone("tap.wav", 1), "tap_out");
        // as the progress notification opens the list: no extras
        ActivityController<BatchListActivity> list =
                Robolectric.buildActivity(BatchListActivity.class, new Intent(app, BatchListActivity.class)).setup();
        idle();
        // Drains every service start recorded so far, so the peek below sees only the one caused
        // by tapping Start.
        while (shadowOf(app).getNextStartedService() != null) { }
        list.get().findViewById(R.id.start_process_btn).performClick();
        idle();
        // peek leaves the start recorded; it only needs to show that a start happened.
        assertNotNull("the queue's service is started", shadowOf(app).peekNextStartedService());
        list.pause().stop().destroy();
    }

    @Test
    public void aRestartedServiceTakesUpTheSavedQueue() throws Exception {
        BatchProcess first = queueAudioConversion(tone("one.wav", 2), "one_out");
        queueAudioConversion(tone("two.wav", 3), "two_out");
        // The saved-queue file is deleted first, so any length above zero means it was written
        // during this run.
        File saved = new File(AppConstants.batchProcessorPath);
        saved.delete();

        openBatchList();
        ServiceController<BatchProcessingService> service = startStartedService();
        // What the app has saved while its first job runs: the moment its process is taken to die.
        // The first service is left to finish (its last save done) before that state is put back.
        String[] atDeath = new String[1];
        // A one-element array holds the snapshot, since the lambda may only capture effectively
        // final variables.
        await(() -> {
            if (atDeath[0] == null && first.getStatusCode() == BatchProcess.StatusCode.RUNNING && saved.length() > 0) {
                String json = read(saved);
                // Saved after its first progress: the job is known to read its file.
                if (json.trim().endsWith("}") && json.contains("RUNNING") && json.contains("IN_QUEUE")
                        && !json.contains("CORRUPTED")) {
                    atDeath[0] = json;
                }
            }
            // The await ends only once the first service has stopped itself, so its final save
            // cannot overwrite the restored snapshot.
            return shadowOf(service.get()).isStoppedBySelf();
        }, 60000);
        assertTrue("the queue was saved while its first job ran", atDeath[0] != null);
        service.destroy();

        // A new process: nothing in memory, the saved queue on disk; the system restarts the
        // sticky service with no intent.
        BatchProcessManager.getInstance().reset();
        // Writes back the snapshot from the first job's run, standing for the disk state of a
        // process that died then.
        java.nio.file.Files.write(saved.toPath(), atDeath[0].getBytes(StandardCharsets.UTF_8));
        ServiceController<BatchProcessingService> restarted =
                Robolectric.buildService(BatchProcessingService.class).create().startCommand(Service.START_FLAG_RETRY, 1);
        await(() -> BatchProcessManager.getInstance().isComplete(), 60000);

        List<BatchProcess> restored = BatchProcessManager.getInstance().getAllProcesses();
        // Both jobs must be read back from the saved file, not just the one that was running.
        assertEquals(2, restored.size());
        for (BatchProcess process : restored) {
            assertEquals(process.getStatusDetails(), BatchProcess.StatusCode.SUCCESSFUL, process.getStatusCode());
            // Each restored job is expected to show two processing attempts and a VALID file type.
            assertEquals(2, process.getTriedProcessing());
            assertEquals(BatchProcess.FileType.VALID, process.getFileType());
            assertTrue(new File(process.getProcessingInfo().getOutputFilePath()).isFile());
        }
        // Index 1 must be the three-second job, so the restored queue keeps its order.
        assertTrue(ffmpegInfo(new File(restored.get(1).getProcessingInfo().getOutputFilePath())).contains("Duration: 00:00:03"));
        restarted.destroy();
    }

    // ---- helpers ----

    /** As AudioConverterActivity.onPendingResult: mp3 output under the music folder, then addBatchProcess. */
    private BatchProcess queueAudioConversion(File input, String name) throws Exception {
        // Probes the file with ffmpeg to build the picker row, then queues it.
        return queueAudioConversion(audioItem(input), name);
    }

    private BatchProcess queueAudioConversion(AudioItem item, String name) throws Exception {
        // The output lands in the music directory under the batch output name, with mp3 as its
        // extension.
        String outputPath = AppConstants.musicDir
                + app.getString(R.string.batch_output_file_name, AppConstants.audioConverterDir, name, "mp3");
        BatchProcess process = new BatchProcess.Builder()
                .addMediaFile(item)
                .setProcessingInfo(converterInfo(item, outputPath, name))
                .setProcessorType(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER)
                .build(app);
        // Adding to the shared manager is all it takes to queue the job; no service is started
        // here.
        BatchProcessManager.getInstance().addProcess(process);
        return process;
    }

    /** The picker's row for a file on the device's storage. */
    public static AudioItem audioItem(File input) {
        // ffmpeg's duration in seconds becomes milliseconds; for example 2.00 gives 2000.
        long duration = (long) (durationSeconds(input) * 1000);
        // The folder path ends in "/" because converterInfo joins it directly with the file name.
        return new AudioItem(input.getName(), Uri.fromFile(input).toString(), input.length(),
                input.getParent() + "/", duration);
    }

    /** As AudioConverterActivity.createProcessingInfo, with mp3 at 128 kb/s (CBR). */
    public static ProcessingInfo converterInfo(AudioItem item, String outputPath, String name) {
        // The input path is made by joining the item's folder path and file name; the bitrate is
        // "128" with CBR encoding.
        ProcessingInfo info = new ProcessingInfo(Uri.parse(item.getUriString()),
                item.getFolderPath() + item.getFileName(), outputPath, name, "128", null, EncodingType.CBR,
                ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, item.getDuration(), null, 2, null);
        info.setVolumePercentage("100");
        info.setMetadata(null);
        info.setInputFileSize(item.getSize());
        return info;
    }

    /** As BaseProcessingActivity.openBatchList(true): the list auto-starts the queue. */
    private ActivityController<BatchListActivity> openBatchList() {
        Intent intent = new Intent(app, BatchListActivity.class);
        // EXTRA_AUTO_START makes the list start the queue by itself, which is what puts the
        // service start in the shadow application's records.
        intent.putExtra(ProgressDefaults.EXTRA_AUTO_START, true);
        intent.putExtra("startFromNotification", false);
        return Robolectric.buildActivity(BatchListActivity.class, intent).setup();
    }

    /** The service the screen asked for, created and started as the system would. */
    private ServiceController<BatchProcessingService> startStartedService() {
        return startStartedService(app);
    }

    public static ServiceController<BatchProcessingService> startStartedService(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        // Skips recorded starts for other services, or ones without a component, until the batch
        // service's start is found.
        while (started != null && (started.getComponent() == null
                || !BatchProcessingService.class.getName().equals(started.getComponent().getClassName()))) {
            started = shadowOf(app).getNextStartedService();
        }
        // With no matching start, the test fails here with a clear message instead of a later null
        // error.
        if (started == null) {
            fail("the batch service was not started");
        }
        // The service is started with flags 0 and start id 1, as a first start.
        return Robolectric.buildService(BatchProcessingService.class, started).create().startCommand(0, 1);
    }

    public static String read(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as empty text, so conditions on its contents
            // simply stay false.
            return "";
        }
    }

    private List<String> rowStatuses(BatchListActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.batch_list_view);
        // Measures the list at 1080x20000 and lays it out, so all rows become child views instead
        // of only those a screen would show.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        List<String> statuses = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView status = rv.getChildAt(i).findViewById(R.id.status_details);
            // Rows without a status view are skipped, so the list holds one entry for each row
            // that shows a status.
            if (status != null) {
                statuses.add(status.getText().toString());
            }
        }
        return statuses;
    }

    public static File tone(String name, int seconds) {
        // Tones go under the Music folder of the app's external storage root, which is created if
        // it is missing.
        File dir = new File(AppConstants.externalStorageRoot, "Music");
        dir.mkdirs();
        File out = new File(dir, name);
        // A 440 Hz sine sampled at 8000 Hz for the given seconds; ffmpeg picks the format from the
        // file's extension.
        Result r = run("ffmpeg", "-nostdin", "-y", "-hide_banner", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=8000:duration=" + seconds, out.getAbsolutePath());
        // A nonzero exit fails the test with ffmpeg's own output as the message.
        assertEquals(r.text, 0, r.exit);
        return out;
    }

    private static double durationSeconds(File f) {
        String text = ffmpegInfo(f);
        int i = text.indexOf("Duration: ");
        // Expects the text to contain "Duration: ", which is 10 characters long; the next 11
        // characters are "HH:MM:SS.cc". For example "00:00:03.00" gives 0*3600 + 0*60 + 3.00 = 3.0
        // seconds.
        String[] hms = text.substring(i + 10, i + 21).split(":");
        return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Double.parseDouble(hms[2]);
    }

    /** ffmpeg's own description of a file ("-i" with no output). */
    public static String ffmpegInfo(File f) {
        // ffmpeg with an input and no output exits with an error, but still prints the input's
        // description, which is all that is kept here.
        return run("ffmpeg", "-hide_banner", "-nostdin", "-i", f.getAbsolutePath()).text;
    }

    /** Runs what the main looper has due. */
    public static void idle() {
        // 100 ms of looper time is enough to run what is already due and what those tasks post for
        // shortly after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper (and its clock) until done holds. */
    public static void await(BooleanSupplier done, long timeoutMs) {
        // The deadline uses the wall clock, but each pass also moves the looper 100 ms and sleeps
        // 20 ms. Over a 30 s timeout the looper clock can therefore run far ahead of real time,
        // roughly five times as fast.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here on timeout.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than swallowed.
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the step that met the condition has posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The exit code and the combined output of one process run.
     */
    public static final class Result {
        public final int exit;
        public final String text;

        Result(int exit, String text) {
            this.exit = exit;
            this.text = text;
        }
    }

    public static Result run(String... cmd) {
        try {
            // Merging stderr into stdout captures ffmpeg's messages, which it writes to stderr.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // All output is read before waitFor, so the child cannot block on a full pipe while
            // the test waits for it.
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new Result(p.waitFor(), text);
        } catch (Exception e) {
            // Failures to start or read the process become test failures.
            throw new AssertionError(e);
        }
    }
}
