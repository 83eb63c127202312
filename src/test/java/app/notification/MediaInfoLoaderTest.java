/*
 * Checks that a media selection saved through MediaInfoLoader's Listener-based load(context, list)
 * comes back unchanged through its callback-based load(context). It also checks that reading
 * before anything is saved reports FileNotFoundException. Both directions report on the main
 * looper, so every call is followed by await, which pumps that looper until one result arrives.
 * The only state shared between the writing loader and the reading loader is the file at
 * AppConstants.mediaInfoPath.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brarazo.mediapicker.domain.model.AudioItem;
import com.brarazo.mediapicker.domain.model.FilterOption;
import com.brarazo.mediapicker.domain.model.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import app.dialogutils.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoLoaderTest {

    /**
     * The loader works on a thread of its own and answers on the main looper.
     */
    private static void await(List<?> results) throws InterruptedException {
        // Polls up to 200 times at 25 ms each, about five seconds in all, and stops as soon as a
        // result is in. Idling the main looper on each pass is what lets the loader's posted
        // answer run under Robolectric, because the test itself is running on that looper.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one answer is required, so a loader that calls both onLoaded and onError, or
        // neither within the limit, fails here.
        assertEquals(1, results.size());
    }

    /**
     * A fresh loader is built for each read, so no callback from an earlier call is carried over.
     * The list ends up holding either the loaded ArrayList or the Throwable, and callers tell them
     * apart by type.
     */
    private static List<Object> read(Context context) throws InterruptedException {
        List<Object> results = new ArrayList<>();
        MediaInfoLoader reader = new MediaInfoLoader();
        reader.setCallback(new MediaInfoLoader.MediaInfoCallback() {
            @Override
            public void onLoaded(ArrayList<FilterOption> mediaFiles) {
                results.add(mediaFiles);
            }

            @Override
            public void onError(Throwable error) {
                results.add(error);
            }
        });
        reader.load(context);
        await(results);
        return results;
    }

    @Test
    public void pickedFilesReachTheToolScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // nothing picked yet: the tool screen gets an error (and shows "no file selected")
        new File(AppConstants.mediaInfoPath).delete();
        assertTrue(read(context).get(0) instanceof FileNotFoundException);

        // as the picker hands its selection over before it opens the tool screen
        ArrayList<FilterOption> picked = new ArrayList<>();
        picked.add(new VideoItem("clip.mp4", "content://media/external/video/media/7", 1048576L,
                "/storage/emulated/0/Movies/", "1920", "1080", 61000L, 1700000000L, "video/mp4"));
        picked.add(new AudioItem("song.mp3", "content://media/external/audio/media/9", 4096L,
                "/storage/emulated/0/Music/", 180000L, 1700000100L, "audio/mpeg"));
        List<Object> saved = new ArrayList<>();
        MediaInfoLoader writer = new MediaInfoLoader();
        writer.setListener(new MediaInfoLoader.Listener() {
            @Override
            public void onLoaded() {
                saved.add(Boolean.TRUE);
            }

            @Override
            public void onError(Throwable error) {
                saved.add(error);
            }
        });
        writer.load(context, picked);
        await(saved);
        // The write must report success before the read starts; otherwise the read could run
        // before the file is there and see it missing.
        assertEquals(Boolean.TRUE, saved.get(0));

        Object result = read(context).get(0);
        assertTrue(String.valueOf(result), result instanceof ArrayList);
        @SuppressWarnings("unchecked")
        ArrayList<FilterOption> files = (ArrayList<FilterOption>) result;
        // Whole-list equality relies on the items' equals. The checks below pin single fields of
        // each item, including width and height, which are kept as the strings "1920" and "1080".
        assertEquals(picked, files);
        VideoItem video = (VideoItem) files.get(0);
        assertEquals("clip.mp4", video.getName());
        assertEquals("1920", video.getWidth());
        assertEquals("1080", video.getHeight());
        assertEquals(61000L, video.getDuration());
        assertEquals("/storage/emulated/0/Movies/", video.getFolderPath());
        AudioItem audio = (AudioItem) files.get(1);
        assertEquals("song.mp3", audio.getName());
        assertEquals(180000L, audio.getDuration());
        assertEquals(4096L, audio.getSize());
        assertEquals("audio/mpeg", audio.getMimeType());
    }
}
