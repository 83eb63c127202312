/*
 * Runs two Robolectric tests. The first generates a clip, starts VideoConverterActivity through
 * PickedFiles and waits for the probe. It then checks that the custom resolution entry needs a
 * purchase and that out-of-range input is refused before a valid size is picked. The second binds
 * one adapter row twice. tearDown shuts the activity and clears test purchases.
 */
package app.about;

import static com.draranor.audio_video_manager.activity.PickedFiles.pause;
import static com.draranor.audio_video_manager.activity.PickedFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.draranor.audio_video_manager.activity.PickedFiles;
import com.draranor.audio_video_manager.activity.VideoConverterActivity;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.FfmpegClips;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.billing.BillingManager;
import app.media.adapters.BottomListAdapter;
import billing.core.BillingClient;

/**
 * The option sheet as the video converter's resolution selector opens it, with its custom
 * resolution entry.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomListDialogTest {

    /**
     * Kept in a field so tearDown can destroy the activity even when an assertion fails halfway.
     */
    private ActivityController<VideoConverterActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        // Without this, the subscription recorded in the first test would make later tests run as
        // a subscriber.
        BillingClient.clearTestPurchases();
    }

    /**
     * Returns the sheet only while its dialog is showing, or null otherwise, so it serves both to
     * wait for the sheet and to check that it closed.
     */
    private static BottomListDialog openSheet(VideoConverterActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomListDialog && ((BottomListDialog) f).getDialog() != null
                    && ((BottomListDialog) f).getDialog().isShowing()) return (BottomListDialog) f;
        }
        return null;
    }

    @Test
    public void customResolutionOutOfRangeIsRefusedAndAValidOneIsPicked() {
        File dir = PickedFiles.folder("ResClips");
        FfmpegClips.videoClip(new File(dir, "res_clip.mp4"));
        screen = PickedFiles.start(VideoConverterActivity.class, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                false, dir, "res_clip.mp4");
        VideoConverterActivity activity = screen.get();
        TextView resolution = activity.findViewById(R.id.resolution_selector2);
        // The test waits for the probe to fill in the source resolution before touching the
        // selector; 30 seconds leaves it time.
        waitFor("the probe to show the source resolution", 30000, () -> "240P".contentEquals(resolution.getText()));

        resolution.performClick();
        waitFor("the resolution sheet", 5000, () -> openSheet(activity) != null);
        BottomListDialog sheet = openSheet(activity);
        TextView custom = sheet.getDialog().findViewById(R.id.custom_value);
        assertEquals(activity.getString(R.string.add_custom_resolution_underlined), custom.getText().toString());

        // a free user gets the purchase prompt, not the entry
        Dialog before = ShadowDialog.getLatestDialog();
        custom.performClick();
        pause();
        assertTrue("the purchase prompt is shown",
                sheet.getDialog().findViewById(R.id.purchase_prompt_container).getVisibility() == View.VISIBLE
                        || sheet.getDialog().findViewById(R.id.purchase_prompt_container_v2).getVisibility() == View.VISIBLE);
        // The latest dialog is unchanged, proving the click opened no custom entry dialog for a
        // free user.
        assertSame(before, ShadowDialog.getLatestDialog());

        // a subscriber gets it
        BillingManager.getInstance().getBillingClient(activity);
        // Idling the main looper after recording the purchase lets queued main-thread work run
        // before the click.
        BillingClient.recordTestPurchase("monthly_pack_with_trial");
        shadowOf(Looper.getMainLooper()).idle();
        custom.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue("the custom resolution dialog is shown", shown instanceof AlertDialog && shown.isShowing());
        AlertDialog entry = (AlertDialog) shown;
        EditText width = entry.findViewById(R.id.customWidthField);
        EditText height = entry.findViewById(R.id.customHeightField);

        // above the 8000 limit: refused, the dialog stays
        width.setText("9000");
        // Width 9000 with an empty height: the click must be refused, leaving the dialog open with
        // an error on the width field and the selector unchanged.
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isShowing());
        assertEquals(activity.getString(R.string.too_high_res), String.valueOf(width.getError()));
        assertEquals("240P", resolution.getText().toString());

        // A size within the limit; the selector is expected to show its height, so 160 by 120
        // reads "120P".
        width.setText("160");
        height.setText("120");
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pause();
        assertFalse(entry.isShowing());
        assertEquals("the custom value is picked and returned to the screen", "120P", resolution.getText().toString());
        // Picking a custom value closes the sheet as well as the entry dialog.
        assertEquals(null, openSheet(activity));
    }

    @Test
    public void aRowReusedForAnOptionWithoutHintHidesTheHint() {
        Application app = RuntimeEnvironment.getApplication();
        // The adapter's rows are inflated from this application, so its theme is set to the app
        // theme first.
        app.setTheme(R.style.AppTheme);
        // As the video converter's codec options: only the chosen codec carries a hint.
        BottomListAdapter adapter = new BottomListAdapter(app, "", true);
        // Only the first item has a hint as its last argument; the second's is empty.
        adapter.addItems(new ArrayList<>(List.of(new StreamItem("h264", "", "", false, " ( Recommended )"),
                new StreamItem("mpeg4", "", "", false, ""))));
        BottomListAdapter.BottomItemViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // Binding the same holder to the item with a hint and then to the one without mimics a
        // recycled row.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.video_codec_hint_recommend).getVisibility());
    }
}
