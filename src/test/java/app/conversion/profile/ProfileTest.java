/*
 * Drives the video converter screen under Robolectric to check that a subscriber can create a
 * conversion profile, find it again after the screen is reopened, rename it and delete it, with
 * every change written to conversion_profiles.json in the app's files directory. open() restarts
 * the activity on the generated clip, waits for the probe, then starts billing and records a
 * monthly subscription. The other helpers poll with waitFor: for the showing selector dialog, for
 * the editor in fragment_container, for a set number of laid-out rows, and for the stored JSON.
 * The fields carry the current screen and the clip folder between open() calls, so dir must be set
 * before the first call.
 */
package app.conversion.profile;

import static com.draranor.audio_video_manager.activity.PickedFiles.pause;
import static com.draranor.audio_video_manager.activity.PickedFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager.activity.PickedFiles;
import com.draranor.audio_video_manager.activity.VideoConverterActivity;
import com.draranor.audio_video_manager.processorFactory.FfmpegClips;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import app.about.ProfileEditFragment;
import app.billing.BillingManager;
import billing.core.BillingClient;

/**
 * Conversion profiles as the video converter offers them to a subscriber: made in
 * ProfileEditFragment, kept for the next visit, listed by ProfileSelectorFragment, edited and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The live activity controller; open() and tearDown() destroy it before anything replaces it,
     * so only one screen exists at a time.
     */
    private ActivityController<VideoConverterActivity> screen;
    /**
     * Folder holding the clip, passed to PickedFiles.start on every open().
     */
    private File dir;

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        // Drops the recorded subscription so that a later test starts as a free user.
        BillingClient.clearTestPurchases();
    }

    private VideoConverterActivity open() {
        // The previous screen is torn down first, so a second visit is a fresh activity that must
        // load the saved profiles.
        if (screen != null) screen.pause().stop().destroy();
        screen = PickedFiles.start(VideoConverterActivity.class, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                false, dir, "profile_clip.mp4");
        VideoConverterActivity activity = screen.get();
        TextView resolution = activity.findViewById(R.id.resolution_selector2);
        // The resolution selector only shows 240P once the clip has been probed, so the wait
        // allows up to 30 seconds.
        waitFor("the probe to show the source resolution", 30000, () -> "240P".contentEquals(resolution.getText()));
        // Billing is started lazily here; a purchase is recorded only after the client exists, the
        // same order BillingManagerTest uses.
        BillingManager.getInstance().getBillingClient(activity);
        BillingClient.recordTestPurchase("monthly_pack_with_trial");
        pause();
        return activity;
    }

    /**
     * Returns the selector only while its dialog is showing and null otherwise, so a dismissed
     * fragment still held by the manager is ignored and waitFor can poll on the result.
     */
    private static ProfileSelectorFragment selector(VideoConverterActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileSelectorFragment && ((ProfileSelectorFragment) f).getDialog() != null
                    && ((ProfileSelectorFragment) f).getDialog().isShowing()) return (ProfileSelectorFragment) f;
        }
        return null;
    }

    private static Dialog openSelector(VideoConverterActivity activity) {
        activity.findViewById(R.id.conversion_profile_selector).performClick();
        // The click shows the dialog asynchronously, so this polls for up to 5 seconds.
        waitFor("the profile list", 5000, () -> selector(activity) != null);
        return selector(activity).getDialog();
    }

    /**
     * Polls the stored file for up to 20 seconds. A read that fails, for example because the file
     * is not written yet, counts as not done and the wait goes on.
     */
    private void awaitStored(String what, Predicate<String> done) {
        File file = new File(screen.get().getFilesDir(), "conversion_profiles.json");
        waitFor(what, 20000, () -> {
            try {
                return done.test(new String(Files.readAllBytes(file.toPath())));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Waits until fragment_container holds a ProfileEditFragment whose view has been created, so
     * the fields below can be found.
     */
    private static View editor(VideoConverterActivity activity) {
        waitFor("the profile editor", 5000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ProfileEditFragment && activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView() != null);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /**
     * getChildCount counts laid-out row views rather than adapter items, so the wait lasts until
     * exactly count rows are on screen.
     */
    private static RecyclerView rows(Dialog list, int count) {
        RecyclerView rows = list.findViewById(R.id.rv_profiles);
        waitFor(count + " rows", 5000, () -> rows.getChildCount() == count);
        return rows;
    }

    @Test
    public void savedProfileIsListedEditedAndDeleted() throws Exception {
        // The clip must exist in dir before open() starts the screen on it.
        dir = PickedFiles.folder("ProfileClips");
        FfmpegClips.videoClip(new File(dir, "profile_clip.mp4"));
        VideoConverterActivity activity = open();
        TextView profileLabel = activity.findViewById(R.id.conversion_profile_selector);

        Dialog list = openSelector(activity);
        // With no profiles stored yet, the list shows its info message.
        assertEquals(View.VISIBLE, list.findViewById(R.id.info_message).getVisibility());
        list.findViewById(R.id.btn_create_profile).performClick();
        View editor = editor(activity);
        EditText name = editor.findViewById(R.id.et_name);
        // a blank name is refused
        name.setText("  ");
        editor.findViewById(R.id.btn_done).performClick();
        // The error is set on the name field itself and the editor stays open, so the same field
        // then takes a valid name.
        assertEquals(activity.getString(R.string.enter_a_valid_name), String.valueOf(name.getError()));
        name.setText("My profile");
        editor.findViewById(R.id.btn_done).performClick();
        // Storage is checked by the file content, which must contain the new name.
        awaitStored("the profile to be stored", json -> json.contains("My profile"));
        assertEquals("the new profile is applied", "My profile", profileLabel.getText().toString());

        // a later visit lists it; an edit is stored too
        activity = open();
        // The reopened screen must list exactly the one saved profile.
        RecyclerView rows = rows(openSelector(activity), 1);
        assertEquals("My profile", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.btn_edit).performClick();
        editor = editor(activity);
        name = editor.findViewById(R.id.et_name);
        assertEquals("My profile", name.getText().toString());
        name.setText("Renamed");
        editor.findViewById(R.id.btn_done).performClick();
        // The rename replaces the stored entry rather than adding a new one, so the old name must
        // be gone.
        awaitStored("the edit to be stored", json -> json.contains("Renamed") && !json.contains("My profile"));

        pause();
        list = openSelector(activity);
        rows = rows(list, 1);
        assertEquals("Renamed", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        // Idling runs the queued show of the confirmation dialog, which then becomes the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirmation the adapter is empty and the empty-state message returns.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.info_message).getVisibility());
        // An empty profile list is stored as exactly "[]".
        awaitStored("the deletion to be stored", json -> json.equals("[]"));
    }
}
