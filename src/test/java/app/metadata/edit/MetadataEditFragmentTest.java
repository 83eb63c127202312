/*
 * Holds two tests of tag editing for the audio converter. The first makes a 2-second sine mp3
 * tagged with a title and an album, opens the converter on it, grants a monthly subscription, and
 * edits Title and Artist in MetadataEditFragment. It then confirms the save-as dialog, runs
 * BatchProcessingService by hand, waits for the BatchProcess to succeed, and probes the output's
 * format tags. The second binds one MetadataAdapter view holder to two keys in turn and checks
 * that an edit reaches only the key it shows last. tearDown clears the shared batch manager and
 * the purchases.
 */
package app.metadata.edit;

import static com.draranor.audio_video_manager.activity.PickedFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.activity.AudioConverterActivity;
import com.draranor.audio_video_manager.activity.PickedFiles;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.batch_processing.service.BatchProcessingService;
import com.draranor.audio_video_manager.model.Metadata2;
import com.draranor.audio_video_manager.processorFactory.FfmpegClips;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.billing.BillingManager;
import billing.core.BillingClient;

/**
 * The metadata sheet as the audio converter opens it: the tags typed there reach the converted file.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataEditFragmentTest {

    private ActivityController<AudioConverterActivity> screen;

    @After
    public void tearDown() {
        // The singleton manager keeps its jobs between tests, so it is reset; the next test's
        // get(0) is then its own job.
        BatchProcessManager.getInstance().reset();
        BillingClient.clearTestPurchases();
        if (screen != null) screen.pause().stop().destroy();
    }

    /**
     * Returns the sheet only while its dialog is showing, so waitFor can poll for it to open and
     * later to close.
     */
    private static MetadataEditFragment sheet(AudioConverterActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MetadataEditFragment && ((MetadataEditFragment) f).getDialog() != null
                    && ((MetadataEditFragment) f).getDialog().isShowing()) return (MetadataEditFragment) f;
        }
        return null;
    }

    /**
     * Searches only the laid-out rows, matching on the label text, and fills that row's edit
     * field; if no row has the label, an AssertionError fails the test.
     */
    private static void type(RecyclerView rows, String label, String value) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView key = rows.getChildAt(i).findViewById(R.id.tv_label);
            if (label.contentEquals(key.getText())) {
                ((EditText) rows.getChildAt(i).findViewById(R.id.et_edit_field)).setText(value);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void editedTagsAreWrittenToTheOutput() {
        Application app = RuntimeEnvironment.getApplication();
        File dir = PickedFiles.folder("TagClips");
        // Uses ffmpeg's lavfi sine source for 2 seconds and writes title and album tags into the
        // clip.
        FfmpegClips.make(new File(dir, "tagged.mp3"), "-f", "lavfi", "-i", "sine=duration=2",
                "-metadata", "title=Old title", "-metadata", "album=Kept album");
        screen = PickedFiles.start(AudioConverterActivity.class, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER,
                true, dir, "tagged.mp3");
        AudioConverterActivity activity = screen.get();
        waitFor("the probe to fill the options", 30000,
                () -> ((TextView) activity.findViewById(R.id.tv_sample_rate_selector)).getText().toString().matches("\\d+.*"));

        // editing tags is a pro feature
        BillingManager.getInstance().getBillingClient(activity);
        BillingClient.recordTestPurchase("monthly_pack_with_trial");
        activity.findViewById(R.id.tv_metadata_selector).performClick();
        waitFor("the metadata sheet", 5000, () -> sheet(activity) != null);
        RecyclerView rows = sheet(activity).getDialog().findViewById(R.id.rv_metadata_items);
        // The sheet lays out four rows; the first holds the source title.
        waitFor("its rows", 5000, () -> rows.getChildCount() == 4);
        EditText title = rows.getChildAt(0).findViewById(R.id.et_edit_field);
        assertEquals("the source's tags are shown", "Old title", title.getText().toString());
        type(rows, "Title", "New title");
        type(rows, "Artist", "Some artist");
        sheet(activity).getDialog().findViewById(R.id.ib_ok).performClick();
        // The sheet must be gone before convert is pressed.
        waitFor("the sheet to close", 5000, () -> sheet(activity) == null);

        activity.findViewById(R.id.convert_btn).performClick();
        // Idling runs the queued show of the save-as dialog, which then becomes the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog saveAs = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) saveAs.findViewById(R.id.editText)).setText("retagged");
        saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric records started services without running them, so the test takes the
        // recorded intent, builds the service itself and calls startCommand with flags 0 and
        // startId 1.
        waitFor("the job to start the processing service", 20000, () -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BatchProcessingService.class, service).create().startCommand(0, 1);
        // This is the only job, because tearDown resets the manager after each test.
        BatchProcess job = BatchProcessManager.getInstance().getAllProcesses().get(0);
        waitFor("the conversion", 60000, () -> job.getStatusCode() == BatchProcess.StatusCode.SUCCESSFUL);
        File out = new File(job.getProcessingInfo().getOutputFilePath());
        // The output keeps the typed name; its extension is set by the converter.
        assertTrue(out.getName(), out.getName().startsWith("retagged."));

        assertEquals("New title", FfmpegClips.probe(out, null, "format_tags=title"));
        assertEquals("Some artist", FfmpegClips.probe(out, null, "format_tags=artist"));
        // Album was never edited, so its value must carry over from the source.
        assertEquals("Kept album", FfmpegClips.probe(out, null, "format_tags=album"));
    }

    @Test
    public void aRowReusedForAnotherTagLeavesTheFirstTagAlone() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the app theme on the application context before the adapter inflates a row with it.
        app.setTheme(R.style.AppTheme);
        Metadata2 tags = new Metadata2();
        tags.putValue(Metadata2.TITLE, "T");
        tags.putValue(Metadata2.ALBUM, "L");
        MetadataAdapter adapter = new MetadataAdapter(app);
        adapter.setMetadata(tags);
        // Each edit is written back into tags under the key the listener reports.
        adapter.setValueListener(tags::putValue);
        MetadataAdapter.MetadataViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // The same holder is bound first to TITLE and then to ALBUM, as RecyclerView does when it
        // reuses a row.
        adapter.onBindViewHolder(row, tags.getKeys().indexOf(Metadata2.TITLE));
        adapter.onBindViewHolder(row, tags.getKeys().indexOf(Metadata2.ALBUM));
        row.editField.setText("New album");
        // The edit must reach only ALBUM; TITLE keeps "T", so the earlier binding must not still
        // write to TITLE.
        assertEquals("T", tags.getValue(Metadata2.TITLE));
        assertEquals("New album", tags.getValue(Metadata2.ALBUM));
    }
}
