/*
 * Drives the audio merge screen end to end under Robolectric with real clips made by FfmpegClips.
 * Each test writes tone files into a folder, hands them over through PickedFiles.pick, starts the
 * screen with the AUDIO_MERGER extra, then works the screen's list, format spinner and name
 * dialog. A merge either starts the processing service at once or is queued in
 * BatchProcessManager. The tests start that service themselves through BatchQueueTest, poll the
 * shared BatchProcess until it reports SUCCESSFUL, and probe the output with ffmpeg. The manager
 * singleton outlives each test, so tearDown resets it and closes the screen afterwards.
 */
package com.draranor.audio_video_manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.brarazo.mediapicker.domain.model.FilterOption;
import com.draranor.audio_video_manager.batch_processing.BatchQueueTest;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.batch_processing.service.BatchProcessingService;
import com.draranor.audio_video_manager.processorFactory.FfmpegClips;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.dialogutils.AppConstants;
import app.media.adapters.ItemMoveCallback;
import app.media.adapters.RearrangeableListAdapter;

/**
 * The audio merge screen, started as the media picker starts it: the picked rows are saved
 * through MediaInfoLoader and the screen gets the "requested_for" extra.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMergeActivityTest {

    private Application app;
    /**
     * Folder from PickedFiles.folder for this class; every tone is written here and picked from
     * here.
     */
    private File clips;
    /**
     * Set by start() so tearDown can take the screen through pause, stop and destroy; it stays
     * null in a test that never starts the screen.
     */
    private ActivityController<AudioMergeActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        clips = PickedFiles.folder("T9Merge");
    }

    @After
    public void tearDown() {
        // The manager is a singleton, so without this reset a later test's getProcess(0) or
        // getProcessCount would see entries left by this one.
        BatchProcessManager.getInstance().reset();
        if (screen != null) screen.pause().stop().destroy();
    }

    /** Lets the main looper (and its clock) run at about real speed until done holds. */
    static void waitFor(String what, long timeoutMs, BooleanSupplier done) throws Exception {
        // Each round moves the looper clock and wall time forward by 50 ms, so posted delays and
        // work on real background threads both get to progress. The deadline is wall-clock, so a
        // 30000 ms timeout allows at most about 300 rounds, and fewer when a round's work takes
        // longer.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static AlertDialog latestDialog() {
        // Robolectric records the most recently created dialog. The assertion fails when that
        // dialog is not an AlertDialog or is no longer showing, so callers always get a live
        // dialog or a failed test.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private File tone(String name, int seconds, String volume) {
        // Makes a 440 Hz sine of the given length as 16-bit PCM WAV through ffmpeg's lavfi source;
        // volume scales its loudness, which the merge test later uses to tell the clips apart in
        // the output.
        return FfmpegClips.make(new File(clips, name), "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-af", "volume=" + volume, "-c:a", "pcm_s16le");
    }

    private AudioMergeActivity start() {
        // Only the requested_for extra is set; the picked files reach the screen through what
        // PickedFiles.pick saved beforehand, so pick must run before start.
        Intent intent = new Intent(app, AudioMergeActivity.class)
                .putExtra("requested_for", ProcessorsFactory.ProcessorType.AUDIO_MERGER);
        screen = Robolectric.buildActivity(AudioMergeActivity.class, intent).setup();
        return screen.get();
    }

    private static List<String> listed(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's item order rather than the rows on screen, so the result reflects
        // the data order after drags.
        for (FilterOption f : ((RearrangeableListAdapter) list.getAdapter()).getItems()) names.add(f.getName());
        return names;
    }

    /** Lays the list out at full height, so that every row has its view. */
    static void layOut(RecyclerView list) {
        // Pending main-thread work runs first so adapter changes are applied. A 4000 by 4000 exact
        // measure then gives the list room to bind every row, since
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        BatchQueueTest.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 4000);
    }

    @Test
    public void threeClipsMergeIntoOneFileInTheDraggedOrderAndChosenFormat() throws Exception {
        // Volumes 1.0, 0.03 and 0.25 on clips of 1, 2 and 3 seconds let both the total length and
        // the order of the segments be checked in the output.
        tone("m_a.wav", 1, "1.0");
        tone("m_b.wav", 2, "0.03");
        tone("m_c.wav", 3, "0.25");
        PickedFiles.pick(true, clips, "m_a.wav", "m_b.wav", "m_c.wav");
        AudioMergeActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Rows appear only after each file is probed off the main thread, hence the wait for all
        // three.
        waitFor("the probed list", 30000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        layOut(list);

        // Drag the last row to the top, one row per step as ItemTouchHelper hands the moves on.
        ItemMoveCallback drag = new ItemMoveCallback((RearrangeableListAdapter) list.getAdapter());
        // Each onMove swaps two adjacent rows. With at=2, c moves above b, giving a,c,b; with
        // at=1, c moves above a, giving c,a,b. Laying out again between steps refreshes the view
        // holders that the next step looks up.
        for (int at = 2; at > 0; at--) {
            drag.onMove(list, list.findViewHolderForAdapterPosition(at), list.findViewHolderForAdapterPosition(at - 1));
            layOut(list);
        }
        assertEquals(List.of("m_c.wav", "m_a.wav", "m_b.wav"), listed(list));

        AppCompatSpinner format = activity.findViewById(R.id.format_selector);
        // Index 3 is expected to hold ogg among the spinner entries; the wait confirms the
        // selection has landed before the merge is started.
        format.setSelection(3);
        waitFor("the format", 5000, () -> "ogg".equals(format.getSelectedItem()));
        activity.findViewById(R.id.merge_btn).performClick();
        BatchQueueTest.idle();
        AlertDialog name = latestDialog();
        ((TextView) name.findViewById(R.id.editText)).setText("t9_joined");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the job at once. The shadow records this as a started service
        // intent but does not run the service.
        waitFor("the merge to start the processing service", 10000, () -> shadowOf(app).peekNextStartedService() != null);

        // Robolectric does not run started services on its own, so the helper builds and starts
        // the recorded one.
        ServiceController<BatchProcessingService> service = BatchQueueTest.startStartedService(app);
        BatchProcess process = BatchProcessManager.getInstance().getProcess(0);
        waitFor("the merge", 60000, () -> process.getStatusCode() == BatchProcess.StatusCode.SUCCESSFUL);
        File out = new File(process.getProcessingInfo().getOutputFilePath());
        // The name typed in the dialog plus the chosen format's extension, under the merged-audio
        // folder in the music directory.
        assertEquals(new File(AppConstants.musicDir + AppConstants.mergedAudioDir, "t9_joined.ogg").getAbsolutePath(),
                out.getAbsolutePath());
        assertEquals("vorbis", FfmpegClips.probe(out, "a:0", "stream=codec_name"));
        // Segments in the order c (3 s), a (1 s), b (2 s) add up to 6 s. With a from 3 to 4 s and
        // b from 4 to 6 s, the sample starts 0.5, 3.2 and 4.3 land in c, a and b in turn.
        assertEquals(6.0, FfmpegClips.duration(out), 0.15);
        // c (medium), then a (loud), then b (quiet)
        double c = FfmpegClips.meanVolume(out, 0.5, 2), a = FfmpegClips.meanVolume(out, 3.2, 0.6),
                b = FfmpegClips.meanVolume(out, 4.3, 1.4);
        // A margin of 5 on each side stops a wrong order from passing through small level
        // differences.
        assertTrue(a + " > " + c + " > " + b, a > c + 5 && c > b + 5);
        service.destroy();
    }

    @Test
    public void anInputWithNoStreamsIsDroppedWithTheNotice() throws Exception {
        tone("n_a.wav", 1, "1.0");
        tone("n_b.wav", 1, "1.0");
        // 32 KiB of random bytes from a fixed seed, named .mp3, give an input with no streams that
        // is the same on every run.
        byte[] junk = new byte[32 * 1024];
        new Random(9).nextBytes(junk);
        Files.write(new File(clips, "n_broken.mp3").toPath(), junk);
        PickedFiles.pick(true, clips, "n_a.wav", "n_broken.mp3", "n_b.wav");
        AudioMergeActivity activity = start();
        // Polled through ShadowDialog directly, since latestDialog would fail the test on the
        // first check instead of waiting.
        waitFor("the notice", 30000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        AlertDialog notice = latestDialog();
        // The resource string is formatted with one indented bullet line per dropped file; here
        // the only line names the broken file.
        assertEquals(String.format(activity.getString(R.string.following_files_are_corrupted), "\n\t\t•\t\tn_broken.mp3"),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BatchQueueTest.idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Once the notice is dismissed, the list keeps the two good files in their picked order.
        assertEquals(List.of("n_a.wav", "n_b.wav"), listed(list));
    }

    @Test
    public void addedToTheQueueTheMergeIsOneBatchEntryThatTheBatchListRuns() throws Exception {
        tone("q_a.wav", 1, "1.0");
        tone("q_b.wav", 2, "1.0");
        PickedFiles.pick(true, clips, "q_a.wav", "q_b.wav");
        AudioMergeActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor("the probed list", 30000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        activity.findViewById(R.id.merge_btn).performClick();
        BatchQueueTest.idle();
        AlertDialog name = latestDialog();
        ((TextView) name.findViewById(R.id.editText)).setText("t9_queued");
        // The neutral button queues the merge instead of starting it, so exactly one entry is
        // added and no service intent is recorded.
        name.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        BatchQueueTest.idle();
        assertEquals(1, BatchProcessManager.getInstance().getProcessCount());
        BatchProcess process = BatchProcessManager.getInstance().getProcess(0);
        assertEquals(ProcessorsFactory.ProcessorType.AUDIO_MERGER, process.getProcessorType());
        assertEquals(2, process.getSelectedMediaFiles().size());
        assertEquals(null, shadowOf(app).peekNextStartedService());

        // "Start now" on the queue notice opens the batch list, which starts the queue
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The shadow only records the batch list's intent; building the activity from it is what
        // leads the queue to start the service.
        Intent batchList = shadowOf(app).getNextStartedActivity();
        assertEquals(BatchListActivity.class.getName(), batchList.getComponent().getClassName());
        ActivityController<BatchListActivity> batch = Robolectric.buildActivity(BatchListActivity.class, batchList).setup();
        waitFor("the batch service to be started", 10000, () -> shadowOf(app).peekNextStartedService() != null);
        ServiceController<BatchProcessingService> service = BatchQueueTest.startStartedService(app);
        waitFor("the queued merge", 60000, () -> process.getStatusCode() == BatchProcess.StatusCode.SUCCESSFUL);
        File out = new File(process.getProcessingInfo().getOutputFilePath());
        assertEquals("t9_queued.mp3", out.getName());
        assertEquals("mp3", FfmpegClips.probe(out, "a:0", "stream=codec_name"));
        // 1 s plus 2 s gives the 3 s length. No format was chosen here, so the name and codec both
        // show mp3.
        assertEquals(3.0, FfmpegClips.duration(out), 0.15);
        // Closed here because tearDown only handles the merge screen.
        batch.pause().stop().destroy();
        service.destroy();
    }
}
