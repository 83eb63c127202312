/*
 * Runs the video converter screen on a real clip made by FfmpegClips, opens its save sheet and
 * tries three names. The first is already in the converter's output folder, the second contains a
 * slash and the third is new. The first two must set the matching error on the name field and
 * queue nothing. The third must close the sheet and queue one job whose output path ends in that
 * name with the .mp4 extension. Steps that depend on background work wait with
 * PickedFiles.waitFor, each with its own time limit.
 */
package app.pritedor;

import static com.draranor.audio_video_manager.activity.PickedFiles.pause;
import static com.draranor.audio_video_manager.activity.PickedFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draranor.audio_video_manager.activity.PickedFiles;
import com.draranor.audio_video_manager.activity.VideoConverterActivity;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.processorFactory.FfmpegClips;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.dialogutils.AppConstants;

/**
 * The video converter's save sheet: the name typed there names the queued job; a name that is
 * taken in the output folder, or that holds a path character, is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversionOptionsDialogTest {

    /**
     * Kept as a field so tearDown can stop and destroy the screen even when an assertion fails
     * partway through.
     */
    private ActivityController<VideoConverterActivity> screen;

    @After
    public void tearDown() {
        // The batch manager is a singleton, so the queued job is cleared here to let later tests
        // start counting from zero.
        BatchProcessManager.getInstance().reset();
        if (screen != null) screen.pause().stop().destroy();
    }

    /**
     * Returns only a ConversionOptionsDialog whose dialog is currently showing, so a dismissed
     * sheet still held by the fragment manager counts as none.
     */
    private static ConversionOptionsDialog sheet(VideoConverterActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversionOptionsDialog && ((ConversionOptionsDialog) f).getDialog() != null
                    && ((ConversionOptionsDialog) f).getDialog().isShowing()) return (ConversionOptionsDialog) f;
        }
        return null;
    }

    @Test
    public void returnsTheTypedNameAndRefusesATakenOrInvalidOne() throws Exception {
        File dir = PickedFiles.folder("SaveClips");
        FfmpegClips.videoClip(new File(dir, "save_clip.mp4"));
        File taken = new File(AppConstants.moviesDir + AppConstants.videoConverterDir + "taken.mp4");
        // The && requires both calls to succeed. Because mkdirs returns true only when it creates
        // the folder, this expects a fresh output folder and a new file.
        assertTrue(taken.getParentFile().mkdirs() && taken.createNewFile());
        screen = PickedFiles.start(VideoConverterActivity.class, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                false, dir, "save_clip.mp4");
        VideoConverterActivity activity = screen.get();
        TextView resolution = activity.findViewById(R.id.resolution_selector2);
        // The convert button is pressed only after the probe shows 240P for the source, so the
        // sheet is opened for the probed clip.
        waitFor("the probe to show the source resolution", 30000, () -> "240P".contentEquals(resolution.getText()));

        activity.findViewById(R.id.convert_btn).performClick();
        waitFor("the save sheet", 5000, () -> sheet(activity) != null);
        Dialog save = sheet(activity).getDialog();
        EditText name = save.findViewById(R.id.et_file_name);
        assertEquals("the source's name is offered", "save_clip", name.getText().toString());

        name.setText("taken");
        save.findViewById(R.id.btn_add_to_queue).performClick();
        pause();
        // The taken-name error appears only after the check completes, so the test waits for it
        // instead of reading the field at once.
        waitFor("the name check", 10000, () -> name.getError() != null);
        assertEquals(activity.getString(R.string.file_name_exist_msg), String.valueOf(name.getError()));

        name.setText("a/b");
        save.findViewById(R.id.btn_add_to_queue).performClick();
        pause();
        // Unlike the taken name, the path-character error is read straight after the pause, with
        // no wait.
        assertEquals(activity.getString(R.string.invalid_file_name), String.valueOf(name.getError()));
        assertEquals("nothing is queued", 0, BatchProcessManager.getInstance().getProcessCount());

        name.setText("renamed");
        save.findViewById(R.id.btn_add_to_queue).performClick();
        waitFor("the job to be queued", 20000, () -> BatchProcessManager.getInstance().getProcessCount() == 1);
        assertEquals(null, sheet(activity));
        String out = BatchProcessManager.getInstance().getAllProcesses().get(0).getProcessingInfo().getOutputFilePath();
        // The output keeps the typed name, sits in the converter folder under the movies directory
        // and carries the source's .mp4 extension.
        assertEquals(new File(AppConstants.moviesDir + AppConstants.videoConverterDir + "renamed.mp4"), new File(out));
    }
}
