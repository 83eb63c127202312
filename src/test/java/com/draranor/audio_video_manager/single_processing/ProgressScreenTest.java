/*
 * Drives one audio conversion through the shared processing controller and checks what
 * ProgressActivity shows in three cases: a success, an unreadable input, and a run cut off when
 * the app's process dies. Each test starts the job with startSingleProcess, builds the
 * ProgressActivity from the intent that call started, then starts BatchProcessingService to run
 * the queue. BatchProcessManager is a singleton shared across tests, so it is reset before and
 * after each test. That reset makes getProcess(0) always the current test's job. Results are read
 * from the job's status in the manager and from the visibility and text of the screen's views.
 */
package com.draranor.audio_video_manager.single_processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarazo.mediapicker.domain.model.AudioItem;
import com.draranor.audio_video_manager.batch_processing.BatchQueueTest;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.batch_processing.service.BatchProcessingService;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.audio_video_manager.activity.PickedFiles;
import com.draranor.audio_video_manager.common.ControllerFactory;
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

import java.io.File;

import app.dialogutils.AppConstants;

/**
 * One job handed to the shared processing controller, as a tool screen's startSingleProcessing
 * does: the service runs it and ProgressActivity shows its progress, then its result.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressScreenTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears any queue left by an earlier test, so index 0 below is this test's job.
        BatchProcessManager.getInstance().reset();
    }

    @After
    public void tearDown() {
        BatchProcessManager.getInstance().reset();
        // Sets the single-process flag back to false, so a flag left by this run does not leak
        // into other tests in the same JVM.
        AppConstants.isSingleProcess = false;
    }

    @Test
    public void aSingleJobShowsProgressThenItsResult() throws Exception {
        File input = BatchQueueTest.tone("single.wav", 120);
        String outputPath = AppConstants.musicDir + AppConstants.audioConverterDir + "single_out.mp3";
        AudioItem item = BatchQueueTest.audioItem(input);
        ProcessingInfo info = BatchQueueTest.converterInfo(item, outputPath, "single_out");

        new ControllerFactory(app).getProcessingController()
                .startSingleProcess(app, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, item, info);

        // Pops the activity that startSingleProcess launched; a null here means no screen was
        // opened.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertNotNull("the progress screen was opened", screen);
        assertEquals(ProgressActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<ProgressActivity> progress = Robolectric.buildActivity(ProgressActivity.class, screen).setup();
        // Starts the service only after the screen is set up, so the screen is already showing
        // when progress updates begin.
        ServiceController<BatchProcessingService> service = BatchQueueTest.startStartedService(app);

        ProgressBar bar = progress.get().findViewById(R.id.progressBar);
        BatchProcess process = BatchProcessManager.getInstance().getProcess(0);
        // Uses a one-element array so the lambda can write to it. It keeps the highest bar value
        // read on any poll, since a single read may land before progress starts or after the
        // result replaces it.
        int[] seen = new int[1];
        BatchQueueTest.await(() -> {
            seen[0] = Math.max(seen[0], bar.getProgress());
            return process.getStatusCode() == BatchProcess.StatusCode.SUCCESSFUL;
        }, 60000);
        assertTrue("progress was shown: " + seen[0], seen[0] > 0);

        File out = new File(process.getProcessingInfo().getOutputFilePath());
        // On failure, the message lists the output folder's files next to the expected path to
        // show where the file went.
        assertTrue(out + " in " + java.util.Arrays.toString(out.getParentFile().list()) + " / " + outputPath, out.isFile());
        assertTrue(BatchQueueTest.ffmpegInfo(out).contains("Audio: mp3"));
        // The result replaces the progress once the service reports the run complete.
        BatchQueueTest.await(() -> progress.get().findViewById(R.id.progressViewer).getVisibility() == View.GONE, 20000);
        String shown = ((TextView) progress.get().findViewById(R.id.dialogMsg)).getText().toString();
        // As the media store names it: the folder relative to the storage root.
        String relative = Environment.getExternalStorageDirectory().toPath().relativize(out.toPath()).toString();
        assertEquals(app.getString(R.string.processing_successful_with_file_path, relative), shown);
        assertEquals(View.VISIBLE, progress.get().findViewById(R.id.shareGrp).getVisibility());
        assertEquals(View.GONE, progress.get().findViewById(R.id.cancelBtnGrp).getVisibility());

        // Close leaves the result for the main menu, once.
        PickedFiles.tap(progress.get().getWindow().getDecorView(), R.string.lbl_close);
        BatchQueueTest.idle();
        assertTrue(progress.get().isFinishing());
        // The first started activity must be the main menu, and the null check on the next line
        // proves it was started only once.
        assertEquals(OptionSelectorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull("one screen opened", shadowOf(app).getNextStartedActivity());
        service.destroy();
    }

    @Test
    public void aBrokenInputEndsFailedWithTheReasonAndNoRetry() throws Exception {
        File dir = new File(AppConstants.externalStorageRoot, "Music");
        dir.mkdirs();
        File input = new File(dir, "broken.mp3");
        // Fills the input with 64 KiB of random bytes from a fixed seed (7), so every run gets the
        // same unreadable file.
        byte[] junk = new byte[64 * 1024];
        new java.util.Random(7).nextBytes(junk);
        java.nio.file.Files.write(input.toPath(), junk);
        AudioItem item = new AudioItem(input.getName(), Uri.fromFile(input).toString(), input.length(),
                input.getParent() + "/", 3000L);
        ProcessingInfo info = BatchQueueTest.converterInfo(item,
                AppConstants.musicDir + AppConstants.audioConverterDir + "broken_out.mp3", "broken_out");

        new ControllerFactory(app).getProcessingController()
                .startSingleProcess(app, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, item, info);
        ActivityController<ProgressActivity> progress =
                Robolectric.buildActivity(ProgressActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ServiceController<BatchProcessingService> service = BatchQueueTest.startStartedService(app);

        BatchProcess process = BatchProcessManager.getInstance().getProcess(0);
        BatchQueueTest.await(() -> progress.get().findViewById(R.id.progressViewer).getVisibility() == View.GONE, 60000);
        assertEquals(BatchProcess.StatusCode.FAILED, process.getStatusCode());
        String shown = ((TextView) progress.get().findViewById(R.id.dialogMsg)).getText().toString();
        // The screen shows the job's status details word for word, and the next assertion checks
        // that they begin with the generic failure text.
        assertEquals(process.getStatusDetails(), shown);
        assertTrue(shown, shown.startsWith(app.getString(R.string.processing_failed)));
        // A failed input is not offered a retry (only an interrupted run is); the close card is.
        assertEquals(View.GONE, progress.get().findViewById(R.id.retryBtnGrp).getVisibility());
        assertEquals(View.VISIBLE, progress.get().findViewById(R.id.cv_close).getVisibility());
        // Index 1 of the counts is checked as the failed count: exactly this one job.
        assertEquals(1, BatchProcessManager.getInstance().getSuccessAndFailCounts()[1]);

        progress.get().findViewById(R.id.cv_close).performClick();
        BatchQueueTest.idle();
        assertTrue(progress.get().isFinishing());
        assertEquals(OptionSelectorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void aRunCutOffBeforeProgressIsOfferedARetryThatRunsItAgain() throws Exception {
        // Uses a short tone so the run finishes quickly and leaves few saves to poll through.
        File input = BatchQueueTest.tone("cut.wav", 2);
        AudioItem item = BatchQueueTest.audioItem(input);
        ProcessingInfo info = BatchQueueTest.converterInfo(item,
                AppConstants.musicDir + AppConstants.audioConverterDir + "cut_out.mp3", "cut_out");
        new ControllerFactory(app).getProcessingController()
                .startSingleProcess(app, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, item, info);
        ActivityController<ProgressActivity> first =
                Robolectric.buildActivity(ProgressActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ServiceController<BatchProcessingService> service = BatchQueueTest.startStartedService(app);

        // What is saved when the job has started and not yet shown progress: the moment the app's
        // process is taken to die. The run is left to finish (its last save done) first.
        File saved = new File(AppConstants.batchProcessorPath);
        String[] atDeath = new String[1];
        BatchQueueTest.await(() -> {
            String json = saved.isFile() ? BatchQueueTest.read(saved) : "";
            // Keeps the first complete save (one ending in "}") that marks the job RUNNING
            // together with a CORRUPTED state. This is what would be on disk if the process died
            // at that moment. Later saves are ignored once one is captured.
            if (atDeath[0] == null && json.trim().endsWith("}") && json.contains("RUNNING") && json.contains("CORRUPTED")) {
                atDeath[0] = json;
            }
            // The loop ends only when the service has stopped itself, so the run's final save is
            // already written before the snapshot is put back.
            return shadowOf(service.get()).isStoppedBySelf();
        }, 60000);
        assertNotNull("the started job was saved", atDeath[0]);
        first.pause().stop().destroy();
        service.destroy();

        // A new process: no queue and no controller in memory, the saved job on disk.
        BatchProcessManager.getInstance().reset();
        // Clears the static controller through reflection, so the screen must rebuild its state
        // from disk, as in a new process.
        java.lang.reflect.Field controller = ControllerFactory.class.getDeclaredField("processingController");
        controller.setAccessible(true);
        controller.set(null, null);
        // Overwrites the run's final save with the captured snapshot.
        java.nio.file.Files.write(saved.toPath(), atDeath[0].getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Drains every intent started so far, so the searches below see only activities started by
        // the retry.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        // The progress screen opened again (as from the notification) offers the retry.
        ActivityController<ProgressActivity> again =
                Robolectric.buildActivity(ProgressActivity.class, new Intent(app, ProgressActivity.class)).setup();
        TextView message = again.get().findViewById(R.id.dialogMsg);
        // Waits until the message is filled in, which happens after setup rather than during it.
        BatchQueueTest.await(() -> message.getText().length() > 0, 10000);
        assertEquals(app.getString(R.string.processing_failed_due_to_interrupt), message.getText().toString());
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.retryBtnGrp).getVisibility());

        again.get().findViewById(R.id.retryBtn).performClick();
        BatchQueueTest.idle();
        assertTrue(again.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        // Skips any other activities the retry started and finds the new ProgressActivity intent.
        while (next != null && !ProgressActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the retry opened the progress screen", next);
        ActivityController<ProgressActivity> retried = Robolectric.buildActivity(ProgressActivity.class, next).setup();
        ServiceController<BatchProcessingService> rerun = BatchQueueTest.startStartedService(app);
        // After the reset and the retry, index 0 is the re-queued job.
        BatchProcess process = BatchProcessManager.getInstance().getProcess(0);
        BatchQueueTest.await(() -> process.getStatusCode() == BatchProcess.StatusCode.SUCCESSFUL
                && retried.get().findViewById(R.id.progressViewer).getVisibility() == View.GONE, 60000);
        File out = new File(process.getProcessingInfo().getOutputFilePath());
        assertTrue(BatchQueueTest.ffmpegInfo(out), BatchQueueTest.ffmpegInfo(out).contains("Audio: mp3"));
        PickedFiles.tap(retried.get().getWindow().getDecorView(), R.string.lbl_close);
        BatchQueueTest.idle();
        rerun.destroy();
    }
}
