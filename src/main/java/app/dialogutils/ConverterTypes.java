/*
 * Holds converter titles and output folders as two index-aligned lists. The public accessors
 * return only single-element lists for the video converter, so callers see exactly one type and
 * one folder.
 */
package app.dialogutils;

import com.draranor.video_converter_compressor.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConverterTypes {
    /**
     * Position i here matches position i in directoryPaths, e.g. audio_cutter with audioCutterDir,
     * so both lists must keep the same order.
     */
    private static final List<Integer> titleResIds = Arrays.asList(
            R.string.audio_cutter,
            R.string.audio_converter,
            R.string.audio_merger,
            R.string.video_to_audio,
            R.string.video_converter,
            R.string.video_cutter,
            R.string.video_merger
    );
    private static final List<String> directoryPaths = Arrays.asList(
            AppConstants.audioCutterDir,
            AppConstants.audioConverterDir,
            AppConstants.mergedAudioDir,
            AppConstants.videoToAudioDir,
            AppConstants.videoConverterDir,
            AppConstants.videoCutterDir,
            AppConstants.mergedVideoDir
    );
    private static final List<Integer> videoConverterTitleRes = Collections.singletonList(R.string.video_converter);
    private static final List<String> videoConverterDirList = Collections.singletonList(AppConstants.videoConverterDir);

    /**
     * With the single-title list the size is 1, so this returns false.
     */
    public static boolean hasMultipleTypes() {
        return getVideoConverterTitleResIds().size() > 1;
    }

    public static List<String> getDirectoryPaths() {
        return videoConverterDirList;
    }

    /**
     * Returns 1 while there are fewer than three titles; the single-title list has size 1, so the
     * result is 1.
     */
    public static int getLayoutMode() {
        if (getVideoConverterTitleResIds().size() < 3) {
            return 1;
        } else return 0;
    }

    public static List<Integer> getVideoConverterTitleResIds() {
        return videoConverterTitleRes;
    }
}
