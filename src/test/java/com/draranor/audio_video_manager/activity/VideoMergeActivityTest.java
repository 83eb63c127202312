/*
 * Drives the video merge screen end to end under Robolectric, with real clips made by ffmpeg and
 * picked through PickedFiles before the activity is started with the VIDEO_MERGER request extra.
 * Each test edits the input grid through real view clicks: trimming, copying, deleting and
 * choosing a merge type. Between taps the main looper's clock is moved on, because the screen
 * ignores a second tap within a second. merge() then plays the system's part, catching the started
 * ProcessingScreenActivity intent and handing it MergerService's binder, and waits until the
 * screen shows the output path. The file is checked through FfmpegClips for its length, codec,
 * frame size and the colour of each half.
 */
package com.draranor.audio_video_manager.activity;

import static com.draranor.audio_video_manager.activity.AudioMergeActivityTest.latestDialog;
import static com.draranor.audio_video_manager.activity.AudioMergeActivityTest.layOut;
import static com.draranor.audio_video_manager.activity.AudioMergeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.module.videoMergerModule.processingScreen.ProcessingScreenActivity;
import com.draranor.audio_video_manager.module.videoMergerModule.service.MergerService;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The video merge screen, started as the media picker starts it, through its name dialog to the
 * merge screen (ProcessingScreenActivity bound to MergerService) and the merged file.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMergeActivityTest {

    /**
     * Set in setUp to the Robolectric application; it builds the intents and reads started
     * activities through its shadow.
     */
    private Application app;
    /**
     * The per-test folder that every generated clip and frame grab is written into.
     */
    private File clips;
    /**
     * Set by start() so that tearDown can close whichever screen the test opened; it stays null if
     * a test fails before start.
     */
    private ActivityController<VideoMergeActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        clips = PickedFiles.folder("T9Videos");
    }

    @After
    public void tearDown() {
        // The null check covers a test that failed before start() built the screen.
        if (screen != null) screen.pause().stop().destroy();
    }

    /**
     * Makes a two-second 320x240 H.264/AAC clip from a lavfi video source and a sine tone; for
     * example "testsrc=rate=25" becomes "testsrc=rate=25:size=320x240:duration=2". -shortest keeps
     * audio and video equally long, so each input lasts two seconds, which the duration assertions
     * depend on.
     */
    private File clip(String name, String source) {
        return FfmpegClips.make(new File(clips, name), "-f", "lavfi", "-i", source + ":size=320x240:duration=2",
                "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
    }

    /** Picks the clips, starts the screen and waits until its inputs are probed and shown. */
    private VideoMergeActivity start(String... names) throws Exception {
        // The selection is made before the activity is built, so it already exists when setup()
        // creates the screen.
        PickedFiles.pick(false, clips, names);
        Intent intent = new Intent(app, VideoMergeActivity.class)
                .putExtra("requested_for", ProcessorsFactory.ProcessorType.VIDEO_MERGER);
        // setup() takes the activity through create, start, resume and visible in one call.
        screen = Robolectric.buildActivity(VideoMergeActivity.class, intent).setup();
        VideoMergeActivity activity = screen.get();
        // An enabled merge button is taken as the sign that probing has finished; the wait is
        // bounded at 30 seconds.
        waitFor("the probed inputs", 30000, () -> activity.findViewById(R.id.merge_btn).isEnabled());
        // the swipe hint moves the first input and back within two seconds
        pause(2500);
        return activity;
    }

    /** Lets the screen's clock run on (it ignores a second tap within a second). */
    private static void pause(long ms) {
        // idleFor moves Robolectric's scheduler clock forward and runs the tasks that fall due,
        // without any real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static RecyclerView.ViewHolder input(VideoMergeActivity activity, int position) {
        // Scrolling and a layout pass come before the lookup, because
        // findViewHolderForAdapterPosition only finds holders for rows that have been laid out.
        RecyclerView grid = activity.findViewById(R.id.rv_input_files);
        grid.scrollToPosition(position);
        layOut(grid);
        return grid.findViewHolderForAdapterPosition(position);
    }

    /**
     * Names the output in the save-as dialog, then runs the merge screen until it shows the file;
     * with share, taps its Share and checks the output's content Uri is handed on.
     */
    private File merge(VideoMergeActivity activity, String name, boolean share) throws Exception {
        // Waiting 1100 ms clears the one-second guard left by the previous tap, so the merge click
        // is not ignored.
        pause(1100);
        activity.findViewById(R.id.merge_btn).performClick();
        pause(100);
        AlertDialog saveAs = latestDialog();
        ((TextView) saveAs.findViewById(R.id.editText)).setText(name);
        saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent queued, and the following
        // getNextStartedActivity takes it off.
        waitFor("the merge screen to be opened", 20000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProcessingScreenActivity.class.getName(), next.getComponent().getClassName());

        // The system side of bindService: the service created, its binder handed to the screen.
        ServiceController<MergerService> service = Robolectric.buildService(MergerService.class).create();
        // From here on, bindService for MergerService delivers the binder of this service
        // instance, which stands in for the system's binding.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MergerService.class),
                service.get().onBind(new Intent(app, MergerService.class)));
        ActivityController<ProcessingScreenActivity> progress =
                Robolectric.buildActivity(ProcessingScreenActivity.class, next).setup();
        TextView path = progress.get().findViewById(R.id.tv_file_path);
        // A non-empty path view marks the end of the merge; up to 120 seconds are allowed for
        // ffmpeg's real work.
        waitFor("the merged file", 120000, () -> path.getText().length() > 0);
        File out = new File(path.getText().toString());
        if (share) {
            progress.get().findViewById(R.id.shareBtn).performClick();
            pause(100);
            PickedFiles.shared(out);
        }
        // The progress screen is closed before the service is destroyed, following the order in
        // which they were created.
        progress.pause().stop().destroy();
        service.destroy();
        return out;
    }

    @Test
    public void threeClipsOneTrimmedAndCopiedMergeIntoOneFileOfTheKeptLength() throws Exception {
        // Three identical two-second clips, so the expected length depends only on the trim and
        // the copy.
        clip("s_a.mp4", "testsrc=rate=25");
        clip("s_b.mp4", "testsrc=rate=25");
        clip("s_c.mp4", "testsrc=rate=25");
        VideoMergeActivity activity = start("s_a.mp4", "s_b.mp4", "s_c.mp4");

        // the second input starts one second in
        input(activity, 1).itemView.findViewById(R.id.imageView).performClick();
        pause(500);
        activity.findViewById(R.id.start_time).performClick();
        pause(100);
        AlertDialog picker = latestDialog();
        ((TextView) picker.findViewById(R.id.ss_edit_txt)).setText("1");
        picker.findViewById(R.id.pos_btn).performClick();
        // The start field shows hours:minutes:seconds:hundredths, so one second reads
        // "00:00:01:00".
        assertEquals("00:00:01:00", ((TextView) activity.findViewById(R.id.start_time)).getText().toString());
        // a copy of the trimmed input is added at the end, with its cut
        pause(1100);
        input(activity, 1).itemView.findViewById(R.id.btnCopy).performClick();
        // Three picked inputs plus one copy make four.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.rv_input_files)).getAdapter().getItemCount());

        File out = merge(activity, "t9_joined", false);
        assertTrue(out.getPath(), out.getPath().endsWith("/t9_joined.mp4"));
        // Worked length: the first clip 2 s, the trimmed second 2 − 1 = 1 s, the third 2 s, and
        // the trimmed copy 1 s, giving 6 s ± 0.2.
        assertEquals(2 + 1 + 2 + 1, FfmpegClips.duration(out), 0.2);
        assertEquals("h264", FfmpegClips.probe(out, "v:0", "stream=codec_name"));
    }

    @Test
    public void deletingIsRefusedAtTwoInputsAndTwoMergeSideBySide() throws Exception {
        clip("d_a.mp4", "testsrc=rate=25");
        // Solid red and blue inputs let each half of the side-by-side frame be told apart by
        // colour.
        clip("d_red.mp4", "color=c=red");
        clip("d_blue.mp4", "color=c=blue");
        VideoMergeActivity activity = start("d_a.mp4", "d_red.mp4", "d_blue.mp4");
        RecyclerView grid = activity.findViewById(R.id.rv_input_files);

        // The first delete takes three inputs down to two; the second delete, at two inputs, must
        // be refused with the toast.
        input(activity, 0).itemView.findViewById(R.id.btnDelete).performClick();
        pause(500);
        assertEquals(2, grid.getAdapter().getItemCount());
        input(activity, 0).itemView.findViewById(R.id.btnDelete).performClick();
        pause(500);
        assertEquals(activity.getString(R.string.two_file_required_to_merge), ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getAdapter().getItemCount());

        // 1100 ms lets the one-second tap guard lapse after the delete taps.
        pause(1100);
        activity.findViewById(R.id.mergerTypeBtn).performClick();
        pause(500);
        activity.findViewById(R.id.sideBySide).performClick();
        pause(500);
        assertEquals(activity.getString(R.string.side_by_side),
                ((TextView) activity.findViewById(R.id.mergerTypeBtn)).getText().toString());

        File out = merge(activity, "t9_side", true);
        // The probe prints width and height on separate lines; joining them gives "1280,720", not
        // the inputs' 320x240.
        assertEquals("1280,720", FfmpegClips.probe(out, "v:0", "stream=width,height").replace('\n', ','));
        // Side by side, the inputs play together, so the output lasts as long as one two-second
        // input.
        assertEquals(2.0, FfmpegClips.duration(out), 0.2);
        int[] left = meanColour(out, 0), right = meanColour(out, 1);
        // Thresholds are loose (above 100 on the main channel, below 50 on the other) to allow for
        // encoding drift in the one-pixel mean.
        assertTrue("red on the left", left[0] > 100 && left[2] < 50);
        assertTrue("blue on the right", right[2] > 100 && right[0] < 50);
    }

    @Test
    public void copiesBeyondTheFreeMergeLimitAreRefusedWithThePurchasePrompt() throws Exception {
        clip("p_a.mp4", "testsrc=rate=25");
        clip("p_b.mp4", "testsrc=rate=25");
        clip("p_c.mp4", "testsrc=rate=25");
        VideoMergeActivity activity = start("p_a.mp4", "p_b.mp4", "p_c.mp4");
        RecyclerView grid = activity.findViewById(R.id.rv_input_files);

        // Three copy taps on three inputs: 3→4→5, then the third copy must be refused at the free
        // limit of five.
        for (int copies = 0; copies < 3; copies++) {
            input(activity, 0).itemView.findViewById(R.id.btnCopy).performClick();
            pause(1100);
        }
        assertEquals("five files are free", 5, grid.getAdapter().getItemCount());
        // The purchase prompt comes in one of two layouts; whichever is visible is the one
        // checked.
        View prompt = activity.findViewById(R.id.purchase_prompt_container).getVisibility() == View.VISIBLE
                ? activity.findViewById(R.id.purchase_prompt_container) : activity.findViewById(R.id.purchase_prompt_container_v2);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(activity.getString(R.string.pre_purchase_dialog_merge_msg, 5),
                ((TextView) prompt.findViewById(R.id.tv_purchase_prompt_title)).getText().toString());

        // the ad stand-in has no fill: watching grants no extra file
        View watchAd = prompt.findViewById(R.id.btn_watch_ad);
        // The ad button is tapped only when it is shown, so the test holds for both prompt
        // layouts.
        if (watchAd.getVisibility() == View.VISIBLE) watchAd.performClick();
        pause(1100);
        input(activity, 0).itemView.findViewById(R.id.btnCopy).performClick();
        pause(1100);
        // After the ad attempt, a further copy is still refused, so the count stays at five.
        assertEquals(5, grid.getAdapter().getItemCount());
    }

    /** The mean RGB of one half (0 left, 1 right) of the frame at one second. */
    private int[] meanColour(File video, int half) throws Exception {
        // Grabs the frame at one second, crops the chosen half (x offset 0 or iw/2), then scales
        // it to 1x1, so the single pixel roughly averages that half.
        File ppm = FfmpegClips.make(new File(clips, "half" + half + ".ppm"), "-ss", "1", "-i", video.getPath(),
                "-vf", "crop=iw/2:ih:" + half + "*iw/2:0,scale=1:1", "-frames:v", "1");
        byte[] b = Files.readAllBytes(ppm.toPath());
        int n = b.length;
        // For a 1x1 PPM image the last three bytes are the pixel's red, green and blue; & 0xff
        // turns Java's signed bytes into 0–255.
        return new int[]{b[n - 3] & 0xff, b[n - 2] & 0xff, b[n - 1] & 0xff};
    }
}
