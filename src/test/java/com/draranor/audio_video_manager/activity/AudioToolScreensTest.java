/*
 * Drives the audio converter and video-to-audio screens end to end under Robolectric, using real
 * clips made by running ffmpeg as a subprocess and handed over through PickedFiles. Each test
 * starts a screen with its processor type and waits for the probe to fill the options. It then
 * picks entries from the bottom option list and confirms the Save-as dialog. Finally it starts the
 * recorded BatchProcessingService intent itself and polls BatchProcessManager, the screens or the
 * output file. Every screen and service built is kept in a list, so tearDown can wait out running
 * or queued jobs, then destroy services, reset the shared manager and close the screens.
 */
package com.draranor.audio_video_manager.activity;

import static com.draranor.audio_video_manager.activity.PickedFiles.pause;
import static com.draranor.audio_video_manager.activity.PickedFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.about.BottomListDialog;
import app.dialogutils.AppHelper;
import app.media.adapters.BottomListAdapter;
import com.draranor.audio_video_manager.model.StreamItem;

import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.batch_processing.service.BatchProcessingService;
import com.draranor.audio_video_manager.single_processing.ProgressActivity;
import com.draranor.video_converter_compressor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.dialogutils.AppConstants;
import host.mediastore.MediaStoreProvider;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

