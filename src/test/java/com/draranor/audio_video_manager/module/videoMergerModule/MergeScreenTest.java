/*
 * Runs one sequential video merge from start to finish against real ffmpeg. Two clips are
 * generated on the command line and wrapped as InputItems in a MergeTask, which is submitted
 * through ComponentFactory; the test waits for onInfoSaved before going on. A created
 * MergerService's binder is then registered with the Robolectric application shadow, so
 * ProcessingScreenActivity's bind reaches that instance, and a listener records the task status at
 * onFinish. The test then waits for the screen's path text and checks the output path, the
 * duration and codecs ffmpeg reports, and the status seen at onFinish.
 */
package com.draranor.audio_video_manager.module.videoMergerModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.MergeType;
import com.draranor.audio_video_manager._enum.Preset;
import com.draranor.audio_video_manager.batch_processing.BatchQueueTest;
import com.draranor.audio_video_manager.module.media.component.ComponentFactory;
import com.draranor.audio_video_manager.module.media.component.MergerInput;
import com.draranor.audio_video_manager.module.media.component.MergerOutput;
import com.draranor.audio_video_manager.module.media.model.InputItem;
import com.draranor.audio_video_manager.module.media.model.MergeTask;
import com.draranor.audio_video_manager.module.videoMergerModule.processingScreen.ProcessingScreenActivity;
import com.draranor.audio_video_manager.module.videoMergerModule.service.MergerService;
import com.draranor.video_converter_compressor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialogutils.AppConstants;

/**
 * A video merge as VideoMergeActivity hands it on: the task is saved through ComponentFactory,
 * ProcessingScreenActivity binds MergerService, which runs the merge stages through ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeScreenTest {

    @Test
    public void twoClipsMergeIntoOneFileAsLongAsBoth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The clips go under externalStorageRoot/Movies. The result of mkdirs is ignored, so a
        // folder that already exists is fine.
        File dir = new File(AppConstants.externalStorageRoot, "Movies");
        dir.mkdirs();
        // A 2 s clip and a 3 s clip give the 00:00:05 total checked at the end.
        File a = clip(new File(dir, "a.mp4"), 2);
        File b = clip(new File(dir, "b.mp4"), 3);

        // As VideoMergeActivity.onFileNamed.
        List<InputItem> items = new ArrayList<>();
        for (File f : new File[]{a, b}) {
            // The length in milliseconds is chosen by comparing identity with a: 2000 for a and
            // 3000 for b, matching the seconds passed to clip.
            long ms = f == a ? 2000 : 3000;
            InputItem item = new InputItem(f.getAbsolutePath(), Uri.fromFile(f).toString(), ms, true);
            // A start of 0 and an end equal to the full length select each whole clip, 2000 + 3000
            // = 5000 ms in all.
            item.setStartTime(0);
            item.setEndTime(ms);
            items.add(item);
        }
        MergeTask task = new MergeTask(items);
        task.setOutputFormat(FileFormat.MP4);
        // The 320x240 size and minimums match the testsrc size the clips were made with.
        task.setHeight(240);
        task.setMergeType(MergeType.SEQUENTIAL);
        task.setPreset(Preset.VERYFAST.getPreset());
        task.setCrf(28);
        task.setWidth(320);
        task.setMinHeight(240);
        task.setMinWidth(320);
        task.setOutputFileName("joined.mp4");
        // The path is joined by plain string concatenation, and the screen's text is later
        // compared with this path made absolute.
        task.setOutputPath(AppConstants.moviesDir + AppConstants.mergedVideoDir + task.getOutputFileName());
        // A one-element array lets the anonymous listener set a flag that the await lambda can
        // read; a local boolean could not be assigned from inside them.
        boolean[] saved = new boolean[1];
        new ComponentFactory(new MergerInput(), new MergerOutput()).submit(task, new ComponentFactory.MergeActionListener() {
            @Override
            public void onInfoSaved() {
                saved[0] = true;
            }

            @Override
            public void onInfoSaveFailed() {
            }
        });
        // The service and screen are built only after the save callback has set the flag.
        BatchQueueTest.await(() -> saved[0], 10000);

        // The system side of bindService: the service created, its binder handed to the screen.
        ServiceController<MergerService> service = Robolectric.buildService(MergerService.class).create();
        // Robolectric hands this binder to any bindService call for MergerService's component in
        // the application, so the screen binds to the instance created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MergerService.class),
                service.get().onBind(new Intent(app, MergerService.class)));

        // A list rather than a flag, so the final check also fails if onFinish runs more than
        // once.
        List<Object> finishedAt = new ArrayList<>();
        // The listener is in place before the screen is set up.
        service.get().addListener(new MergerService.MergeListener() {
            public void onMergeSuccess() { }
            public void onMergeProgress(long done, long total) { }
            public void onMergeFailure(boolean cancelled, int code, String message) { }
            public void onFileProgress(int current, int total) { }
            // Only onFinish is recorded, with the service task's status at that moment.
            public void onFinish() { finishedAt.add(service.get().getTask().getStatus()); }
        });
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<ProcessingScreenActivity> screen =
                Robolectric.buildActivity(ProcessingScreenActivity.class, new Intent(app, ProcessingScreenActivity.class)).setup();
        File out = new File(task.getOutputPath());
        TextView path = screen.get().findViewById(R.id.tv_file_path);
        // The screen's file path text marks the end of the merge; up to 120 s is allowed for
        // ffmpeg.
        BatchQueueTest.await(() -> path.getText().length() > 0, 120000);

        assertEquals(out.getAbsolutePath(), path.getText().toString());
        String info = BatchQueueTest.ffmpegInfo(out);
        // 2 s + 3 s must give a Duration starting 00:00:05, so a dropped or repeated clip fails
        // here.
        assertTrue(info, info.contains("Duration: 00:00:05"));
        assertTrue(info, info.contains("Video: h264") && info.contains("Audio: aac"));
        BatchQueueTest.await(() -> !finishedAt.isEmpty(), 10000);
        // "[SUCCESS]" means exactly one onFinish, seen while the status printed as SUCCESS.
        assertEquals("[SUCCESS]", finishedAt.toString());
        // The screen goes through pause, stop and destroy before the service is destroyed.
        screen.pause().stop().destroy();
        service.destroy();
    }

    /**
     * Makes a 320x240 25 fps test pattern with a sine tone, encoded as h264 and aac. -shortest
     * ends at the shorter input. A non-zero exit fails the test and shows ffmpeg's text.
     */
    private static File clip(File out, int seconds) {
        BatchQueueTest.Result r = BatchQueueTest.run("ffmpeg", "-nostdin", "-y", "-hide_banner", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", out.getAbsolutePath());
        assertEquals(r.text, 0, r.exit);
        return out;
    }
}
