/*
 * Runs the video cutter screen with a real 4 s clip and measures the cut outputs. open makes the
 * clip, hands it over with AudioCutterActivityTest's pick and start, and waits until the probe
 * fills the format spinner. Each test then sets a range, either by dragging slider thumbs with
 * touch events or by switching to the trimmer and typing times. startNow then fills the options
 * sheet, starts the service and waits on the last queued job. tearDown resets the queue singleton
 * and the static isSingleProcess flag, so each test starts from the same state.
 */
package com.draranor.audio_video_manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draranor.audio_video_manager.batch_processing.BatchQueueTest;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.processorFactory.FfmpegClips;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.waynell.videorangeslider.RangeSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialogutils.AppConstants;

/**
 * The video cutter, started as the picker starts it with a generated 4 s clip: the range slider
 * keeps a range, the trimmer switch removes a range picked with the time pickers (two pieces
 * merged); the outputs are probed for their length.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCutterActivityTest {

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private Application app;
    private File clip;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before any screen is built, so the screen can read the
        // clip and write its output.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        BatchProcessManager.getInstance().reset();
        // isSingleProcess is static, so it goes back to false before the next test runs.
        AppConstants.isSingleProcess = false;
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (Exception ignored) {
            }
        }
    }

    private VideoCutterActivity open(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "CutterClips");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // The clip has video and audio of 4 s each, and -shortest keeps both streams the same
        // length.
        clip = FfmpegClips.make(new File(dir, name),
                "-f", "lavfi", "-i", "testsrc=duration=4:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=4",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
        AudioCutterActivityTest.pick(app, false, clip);
        VideoCutterActivity activity = AudioCutterActivityTest.start(controllers, VideoCutterActivity.class,
                ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
        // the probe result fills the format list
        BatchQueueTest.await(() -> ((Spinner) activity.findViewById(R.id.format_selector)).getAdapter() != null, 60000);
        return activity;
    }

    /** Drags a thumb of the range slider from one tick to another, as a finger does. */
    private static void drag(RangeSlider slider, int ticks, int from, int to, boolean left) {
        float density = slider.getResources().getDisplayMetrics().density;
        // The thumb is taken as 12 dp wide, with the track starting after the left padding plus
        // one thumb.
        float thumb = 12 * density;
        float trackLeft = slider.getPaddingLeft() + thumb;
        float track = slider.getWidth() - slider.getPaddingRight() - thumb - trackLeft;
        // The left thumb is grabbed half a thumb left of its tick and the right one half a thumb
        // right, so the touch lands on the intended thumb.
        float offset = left ? -thumb / 2 : thumb / 2;
        // Example at density 1 with 4000 ticks: dragging the right thumb from 4000 to 3000 moves x
        // from trackLeft + track + 6 to trackLeft + 0.75 * track + 6.
        float x0 = trackLeft + track * from / ticks + offset;
        float x1 = trackLeft + track * to / ticks + offset;
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // Down, a midway move, a final move and up, 50 ms apart, make one drag gesture.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y, 0));
        BatchQueueTest.idle();
    }

    /** A time label ("00:00:01:250") in milliseconds. */
    private static long millis(VideoCutterActivity activity, int label) {
        String[] parts = ((TextView) activity.findViewById(label)).getText().toString().split(":");
        // Example: "00:00:01:250" gives ((0 * 60 + 0) * 60 + 1) * 1000 + 250 = 1250.
        return ((Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 + Long.parseLong(parts[2])) * 1000
                + Long.parseLong(parts[3]);
    }

    private static View controller(VideoCutterActivity activity) {
        BatchQueueTest.await(() -> activity.getSupportFragmentManager().findFragmentByTag("controllerDialog") != null, 5000);
        // Idling after the fragment is found lets its view be created before requireView is
        // called.
        BatchQueueTest.idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("controllerDialog");
        return f.requireView();
    }

    /** Start now in the options sheet with the given name; the job (and its merge) runs in the service. */
    private File startNow(VideoCutterActivity activity, String name) {
        View sheet = controller(activity);
        ((EditText) sheet.findViewById(R.id.et_file_name)).setText(name);
        sheet.findViewById(R.id.btn_start_now).performClick();
        BatchQueueTest.await(() -> shadowOf(app).peekNextStartedService() != null, 10000);
        BatchQueueTest.startStartedService(app);
        // the last job is the one whose output is the result (for a removed range: the merge)
        List<BatchProcess> jobs = BatchProcessManager.getInstance().getAllProcesses();
        // The wait also ends on FAILED, so a failed job stops the wait early and fails the assert
        // below with its details.
        BatchQueueTest.await(() -> jobs.get(jobs.size() - 1).getStatusCode() == BatchProcess.StatusCode.SUCCESSFUL
                || jobs.get(jobs.size() - 1).getStatusCode() == BatchProcess.StatusCode.FAILED, 90000);
        BatchProcess last = jobs.get(jobs.size() - 1);
        assertEquals(last.getStatusDetails(), BatchProcess.StatusCode.SUCCESSFUL, last.getStatusCode());
        // The output path is built the same way the app builds it for the cutter, with an mp4
        // extension.
        return new File(AppConstants.outputPrefix + AppConstants.videoCutterDir + name + ".mp4");
    }

    @Test
    public void keepsTheRangeOfTheSlider_anEmptyNameIsRefused() {
        VideoCutterActivity activity = open("keep.mp4");
        RangeSlider slider = activity.findViewById(R.id.range_slider);
        // The end label starts at the clip's full length, and the slider is driven with one tick
        // per millisecond of it.
        long total = millis(activity, R.id.end_time);
        drag(slider, (int) total, 0, 1000, true);
        drag(slider, (int) total, (int) total, 3000, false);
        long start = millis(activity, R.id.start_time);
        long end = millis(activity, R.id.end_time);
        // The dragged range must land within 50 ms of 1 s to 3 s.
        assertTrue(start + ".." + end, Math.abs(start - 1000) < 50 && Math.abs(end - 3000) < 50);

        activity.findViewById(R.id.save_btn).performClick();
        View sheet = controller(activity);
        EditText name = sheet.findViewById(R.id.et_file_name);
        name.setText("");
        sheet.findViewById(R.id.btn_start_now).performClick();
        // The sheet must stay open with an error and start no job, since the name is empty.
        PickedFiles.pause();
        assertEquals(activity.getString(R.string.file_name_empty), String.valueOf(name.getError()));
        assertTrue("the sheet stays open", sheet.isAttachedToWindow());
        assertNull("no job is started", shadowOf(app).peekNextStartedService());

        // The same open sheet is reused with a valid name.
        File out = startNow(activity, "kept");
        assertEquals((end - start) / 1000.0, FfmpegClips.duration(out), 0.1);
    }

    @Test
    public void removesAMiddleRange_twoPiecesMerged() {
        VideoCutterActivity activity = open("remove.mp4");
        activity.findViewById(R.id.video_trimmer_switch).performClick();
        AudioCutterActivityTest.setTime(activity, R.id.start_time, 1000);
        // The range from 1 s to 2.5 s is removed, leaving 1.5 s less than the clip.
        AudioCutterActivityTest.setTime(activity, R.id.end_time, 2500);

        activity.findViewById(R.id.cut_video_btn).performClick();
        File out = startNow(activity, "removed");
        // Removing a middle range cuts two pieces, and getProcess(1) must be a FILE_MERGER job
        // that joins them.
        assertEquals(ProcessorsFactory.ProcessorType.FILE_MERGER, BatchProcessManager.getInstance().getProcess(1).getProcessorType());
        assertEquals(FfmpegClips.duration(clip) - 1.5,
                FfmpegClips.duration(out), 0.1);
    }

    @Test
    public void removingTheHeadTwiceKeepsTheSameRest() {
        VideoCutterActivity activity = open("head.mp4");
        activity.findViewById(R.id.video_trimmer_switch).performClick();
        // Only the end is set, so the start stays at 0 and the first second is removed.
        AudioCutterActivityTest.setTime(activity, R.id.end_time, 1000);
        activity.findViewById(R.id.cut_video_btn).performClick();
        File first = startNow(activity, "rest_1");
        assertEquals(FfmpegClips.duration(clip) - 1.0, FfmpegClips.duration(first), 0.15);
        // The pause keeps the next tap from being dropped as a double tap.
        PickedFiles.pause();
        // the slider still shows the same range, so a second save removes the same head
        activity.findViewById(R.id.cut_video_btn).performClick();
        File second = startNow(activity, "rest_2");
        assertEquals(FfmpegClips.duration(clip) - 1.0, FfmpegClips.duration(second), 0.15);
    }
}
