/*
 * Checks the AppHelper and FileHelper helpers under Robolectric: the free batch quota and how
 * reward grants raise it, duration text, each tool's output folder and path, the file-exists check
 * and the free-name probe. The tests change shared static state (User.instance, the AppConstants
 * task counters and isProcessing), so setUp starts every test as a FREE user that is not
 * processing, and tearDown zeroes the counters and deletes every file made through create().
 * exists() turns the callback of FileHelper.checkFileExists into a list by polling the main
 * looper.
 */
package app.dialogutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.common.CustomApplication;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    private Context context;
    /**
     * Files made by create(); tearDown deletes them so that later existence and name checks find
     * no leftovers.
     */
    private final List<File> created = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        User.instance.setType(User.Type.FREE);
        AppConstants.isProcessing = false;
    }

    @After
    public void tearDown() {
        // The counters are statics, so a grant left in place would raise the quota for every later
        // test.
        AppConstants.setActiveTaskCount(0);
        AppConstants.setPendingTaskCount(0);
        AppConstants.isProcessing = false;
        for (File file : created) {
            file.delete();
        }
    }

    @Test
    public void grantedRewardRaisesTheBatchAndMergeQuota() {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        // With no grants, a free user may process 2 files but not 3.
        assertTrue(AppHelper.canProcessWithinQuota(context, 2));
        assertFalse(AppHelper.canProcessWithinQuota(context, 3));

        // the reward actions of the batch and merge prompts (picker and tool screens)
        AppConstants.setActiveTaskCount(AppConstants.getActiveTaskCount() + config.getBatchLimitIncreaseFactor(context));
        AppConstants.setPendingTaskCount(AppConstants.getPendingTaskCount() + config.getMergeFileCntLimitIncreaseFactor(context));

        // Together the grants lift the limit from 2 files to 7.
        assertTrue(AppHelper.canProcessWithinQuota(context, 7));
        assertFalse(AppHelper.canProcessWithinQuota(context, 8));
        // the picker's free merge limit
        assertEquals(10, config.getMaxAllowedFreeMerge(context) + AppConstants.getPendingTaskCount());
    }

    @Test
    public void aDurationOfAnHourOrMoreReadsAsHoursMinutesSeconds() {
        // 3605000 ms is 3605 s, which is 1 h 0 min 5 s; the hours part is padded to two digits
        // like the minutes and seconds.
        assertEquals("01:00:05", AppHelper.formatDuration(3605000));
    }

    @Test
    public void outputOfEachToolLandsInItsFolder() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomApplication);
        ProcessorType[] tools = {ProcessorType.VIDEO_CONVERTER, ProcessorType.VIDEO_CUTTER, ProcessorType.VIDEO_MERGER,
                ProcessorType.AUDIO_CONVERTER, ProcessorType.AUDIO_CUTTER, ProcessorType.AUDIO_TRIMMER,
                ProcessorType.VIDEO_TO_AUDIO, ProcessorType.AUDIO_MERGER};
        for (ProcessorType tool : tools) {
            // Each folder has the form "/Video_Converter/<processor name>/".
            String folder = AppHelper.getOutputFolder(tool);
            // the folder of the public directory and the one looked up in a chosen storage folder
            assertEquals(tool.name(), "/Video_Converter/" + AppHelper.getProcessorName(tool) + "/", folder);
            // buildOutputPath joins the folder, the name and the extension in lower case, so
            // ".MP3" gives "My clip.mp3".
            assertEquals(tool.name(), folder + "My clip.mp3", FileHelper.buildOutputPath(tool, "My clip", ".MP3"));
        }
        // an audio converter output in mp4 is a video
        assertEquals(AppConstants.videoConverterDir + "a.mp4", FileHelper.buildOutputPath(ProcessorType.AUDIO_CONVERTER, "a", ".mp4"));
        // TEMP outputs go to tempDir, which lies under the external storage root.
        assertEquals(AppConstants.tempDir + "part_1.mp4", FileHelper.buildOutputPath(ProcessorType.TEMP, "part_1", ".mp4"));
        assertTrue(AppConstants.tempDir.startsWith(AppConstants.externalStorageRoot));
    }

    /**
     * Without a chosen storage folder the screens write audio to Music and mp4 to Movies; the
     * save dialogs' "file exists" check must look there.
     */
    @Test
    public void existingOutputIsFoundWhereTheScreensWriteIt() throws Exception {
        // The paths are relative; both audio cutter outputs, including the mp4, are checked with
        // isAudio true, and the mkv with false.
        String audioPath = FileHelper.buildOutputPath(ProcessorType.AUDIO_CUTTER, "song", ".mp3");
        String audioAsVideoPath = FileHelper.buildOutputPath(ProcessorType.AUDIO_CUTTER, "song", ".mp4");
        String videoPath = FileHelper.buildOutputPath(ProcessorType.VIDEO_CUTTER, "clip", ".mkv");
        // Before any file exists, all three checks report false.
        assertEquals(List.of(false, false, false), exists(new String[]{audioPath, audioAsVideoPath, videoPath},
                new boolean[]{true, true, false}));

        // Files are placed where the screens write: mp3 audio under musicDir, and both mp4 and mkv
        // under moviesDir.
        create(AppConstants.musicDir + audioPath);
        create(AppConstants.moviesDir + audioAsVideoPath);
        create(AppConstants.moviesDir + videoPath);
        assertEquals(List.of(true, true, true), exists(new String[]{audioPath, audioAsVideoPath, videoPath},
                new boolean[]{true, true, false}));
    }

    /**
     * The free-name probe (name field of the save dialogs, batch retry) must look in the folder the
     * output goes to; callers pass the extension with its dot.
     */
    @Test
    public void freeNameIsProbedWhereTheOutputGoes() throws Exception {
        // Each probe finds the _1 name taken in the folder that extension goes to and answers _2:
        // mp3 in musicDir, the audio converter's mp4 in moviesDir, and the video converter's vob
        // in downloadsDir.
        create(AppConstants.musicDir + FileHelper.buildOutputPath(ProcessorType.AUDIO_CONVERTER, "tune_1", ".mp3"));
        assertEquals("tune_2", FileHelper.buildAvailableFileName("tune", ".mp3", ProcessorType.AUDIO_CONVERTER));
        create(AppConstants.moviesDir + FileHelper.buildOutputPath(ProcessorType.AUDIO_CONVERTER, "tune_1", ".mp4"));
        assertEquals("tune_2", FileHelper.buildAvailableFileName("tune", ".mp4", ProcessorType.AUDIO_CONVERTER));
        create(AppConstants.downloadsDir + FileHelper.buildOutputPath(ProcessorType.VIDEO_CONVERTER, "film_1", ".vob"));
        assertEquals("film_2", FileHelper.buildAvailableFileName("film", ".vob", ProcessorType.VIDEO_CONVERTER));
    }

    /**
     * The file is registered before it is created, so tearDown removes it even if the assertion
     * fails. createNewFile returns false when the file already exists, which fails the test.
     */
    private void create(String path) throws Exception {
        File file = new File(path);
        created.add(file);
        file.getParentFile().mkdirs();
        assertTrue(path, file.createNewFile());
    }

    /**
     * checkFileExists answers through a callback that may arrive later on the main looper. Each
     * path is polled up to 200 times at 25 ms, about 5 seconds, idling the looper each time; a
     * path that gets no answer yields null.
     */
    private List<Boolean> exists(String[] paths, boolean[] isAudio) throws InterruptedException {
        List<Boolean> results = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            List<Boolean> result = new ArrayList<>();
            FileHelper.checkFileExists(context, paths[i], isAudio[i], result::add);
            for (int wait = 0; wait < 200 && result.isEmpty(); wait++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            results.add(result.isEmpty() ? null : result.get(0));
        }
        return results;
    }
}
