/*
 * Builds merge tasks the way the merge screen does, runs each command the builder returns through
 * FFmpegKitUseCase, and probes the result. A side-by-side merge of two 320x240, 2-second clips
 * must finish in one command and give a 640x240, 2-second file. A sequential merge steps through
 * the task's statuses in order: convert each input to a temp mkv and add a concat entry, then
 * merge, extract audio and concatenate. It ends at SUCCESS with a 320x240 file that has an aac
 * track and lasts 4 seconds.
 */
package com.draranor.audio_video_manager.module.merge;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.arthenica.ffmpegkit.usecase.FFmpegKitUseCase;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.MergeType;
import com.draranor.audio_video_manager._enum.Preset;
import com.draranor.audio_video_manager.module.media.model.InputItem;
import com.draranor.audio_video_manager.module.media.model.MergeTask;
import com.draranor.audio_video_manager.module.media.session.MergeSessionManager;
import com.draranor.audio_video_manager.module.videoMergerModule.processorFactory.ProcessStatus;
import com.draranor.audio_video_manager.processorFactory.FfmpegClips;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.dialogutils.AppConstants;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MergeCommandBuilderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** As VideoMergeActivity builds the task from its probed inputs. */
    private MergeTask task(MergeType type, int width, int height, File output, File... inputs) {
        List<InputItem> items = new ArrayList<>();
        for (File f : inputs) {
            InputItem item = new InputItem(f.getAbsolutePath(), Uri.fromFile(f).toString(), 2000, true);
            item.setStartTime(0);
            item.setEndTime(2000);
            items.add(item);
        }
        MergeTask task = new MergeTask(items);
        task.setOutputFormat(FileFormat.MP4);
        task.setMergeType(type);
        task.setPreset(Preset.VERYFAST.getPreset());
        task.setCrf(28);
        task.setWidth(width);
        task.setHeight(height);
        task.setMinWidth(320);
        task.setMinHeight(240);
        task.setOutputFileName(output.getName());
        task.setOutputPath(output.getAbsolutePath());
        return task;
    }

    /** Builds one stage's command and runs it; an empty command (nothing to do) counts as done. */
    private void runStage(java.util.function.Consumer<MergeCommandBuilder2.CommandCallback> stage) {
        // The callback may deliver its command on another thread, so a one-element array holds it
        // and the next line waits up to 30 seconds for it to appear.
        String[][] command = new String[1][];
        stage.accept(c -> command[0] = c);
        FfmpegClips.await(() -> command[0] != null, 30000);
        // A zero-length command means the stage has nothing to run.
        if (command[0].length == 0)
            return;
        FfmpegClips.Recorder recorder = new FfmpegClips.Recorder();
        FFmpegKitUseCase.getInstance().execute(command[0], recorder);
        FfmpegClips.await(() -> recorder.finished() > 0, 60000);
        // The recorder's last output becomes the failure message, and exactly one success is
        // required.
        assertEquals(recorder.lastText, 1, recorder.successes.get());
    }

    private static File output(String name) {
        return new File(AppConstants.moviesDir + AppConstants.mergedVideoDir + name);
    }

    @Test
    public void sideBySideMergeRunsInOnePass() throws Exception {
        File output = output("side.mp4");
        MergeTask task = task(MergeType.SIDE_BY_SIDE, 640, 240, output,
                FfmpegClips.videoClip(tmp.newFile("a.mp4")), FfmpegClips.videoClip(tmp.newFile("b.mp4")));
        runStage(cb -> new MergeCommandBuilder().create(context, task).buildStartCommand(cb));

        // The probe prints width and height on separate lines, and replacing the newline gives
        // "640,240", two 320-wide clips placed side by side.
        assertEquals("640,240", FfmpegClips.probe(output, "v:0", "stream=width,height").replace('\n', ','));
        assertEquals(2.0, FfmpegClips.duration(output), 0.15);
    }

    @Test
    public void sequentialMergeRunsStepwiseAndLastsTheSum() throws Exception {
        File output = output("joined.mp4");
        MergeTask task = task(MergeType.SEQUENTIAL, 320, 240, output,
                FfmpegClips.videoClip(tmp.newFile("a.mp4")), FfmpegClips.videoClip(tmp.newFile("b.mp4")));
        // The stage order of MergerService.tryNextProcess / onCommandSuccess.
        task.setCurrentIndex(0);
        // A new builder is created each pass, so every stage reads the task's current status and
        // index.
        while (task.getStatus() != ProcessStatus.SUCCESS) {
            MergeCommandBuilder stages = new MergeCommandBuilder().create(context, task);
            switch (task.getStatus()) {
                case CONVERTING_VIDEOS:
                    runStage(stages::buildConvertCommand);
                    // Each converted input adds a line naming its temp_<index>.mkv, with the flag
                    // true only for index 0.
                    MergeSessionManager.writeConcatEntry("file " + AppConstants.tempCacheDir + "temp_"
                            + task.getCurrentIndex() + ".mkv\n", task.getCurrentIndex() == 0);
                    // hasMoreToConvert is checked before the index moves on. With two inputs,
                    // index 0 keeps the task converting and index 1 moves it to merging.
                    task.setStatus(task.hasMoreToConvert() ? ProcessStatus.CONVERTING_VIDEOS : ProcessStatus.MERGING_VIDEOS);
                    task.setCurrentIndex(task.getCurrentIndex() + 1);
                    break;
                case MERGING_VIDEOS:
                    runStage(stages::buildMergeCommand);
                    task.setStatus(ProcessStatus.EXTRACTING_AUDIO);
                    break;
                case EXTRACTING_AUDIO:
                    runStage(stages::buildExtractAudioCommand);
                    task.setStatus(ProcessStatus.CONCATENATING_VIDEO);
                    break;
                // Reached only from CONCATENATING_VIDEO, which is the last stage before SUCCESS
                // ends the loop.
                default:
                    runStage(stages::buildConcatCommand);
                    task.setStatus(ProcessStatus.SUCCESS);
                    break;
            }
        }

        assertEquals("320,240", FfmpegClips.probe(output, "v:0", "stream=width,height").replace('\n', ','));
        assertEquals("aac", FfmpegClips.probe(output, "a:0", "stream=codec_name"));
        // Four seconds is the sum of the two 2-second inputs, accepted within 0.15.
        assertEquals(4.0, FfmpegClips.duration(output), 0.15);
    }
}
