package com.draranor.audio_video_manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarazo.mediapicker.domain.model.FilterOption;
import com.brarazo.mediapicker.domain.model.MediaQuery;
import com.brarazo.mediapicker.domain.result.FetchResult;
import com.brarazo.mediapicker.output.OutputMediaRepository;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.notification.MediaInfoLoader;

/**
 * A tool screen started as the media picker starts it: the picked rows of a clip folder (read from
 * the media store like the picker's list) saved through MediaInfoLoader, and the screen's Intent
 * with the "requested_for" extra.
 */
public final class PickedFiles {

    private PickedFiles() {
    }

    /** The folder on the device's storage where a test puts its clips. */
    public static File folder(String name) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        return dir;
    }

    /** Picks the named files of the folder and starts the tool screen for them. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, ProcessorsFactory.ProcessorType tool,
                                                                   boolean audio, File dir, String... names) {
        pick(audio, dir, names);
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("requested_for", tool)).setup();
    }

    /** The picker's hand-off: the named rows of dir from the media store, saved by MediaInfoLoader. */
    public static void pick(boolean audio, File dir, String... names) {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<FilterOption> picked = new ArrayList<>();
        for (String name : names) {
            for (FilterOption row : listed(audio, dir)) {
                if (row.getName().equals(name)) picked.add(row);
            }
        }
        assertEquals(names.length, picked.size());
        final boolean[] saved = {false};
        MediaInfoLoader loader = new MediaInfoLoader();
        loader.setListener(new MediaInfoLoader.Listener() {
            @Override
            public void onLoaded() {
                saved[0] = true;
            }

            @Override
            public void onError(Throwable error) {
                throw new AssertionError(error);
            }
        });
        loader.load(app, picked);
        waitFor("the picked files to be saved", 10000, () -> saved[0]);
    }

    /** The rows the picker lists for a folder, read from the media store. */
    public static List<FilterOption> listed(boolean audio, File dir) {
        OutputMediaRepository repository = new OutputMediaRepository(RuntimeEnvironment.getApplication());
        List<MediaQuery> query = Collections.singletonList(new MediaQuery(null, dir.getName(), null, null, null));
        FetchResult<List<FilterOption>> result = audio ? repository.getAudios(query) : repository.getVideos(query);
        assertTrue(String.valueOf(result), result instanceof FetchResult.FetchSuccess);
        return ((FetchResult.FetchSuccess<List<FilterOption>>) result).getData();
    }

    /** Taps the shown control that reads the given word, as a user reading the screen does. */
    public static void tap(View root, int word) {
        String text = root.getContext().getString(word);
        View found = shownText(root, text);
        assertNotNull("nothing shown reads \"" + text + "\"", found);
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) found = (View) found.getParent();
        found.performClick();
    }

    private static View shownText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the main looper and its clock run on (as the real one does) until done holds. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What a Share tap started: a chooser around ACTION_SEND whose content Uri reads as the output; its Uri. */
    public static Uri shared(File output) throws Exception {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("Share started an activity", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertTrue(uri.toString(), Arrays.equals(Files.readAllBytes(output.toPath()), in.readAllBytes()));
        }
        return uri;
    }

    /** A user's pause: the screens ignore a second tap within a second of the first. */
    public static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }
}