/**
 * The audio converter and video-to-audio screens, started the way the media picker starts them:
 * the picked rows (read from the media store like the picker's list) are saved through
 * MediaInfoLoader and the screen gets the "requested_for" extra.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioToolScreensTest {

    private Application app;
    private File clips;
    /**
     * Every activity controller a test builds, through start or opened, is collected here for
     * tearDown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Services built from recorded intents, destroyed in tearDown once no job is still running or
     * queued.
     */
    private final List<org.robolectric.android.controller.ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        clips = PickedFiles.folder("T7Clips");
    }

    @After
    public void tearDown() throws Exception {
        // a job's late callbacks must not reach the next test's queue
        waitFor("the jobs to end", 60000, () -> {
            // Polled until no entry is RUNNING or IN_QUEUE; a job that never ends fails tearDown
            // after 60 s.
            for (BatchProcess p : BatchProcessManager.getInstance().getAllProcesses())
                if (p.getStatusCode() == BatchProcess.StatusCode.RUNNING || p.getStatusCode() == BatchProcess.StatusCode.IN_QUEUE) return false;
            return true;
        });
        for (org.robolectric.android.controller.ServiceController<?> s : services) s.destroy();
        BatchProcessManager.getInstance().reset();
        // Errors while closing are swallowed, so one screen that fails to close does not stop the
        // rest or hide the test's own result.
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (Exception ignored) {
            }
        }
    }

    // ---- helpers ----

    private static String run(String... argv) throws Exception {
        // Stderr is merged into stdout, and all output is read before waiting, so a full pipe
        // cannot stall the child process. The text is returned whatever the exit code, so callers
        // judge success from the output or the file.
        Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        p.waitFor();
        return out.toString();
    }

    private File makeTone(String name, int seconds) throws Exception {
        File f = new File(clips, name);
        // -y overwrites a file left from an earlier run; the length check afterwards is the only
        // sign that ffmpeg produced the file.
        run("ffmpeg", "-y", "-hide_banner", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:a", "pcm_s16le", f.getPath());
        assertTrue(f.length() > 0);
        return f;
    }

    private static String probe(File f) throws Exception {
        // Given an input and no output, ffmpeg prints the stream summary (lines such as "Audio:
        // mp3") and then exits with an error. Because run ignores the exit code, the summary is
        // still returned for the contains checks.
        return run("ffmpeg", "-hide_banner", "-i", f.getPath());
    }

    private static void idle() {
        // Runs only what is already due on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker's hand-off of files in the clip folder. */
    private void pick(boolean audio, String... names) {
        PickedFiles.pick(audio, clips, names);
    }

    private <T extends Activity> T start(Class<T> type, ProcessorsFactory.ProcessorType requestedFor) {
        // The picked files must already be saved through pick; the controller is kept for
        // tearDown.
        Intent intent = new Intent(app, type).putExtra("requested_for", requestedFor);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private static RecyclerView optionList(FragmentActivity activity) {
        // Returns a showing BottomListDialog's list only once it has an adapter, and null until
        // then, so callers can poll it.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomListDialog && ((DialogFragment) f).getDialog() != null) {
                RecyclerView rv = ((DialogFragment) f).getDialog().findViewById(R.id.bottomListRecycler);
                if (rv != null && rv.getAdapter() != null) return rv;
            }
        }
        return null;
    }

    /** Clicks the row of the open option list whose entry is {@code entry}. */
    private static void chooseInList(FragmentActivity activity, String entry) throws Exception {
        waitFor("the option list", 5000, () -> optionList(activity) != null);
        RecyclerView rv = optionList(activity);
        List<StreamItem> items = ((BottomListAdapter) rv.getAdapter()).getItems();
        // Names are compared case-insensitively after trimming, and the first match wins. Every
        // name is gathered into the failure message, so a missing entry shows what was offered.
        int index = -1;
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            names.append('[').append(items.get(i).getName()).append(']');
            if (index < 0 && entry.equalsIgnoreCase(items.get(i).getName().trim())) index = i;
        }
        assertTrue("no entry " + entry + " in " + names, index >= 0);
        // Scrolling and idling bind the row so it has a view holder to click; the wait covers
        // binding that lags behind.
        rv.scrollToPosition(index);
        idle();
        final int at = index;
        waitFor("row " + entry, 5000, () -> rv.findViewHolderForAdapterPosition(at) != null);
        rv.findViewHolderForAdapterPosition(at).itemView.performClick();
        pause();
    }

    private static AlertDialog saveAsDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("the Save-as dialog is shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private static Intent nextService(Application app) {
        // Unlike peekNextStartedService used in the waits, this takes the recorded intent off the
        // queue.
        return shadowOf(app).getNextStartedService();
    }

    // ---- tests ----

    @Test
    public void audioConverter_convertsOneFileToMp3AtTheChosenBitrate_deleteOriginalAsksTheSystem() throws Exception {
        makeTone("tone_a.wav", 3);
        pick(true, "tone_a.wav");
        AudioConverterActivity activity = start(AudioConverterActivity.class, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        View convert = activity.findViewById(R.id.convert_btn);
        // The sample-rate field shows a number only after the input has been probed, so that text
        // signals the options are ready.
        waitFor("the probe to fill the options", 20000,
                () -> ((TextView) activity.findViewById(R.id.tv_sample_rate_selector)).getText().toString().matches("\\d+.*"));

        activity.findViewById(R.id.tv_format_selector).performClick();
        chooseInList(activity, "mp3");
        // Compression with CBR is switched on before the bitrate list is opened, and 96 is then
        // expected among its entries.
        activity.findViewById(R.id.compress_switch).performClick();
        activity.findViewById(R.id.rb_cbr).performClick();
        idle();
        activity.findViewById(R.id.tv_bitrate_selector).performClick();
        chooseInList(activity, "96");

        convert.performClick();
        idle();
        AlertDialog saveAs = saveAsDialog();
        ((TextView) saveAs.findViewById(R.id.editText)).setText("t7_single");
        saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        waitFor("the single job to start the processing service", 10000,
                () -> shadowOf(app).peekNextStartedService() != null);
        // The single job opens the progress screen; it is built from the recorded intent so the
        // test can read its result views.
        ActivityController<ProgressActivity> progress = opened(ProgressActivity.class);
        Intent service = nextService(app);
        assertEquals(BatchProcessingService.class.getName(), service.getComponent().getClassName());
        // Created and then given one start command (flags 0, start id 1), as the system would do
        // for a first start.
        services.add(Robolectric.buildService(BatchProcessingService.class, service).create().startCommand(0, 1));
        File out = new File(AppConstants.musicDir + AppConstants.audioConverterDir + "t7_single.mp3");
        // The progress bar going GONE is taken as the job having ended; the probe then checks both
        // codec and bitrate.
        waitFor("the result on the progress screen", 60000,
                () -> progress.get().findViewById(R.id.progressViewer).getVisibility() == View.GONE);
        String info = probe(out);
        assertTrue(info, info.contains("Audio: mp3"));
        assertTrue(info, info.contains("96 kb/s"));

        // Share offers the output's content Uri through a chooser; Open plays the same Uri.
        progress.get().findViewById(R.id.shareBtn).performClick();
        idle();
        Uri shared = PickedFiles.shared(out);
        pause();
        PickedFiles.tap(progress.get().getWindow().getDecorView(), R.string.lbl_open);
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(shared, view.getData());

        // Delete original asks the system (request code 120) to delete the input's content Uri; on the host's
        // screen Deny keeps the file, Allow deletes it and the picker lists it no more.
        Uri input = BatchProcessManager.getInstance().getProcess(0).getProcessingInfo().getInputFileUri();
        progress.get().findViewById(R.id.cv_delete_original).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog leads the screen to start an intent sender, which the shadow
        // records instead of running.
        waitFor("the delete request", 10000, () -> shadowOf(progress.get()).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(progress.get()).getLastIntentSenderRequest();
        assertEquals(120, request.requestCode);
        // Sending the request starts the host's confirm screen as an activity intent that carries
        // the input's Uri in its ClipData.
        request.send();
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStoreProvider.ACTION_CONFIRM_DELETE, confirm.getAction());
        assertEquals(input, confirm.getClipData().getItemAt(0).getUri());
        File original = new File(clips, "tone_a.wav");
        // Answering the same request with false and then with true shows that denying keeps the
        // file, and that allowing removes both the file and its picker row.
        assertEquals(Activity.RESULT_CANCELED, MediaStoreProvider.answerDeleteRequest(app, confirm, false));
        assertTrue(original.isFile());
        assertEquals(Activity.RESULT_OK, MediaStoreProvider.answerDeleteRequest(app, confirm, true));
        assertFalse(original.exists());
        assertTrue(PickedFiles.listed(true, clips).stream().noneMatch(row -> row.getName().equals("tone_a.wav")));
    }

    @Test
    public void audioConverter_twoFilesBecomeTwoBatchEntriesThatBothFinish() throws Exception {
        makeTone("tone_b1.wav", 2);
        makeTone("tone_b2.wav", 2);
        pick(true, "tone_b1.wav", "tone_b2.wav");
        AudioConverterActivity activity = start(AudioConverterActivity.class, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        // This test waits for the convert button to get its listener rather than for the probe
        // text.
        waitFor("the screen to show its options", 10000, () -> activity.findViewById(R.id.convert_btn) != null
                && activity.findViewById(R.id.convert_btn).hasOnClickListeners());

        activity.findViewById(R.id.tv_format_selector).performClick();
        chooseInList(activity, "mp3");
        activity.findViewById(R.id.convert_btn).performClick();
        idle();
        AlertDialog saveAs = saveAsDialog();
        // Keeping original names names each output after its input, so nothing is typed. With two
        // inputs, the save adds two batch entries rather than one job.
        saveAs.findViewById(R.id.original_file_name_check).performClick();
        saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        List<BatchProcess> entries = BatchProcessManager.getInstance().getAllProcesses();
        assertEquals(2, entries.size());
        // Two files lead to the batch list screen instead of the progress screen; the service
        // start is awaited after that screen is built.
        ActivityController<BatchListActivity> list = opened(BatchListActivity.class);
        waitFor("the batch service to be started", 10000, () -> shadowOf(app).peekNextStartedService() != null);
        Intent service = nextService(app);
        assertEquals(BatchProcessingService.class.getName(), service.getComponent().getClassName());
        services.add(Robolectric.buildService(BatchProcessingService.class, service).create().startCommand(0, 1));

        waitFor("both entries to finish", 60000, () -> {
            for (BatchProcess p : entries) if (p.getStatusCode() != BatchProcess.StatusCode.SUCCESSFUL) return false;
            return true;
        });
        String[] names = {"tone_b1.mp3", "tone_b2.mp3"};
        RecyclerView rows = list.get().findViewById(R.id.batch_list_view);
        for (int i = 0; i < 2; i++) {
            File out = new File(entries.get(i).getProcessingInfo().getOutputFilePath());
            // Only the tail of the path, the converter folder plus the name, is compared, so the
            // check holds wherever the music folder sits.
            assertEquals(AppConstants.audioConverterDir + names[i],
                    out.getPath().substring(out.getPath().length() - (AppConstants.audioConverterDir + names[i]).length()));
            String info = probe(out);
            assertTrue(names[i] + ": " + info, info.contains("Audio: mp3"));
            // the row shows the output's size
            rows.scrollToPosition(i);
            AudioMergeActivityTest.layOut(rows);
            TextView size = rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_output_size);
            assertEquals(names[i], AppHelper.formatFileSize(out.length()), size.getText().toString());
        }
    }

    @Test
    public void videoToAudio_extractsTheAudioInTheChosenFormat() throws Exception {
        File clip = new File(clips, "clip_c.mp4");
        // A 2 s clip with an mpeg4 test pattern and an aac tone; -shortest ends the file with the
        // shorter stream.
        run("ffmpeg", "-y", "-hide_banner", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-shortest",
                "-c:v", "mpeg4", "-c:a", "aac", clip.getPath());
        assertTrue(clip.length() > 0);
        pick(false, "clip_c.mp4");
        VideoToAudioActivity activity = start(VideoToAudioActivity.class, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
        waitFor("the probe to fill the options", 20000,
                () -> activity.findViewById(R.id.tv_sample_rate_selector) != null
                        && ((TextView) activity.findViewById(R.id.tv_sample_rate_selector)).getText().toString().matches("\\d+.*"));

        activity.findViewById(R.id.tv_format_selector).performClick();
        chooseInList(activity, "flac");
        activity.findViewById(R.id.convert_btn).performClick();
        idle();
        AlertDialog saveAs = saveAsDialog();
        ((TextView) saveAs.findViewById(R.id.editText)).setText("t7_extract");
        saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the single job to start the processing service", 10000,
                () -> shadowOf(app).peekNextStartedService() != null);
        Intent service = nextService(app);
        assertEquals(BatchProcessingService.class.getName(), service.getComponent().getClassName());
        services.add(Robolectric.buildService(BatchProcessingService.class, service).create().startCommand(0, 1));
        File out = new File(AppConstants.musicDir + AppConstants.videoToAudioDir + "t7_extract.flac");
        // Completion here is taken from the output file having any bytes, not from the job's
        // status.
        waitFor(out.getPath(), 30000, () -> out.length() > 0);
        String info = probe(out);
        assertTrue(info, info.contains("Audio: flac"));
        // Together with the flac check, this shows the audio was kept and the video dropped.
        assertTrue(info, !info.contains("Video:"));
    }

    @Test
    public void audioConverter_proFormatStaysLockedForAFreeUser() throws Exception {
        makeTone("tone_d.wav", 2);
        pick(true, "tone_d.wav");
        AudioConverterActivity activity = start(AudioConverterActivity.class, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        TextView format = activity.findViewById(R.id.tv_format_selector);
        waitFor("the probe to fill the options", 20000,
                () -> ((TextView) activity.findViewById(R.id.tv_sample_rate_selector)).getText().toString().matches("\\d+.*"));
        // The format before the attempt, to show that choosing m4b leaves it unchanged.
        String before = format.getText().toString();

        format.performClick();
        chooseInList(activity, "m4b");
        // The prompt may sit in either of two containers; whichever is visible is the one checked.
        View prompt = activity.findViewById(R.id.purchase_prompt_container).getVisibility() == View.VISIBLE
                ? activity.findViewById(R.id.purchase_prompt_container) : activity.findViewById(R.id.purchase_prompt_container_v2);
        assertEquals("the purchase prompt is shown", View.VISIBLE, prompt.getVisibility());
        assertEquals(activity.getString(R.string.pre_purchase_dialog_pro_format),
                ((TextView) prompt.findViewById(R.id.tv_purchase_prompt_title)).getText().toString());
        // the ad stand-in has no fill, so watching grants nothing
        View watchAd = prompt.findViewById(R.id.btn_watch_ad);
        // Watch ad is clicked only when shown; either way the format must stay as it was.
        if (watchAd.getVisibility() == View.VISIBLE) {
            watchAd.performClick();
            pause();
        }
        assertEquals(before, format.getText().toString());
        assertTrue(!format.getText().toString().equalsIgnoreCase("m4b"));

        // A second pick checks that the lock does not depend on the prompt having been seen once.
        format.performClick();
        chooseInList(activity, "m4b");
        assertEquals("still locked on a second try", before, format.getText().toString());
    }

    @Test
    public void saveAs_refusesAnEmptyName() throws Exception {
        makeTone("tone_e.wav", 2);
        pick(true, "tone_e.wav");
        AudioConverterActivity activity = start(AudioConverterActivity.class, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        waitFor("the probe to fill the options", 20000,
                () -> ((TextView) activity.findViewById(R.id.tv_sample_rate_selector)).getText().toString().matches("\\d+.*"));

        activity.findViewById(R.id.convert_btn).performClick();
        idle();
        AlertDialog saveAs = saveAsDialog();
        EditText name = saveAs.findViewById(R.id.editText);
        // A name of only spaces is expected to count as empty.
        name.setText("  ");
        saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds of looper time give any delayed dismissal or job start a chance to happen
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        assertTrue("the dialog stays open", saveAs.isShowing());
        assertEquals(activity.getString(R.string.file_name_empty), String.valueOf(name.getError()));
        // Nothing reached the service or the manager: no service intent was recorded and no entry
        // was added.
        assertEquals("no job is started", null, shadowOf(app).peekNextStartedService());
        assertEquals(0, BatchProcessManager.getInstance().getProcessCount());
    }

    /** Drops a started activity that is not the one waited for (false: keep waiting). */
    /** Waits for the app to start the screen (passing over others it starts), then builds it as the system would. */
    private <T extends Activity> ActivityController<T> opened(Class<T> screen) {
        // Each poll either finds the wanted screen at the head of the started intents, or, through
        // skipStartedActivity, takes off one other intent and returns false. Other screens are
        // passed over this way, and the wait ends only on the wanted one.
        waitFor(screen.getSimpleName() + " to open", 10000, () -> shadowOf(app).peekNextStartedActivity() != null
                && screen.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName())
                || skipStartedActivity());
        // The matched intent is taken off the queue, and the screen is built from it through the
        // full setup lifecycle.
        ActivityController<T> c = Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup();
        controllers.add(c);
        return c;
    }

    private boolean skipStartedActivity() {
        // Prints the passed-over intent to the test log and returns false in every case, so the
        // caller keeps waiting.
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (next != null) {
            System.out.println("also started: " + next);
            shadowOf(app).getNextStartedActivity();
        }
        return false;
    }
}
