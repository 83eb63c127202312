/*
 * Runs the audio cutter end to end on a generated 4-second clip. The clip is handed over as the
 * picker would hand it, the activity is started for AUDIO_CUTTER, and the test waits until the
 * waveform reports about 4000 ms. Ranges are set through the time-picker dialog. Saving goes
 * through the "controllerDialog" fragment, and the export runs as job 0 of BatchProcessManager
 * once the started service is run. Every controller is kept so tearDown can pause, stop and
 * destroy it, after the manager and the single-process flag are reset. pick, start, setTime and
 * saveDialog are static and package-private.
 */
package com.draranor.audio_video_manager.activity;

import static com.draranor.audio_video_manager.activity.PickedFiles.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.draranor.audio_video_manager.batch_processing.BatchQueueTest;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.processorFactory.FfmpegClips;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;
import com.velritro.waves.views.Waves;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialogutils.AppConstants;

/**
 * The audio cutter, started as the picker starts it with a generated 4 s tone: the range is
 * chosen with the start/end time pickers, trim mode exports it, cut mode removes it (undo and
 * save as well).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCutterActivityTest {

    private File clips;
    /**
     * Collects each controller that start() builds, so tearDown can take every activity down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The generated clips go to the folder PickedFiles makes under the name CutterClips.
        clips = PickedFiles.folder("CutterClips");
    }

    @After
    public void tearDown() {
        // Resetting the manager makes the next test's export job 0 again, the index saveAs reads.
        BatchProcessManager.getInstance().reset();
        AppConstants.isSingleProcess = false;
        for (ActivityController<?> c : controllers) {
            try {
                // Each controller is wrapped separately, so one that fails to stop does not keep
                // the others running.
                c.pause().stop().destroy();
            } catch (Exception ignored) {
            }
        }
    }

    /** The picker's hand-off of one clip. */
    static void pick(Application app, boolean audio, File clip) {
        // Hands over the clip's folder and file name separately.
        PickedFiles.pick(audio, clip.getParentFile(), clip.getName());
    }

    static <T extends Activity> T start(List<ActivityController<?>> controllers, Class<T> type,
                                        ProcessorsFactory.ProcessorType requestedFor) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("requested_for", requestedFor);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Taps a time label and enters seconds and milliseconds in the time picker it opens. */
    static void setTime(Activity activity, int label, long ms) {
        activity.findViewById(label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue("the time picker is shown", picker.isShowing());
        ((EditText) picker.findViewById(R.id.hh_edit_txt)).setText("0");
        ((EditText) picker.findViewById(R.id.mm_edit_txt)).setText("0");
        ((EditText) picker.findViewById(R.id.ss_edit_txt)).setText(String.valueOf(ms / 1000));
        ((EditText) picker.findViewById(R.id.msec_edit_txt)).setText(String.valueOf(ms % 1000));
        picker.findViewById(R.id.pos_btn).performClick();
        // A picker that stays open means the entered time was refused.
        assertFalse("the time was taken", picker.isShowing());
        pause();
    }

    static AlertDialog saveDialog(FragmentActivity activity) {
        // Polls for up to 5 s until the save dialog fragment is added.
        BatchQueueTest.await(() -> activity.getSupportFragmentManager().findFragmentByTag("controllerDialog") != null, 5000);
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("controllerDialog");
        // Idles so the dialog finishes showing before its views and buttons are used.
        BatchQueueTest.idle();
        return (AlertDialog) f.getDialog();
    }

    /** Picks the entry of a spinner of the save dialog whose text is the given one. */
    private static void choose(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each row is built from the adapter, so its text_field can be read without the
            // spinner's popup.
            View row = spinner.getAdapter().getView(i, null, spinner);
            if (entry.equals(((TextView) row.findViewById(R.id.text_field)).getText().toString())) {
                spinner.setSelection(i);
                BatchQueueTest.idle();
                return;
            }
        }
        // Fails the test when no entry of the spinner has the given text.
        throw new AssertionError("no " + entry);
    }

    private AudioCutterActivity open(String clip) {
        pick(app, true, FfmpegClips.audioClip(new File(clips, clip), 4));
        AudioCutterActivity activity = start(controllers, AudioCutterActivity.class, ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
        // 4000 ms matches the 4-second clip generated above.
        waitForWave(activity, 4000);
        return activity;
    }

    /** Waits until the waveform of a file of about the given length is shown. */
    private static void waitForWave(AudioCutterActivity activity, long ms) {
        Waves waves = activity.findViewById(R.id.waveform);
        // The waveform counts as ready once its duration is within 100 ms of the expected one; up
        // to 60 s is allowed for decoding.
        BatchQueueTest.await(() -> waves.isInitiated() && waves.getVisibility() == View.VISIBLE
                && Math.abs(waves.getDuration() - ms) < 100, 60000);
    }

    /** OK in the save dialog with the given name; the single job runs in the service. */
    private File saveAs(AudioCutterActivity activity, String name) {
        AlertDialog save = saveDialog(activity);
        ((EditText) save.findViewById(R.id.namePickerEditText)).setText(name);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the save has started the service, then runs that service.
        BatchQueueTest.await(() -> shadowOf(app).peekNextStartedService() != null, 10000);
        BatchQueueTest.startStartedService(app);
        BatchProcess job = BatchProcessManager.getInstance().getProcess(0);
        BatchQueueTest.await(() -> job.getStatusCode() == BatchProcess.StatusCode.SUCCESSFUL
                || job.getStatusCode() == BatchProcess.StatusCode.FAILED, 60000);
        // The job's status details serve as the failure message.
        assertEquals(job.getStatusDetails(), BatchProcess.StatusCode.SUCCESSFUL, job.getStatusCode());
        return new File(job.getProcessingInfo().getOutputFilePath());
    }

    @Test
    public void trimKeepsTheChosenRange_anEmptyNameIsRefused() {
        AudioCutterActivity activity = open("trim_me.wav");
        setTime(activity, R.id.start_time, 500);
        setTime(activity, R.id.end_time, 2750);

        activity.findViewById(R.id.btn_save).performClick();
        AlertDialog save = saveDialog(activity);
        EditText name = save.findViewById(R.id.namePickerEditText);
        // An empty name must be refused: the dialog stays open, the field shows an error, and no
        // service is started.
        name.setText("");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pause();
        assertTrue("the dialog stays open", save.isShowing());
        assertEquals(activity.getString(R.string.file_name_empty), String.valueOf(name.getError()));
        assertNull("no job is started", shadowOf(app).peekNextStartedService());

        // mp3 at 96 kb/s
        choose(save.findViewById(R.id.audioFormatSpinner), "mp3");
        choose(save.findViewById(R.id.bitrateControlSpinner), "96");
        File out = saveAs(activity, "trimmed");
        assertTrue(out.getPath(), out.getPath().endsWith(AppConstants.audioCutterDir + "trimmed.mp3"));
        // The chosen range, 2750 − 500 = 2250 ms, gives 2.25 s, within 0.06 s.
        assertEquals(2.25, FfmpegClips.duration(out), 0.06);
        assertEquals("mp3", FfmpegClips.probe(out, "a:0", "stream=codec_name"));
        // 96 kb/s chosen in the dialog shows up as 96000 b/s.
        assertEquals("96000", FfmpegClips.probe(out, "a:0", "stream=bit_rate"));
    }

    @Test
    public void cutRemovesTheRange_undoBringsBackThePreviousFile_saveWritesTheCut() {
        AudioCutterActivity activity = open("cut_me.wav");
        String original = activity.filePath;
        // Switches the screen to cut mode, in which the chosen range is removed rather than kept.
        activity.findViewById(R.id.btn_cut).performClick();
        setTime(activity, R.id.start_time, 1000);
        setTime(activity, R.id.end_time, 2500);

        activity.findViewById(R.id.ib_cut).performClick();
        BatchQueueTest.await(() -> activity.findViewById(R.id.ib_undo).isEnabled(), 60000);
        waitForWave(activity, 2500);
        File cut = new File(activity.filePath);
        // The 4 s clip minus the 1.0–2.5 s range leaves 2.5 s.
        assertEquals(2.5, FfmpegClips.duration(cut), 0.05);

        activity.findViewById(R.id.ib_undo).performClick();
        assertEquals(original, activity.filePath);
        // Undo restores the previous path and deletes the file the cut made.
        assertFalse("the cut file is dropped", cut.exists());
        assertEquals(4.0, FfmpegClips.duration(new File(activity.filePath)), 0.05);
        assertFalse(activity.findViewById(R.id.ib_undo).isEnabled());

        waitForWave(activity, 4000);
        setTime(activity, R.id.start_time, 1000);
        setTime(activity, R.id.end_time, 2500);
        // The tv_cut label triggers the same cut as ib_cut.
        activity.findViewById(R.id.tv_cut).performClick();
        BatchQueueTest.await(() -> activity.findViewById(R.id.ib_undo).isEnabled(), 60000);
        waitForWave(activity, 2500);
        activity.findViewById(R.id.btn_save).performClick();
        File out = saveAs(activity, "cut_out");
        // With no format chosen in the save dialog, the output keeps the clip's .wav extension.
        assertTrue(out.getPath(), out.getPath().endsWith(AppConstants.audioCutterDir + "cut_out.wav"));
        assertEquals(2.5, FfmpegClips.duration(out), 0.05);
    }
}
