/*
 * Robolectric tests of the media picker and the converter screens it opens, run against real media
 * files that the host's ffmpeg binary writes into the emulated public Music and Movies folders
 * before each test. Each test starts screens through start, which records their controllers in the
 * static started list, and @After destroys them through closeStarted. Screens fill their lists and
 * probe files after they start, so every check goes through waitUntil, which moves the main
 * looper's clock on in small steps until a condition holds or thirty real seconds pass.
 * OutputsActivityTest reuses these static helpers.
 */
package com.draranor.audio_video_manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarazo.mediapicker.domain.constants.SortMode;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;
import com.draranor.video_converter_compressor.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The media picker on a device holding two audio clips and one video clip, made here with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {

    /** Screens started by a test, closed after it (their lists leave the EventBus). */
    static final List<ActivityController<?>> started = new ArrayList<>();

    private Application app;
    private File alpha;
    private File beta;

    @Before
    public void makeMedia() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // alpha: first by title, newest, largest; beta: last by title, oldest, smallest
        alpha = ffmpeg(new File(music, "alpha.wav"), "-f", "lavfi", "-i", "sine=frequency=440:duration=2");
        beta = ffmpeg(new File(music, "beta.mp3"), "-f", "lavfi", "-i", "sine=frequency=660:duration=1");
        ffmpeg(new File(movies, "clip.mp4"), "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
                "-pix_fmt", "yuv420p");
        // alpha is dated one minute back and beta one hour back, so the default newest-first order
        // puts alpha first; clip.mp4 keeps the current time but must not show in an audio list at
        // all.
        long now = System.currentTimeMillis();
        assertTrue(alpha.setLastModified(now - 60_000));
        assertTrue(beta.setLastModified(now - 3_600_000));
    }

    @Test
    public void audioConverterPickerListsSortsAndHandsBothFilesToTheConverter() throws Exception {
        Intent intent = new Intent(app, MediaPickerActivity.class)
                .putExtra("REQUESTED_FOR", ProcessorType.AUDIO_CONVERTER);
        // start leaves the controller in started, so closeScreens destroys this picker even when
        // an assertion fails part-way.
        MediaPickerActivity picker = start(MediaPickerActivity.class, intent);

        // newest first by default: only the two audio files, not the video
        waitUntil(() -> shownTitles(picker).equals(Arrays.asList("alpha.wav", "beta.mp3")), "list by date",
                () -> shownTitles(picker));
        // The sort mode reaches the picker over the default EventBus and the list reloads
        // afterwards, hence the waitUntil after each post.
        EventBus.getDefault().post(SortMode.BY_TITLE);
        // Under BY_TITLE the expected order is beta before alpha, which is reverse alphabetical
        // order. Under BY_SIZE the two-second WAV alpha comes before the one-second MP3 beta, so
        // the largest comes first.
        waitUntil(() -> shownTitles(picker).equals(Arrays.asList("beta.mp3", "alpha.wav")), "list by title",
                () -> shownTitles(picker));
        EventBus.getDefault().post(SortMode.BY_SIZE);
        waitUntil(() -> shownTitles(picker).equals(Arrays.asList("alpha.wav", "beta.mp3")), "list by size",
                () -> shownTitles(picker));

        row(picker, "alpha.wav").performClick();
        row(picker, "beta.mp3").performClick();
        View bar = picker.findViewById(R.id.picker_selection_bar);
        waitUntil(() -> bar.getVisibility() == View.VISIBLE, "selection bar", () -> bar.getVisibility());
        assertEquals("2 selected", ((TextView) picker.findViewById(R.id.tv_picker_selection_count)).getText().toString());

        picker.findViewById(R.id.btn_picker_proceed).performClick();
        // A one-element array lets the lambda keep the Intent it takes. getNextStartedActivity
        // removes the Intent from the queue, so this captured value is the only copy left for the
        // assertions below.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, "converter start", () -> "none");
        assertEquals(AudioConverterActivity.class.getName(), next[0].getComponent().getClassName());
        // The picker was started with the upper-case "REQUESTED_FOR" key, but its hand-off to the
        // converter is checked under the lower-case "requested_for" key.
        assertEquals(ProcessorType.AUDIO_CONVERTER, next[0].getSerializableExtra("requested_for"));
        // the input lock of the picker lapses after a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the remote config's "player in audio converter" on, so the converter lists its files
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("can_show_player_in_audio_converter", true).commit();
        // The converter is built from the exact Intent the picker produced, so it sees only the
        // extras the picker passed on.
        AudioConverterActivity converter = start(AudioConverterActivity.class, next[0]);
        RecyclerView files = converter.findViewById(R.id.recyclerView);
        waitUntil(() -> names(files, R.id.display_name_txt_view).size() == 2, "converter's file list",
                () -> names(files, R.id.display_name_txt_view));
        // The converter must list the files in the order they were selected, alpha then beta.
        assertEquals(Arrays.asList("alpha.wav", "beta.mp3"), names(files, R.id.display_name_txt_view));
    }

    @Test
    public void premiumInputFormatIsRefusedForAFreeUser() throws Exception {
        // An MXF container holding MPEG-2 video; -f mxf names the muxer outright.
        File mxf = ffmpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                        "tape.mxf"), "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=25",
                "-c:v", "mpeg2video", "-f", "mxf");
        Intent intent = new Intent(app, MediaPickerActivity.class)
                .putExtra("REQUESTED_FOR", ProcessorType.VIDEO_CONVERTER);
        MediaPickerActivity picker = start(MediaPickerActivity.class, intent);

        // the file comes from the system's document picker (browse button)
        picker.findViewById(R.id.btn_picker_browse).performClick();
        // The browse start is recorded on both the activity shadow and the application shadow. The
        // application's copy is taken off its queue here, so the later "nothing opens" check does
        // not count the document picker itself.
        ShadowActivity.IntentForResult browse = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, browse.intent.getAction());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(app).getNextStartedActivity().getAction());
        // The result hands back a media store Uri, the same kind of content Uri a document picker
        // returns, rather than a file path.
        Uri picked = mediaStoreUri(mxf);
        shadowOf(picker).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().setData(picked));

        View prompt = picker.findViewById(R.id.purchase_prompt_container);
        waitUntil(() -> prompt.getVisibility() == View.VISIBLE, "premium prompt", () -> prompt.getVisibility());
        assertEquals("MXF is a premium format.",
                ((TextView) prompt.findViewById(R.id.tv_purchase_prompt_title)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the picker's two-second lock has passed, the refused file must still be missing
        // from the selection.
        assertTrue(picker.getSelectedMedia().getValue().isEmpty());
        assertNull("nothing opens", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sharedVideoOpensTheVideoConverterWithIt() throws Exception {
        File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        Uri shared = mediaStoreUri(clip);
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, shared);
        // If more than one activity of this package matches, the last one listed wins; if none
        // does, handler stays null and the assertion below fails.
        String handler = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(send, 0)) {
            if (info.activityInfo.packageName.equals(app.getPackageName())) handler = info.activityInfo.name;
        }
        assertEquals("the manifest's SEND filter", MediaPickerForVideoConverterActivity.class.getName(), handler);
        // as Android's startActivity does, the stream also goes into the intent's clip data
        send.setClipData(ClipData.newRawUri(null, shared));
        // An explicit class name sends the Intent to the activity the manifest resolved, as the
        // system would after choosing the handler.
        send.setClassName(app, handler);
        start(MediaPickerForVideoConverterActivity.class, send);

        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, "converter start", () -> "none");
        assertEquals(VideoConverterActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(ProcessorType.VIDEO_CONVERTER, next[0].getSerializableExtra("requested_for"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the converter probes the shared clip: its length and picture height
        VideoConverterActivity converter = start(VideoConverterActivity.class, next[0]);
        TextView length = converter.findViewById(R.id.txt_totalDuration);
        TextView height = converter.findViewById(R.id.resolution_selector2);
        // The 160x120 test clip lasts one second, so the converter should show 00:00:01 and a
        // height of 120P.
        waitUntil(() -> "00:00:01".equals(length.getText().toString()) && "120P".equals(height.getText().toString()),
                "converter with the clip", () -> length.getText() + " " + height.getText());
    }

    @After
    public void closeScreens() {
        closeStarted();
    }

    // ---- helpers ----

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // The controller goes into started before setup() runs, so the list holds every screen
        // that was built.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    static void closeStarted() {
        // Screens are destroyed newest first, so a screen goes away before the one that started
        // it. Clearing the static list keeps later tests, including other classes in the same JVM,
        // from touching destroyed controllers. The final idle runs any work the teardown posted.
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
        started.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File ffmpeg(File out, String... input) throws Exception {
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(input));
        cmd.add(out.getAbsolutePath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes());
        assertEquals("ffmpeg: " + text, 0, p.waitFor());
        assertTrue(out.isFile());
        return out;
    }

    /** The media store's Uri of a file on the device storage (files table). */
    static Uri mediaStoreUri(File file) {
        // The file is looked up in the files table of the "external" volume by exact absolute path
        // in the DATA column. Its _ID is appended to the table Uri, and the assertion fails if the
        // store has no row for that path.
        Uri table = MediaStore.Files.getContentUri("external");
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{file.getAbsolutePath()}, null)) {
            assertTrue("media store row of " + file, c != null && c.moveToFirst());
            return ContentUris.withAppendedId(table, c.getLong(0));
        }
    }

    /**
     * A description of the current state, called only when waitUntil times out, so its failure
     * message shows what the screen held instead.
     */
    interface Describe {
        Object get();
    }

    /**
     * The condition is checked before each step, so a condition that already holds returns at once
     * without idling. Each round runs tasks due within fifty simulated milliseconds, then sleeps
     * twenty real milliseconds so background loaders can progress. The thirty-second deadline is
     * measured in wall-clock time, not looper time.
     */
    static void waitUntil(BooleanSupplier condition, String what, Describe state) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; now: " + state.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static List<String> shownTitles(Activity activity) {
        return names(activity.findViewById(R.id.rv_picker_media), R.id.tv_picker_title);
    }

    /**
     * A null list yields an empty list, so a caller can poll before the RecyclerView exists. Only
     * the rows laid out as children are read, not every item in the adapter.
     */
    static List<String> names(RecyclerView list, int textId) {
        List<String> names = new ArrayList<>();
        if (list == null) return names;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            names.add(text.getText().toString());
        }
        return names;
    }

    /**
     * Only the laid-out rows are searched. A missing title throws an AssertionError that lists the
     * titles shown at that moment.
     */
    static View row(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.rv_picker_media);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_picker_title)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title + " in " + shownTitles(activity));
    }
}
