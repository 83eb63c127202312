/*
 * Checks which output formats the audio cutter's save dialog marks as pro. The result depends on
 * the rewarded flag in the dialog's arguments and on the purchases recorded in BillingClient. Each
 * check shows a new AudioControllerDialog in a bare host activity, lets the main looper run its
 * setup, collects the names of formats whose isPro is true, then dismisses the dialog.
 * BillingClient's static instance is cleared by reflection before and after each test, so a client
 * built in one test does not carry into another.
 */
package app.pritedor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.model.StreamItem;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.billing.BillingManager;
import billing.core.BillingClient;

/**
 * The pro-format gate of the audio cutter's save dialog, as billing leaves the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioControllerDialogTest {

    @Before
    public void setUp() throws Exception {
        resetBillingClient();
        User.instance.setType(User.Type.FREE);
    }

    @After
    public void tearDown() throws Exception {
        BillingClient.clearTestPurchases();
        resetBillingClient();
        User.instance.setType(User.Type.FREE);
    }

    /**
     * Writes null into BillingClient's private static field named instance. setAccessible is
     * needed to write a private field from outside its class, and the null receiver is allowed
     * because the field is static.
     */
    private static void resetBillingClient() throws Exception {
        Field instance = BillingClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The audio cutter screen's part: it takes the save request.
     */
    public static class Host extends AppCompatActivity implements AudioControllerDialog.SaveRequestListener {
        /**
         * Left empty because these checks only read the dialog's format list and never trigger a
         * save.
         */
        @Override
        public void onSaveRequested(String fileName, String format, String originalBitrate, String selectedBitrate) {
        }
    }

    private static List<String> lockedFormats(AppCompatActivity activity, boolean rewarded) {
        Bundle args = new Bundle();
        // These are the arguments the dialog is built from. REWARDED_FOR_FORMAT carries whether an
        // ad was watched for this save.
        args.putString("SELECTED_FORMAT", "wav");
        args.putString("CURRENT_AUDIO_BIT_RATE", "Original");
        args.putString("ORIGINAL_FILE_NAME", "song");
        args.putSerializable("PROCESSOR_TYPE", ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
        args.putBoolean("REWARDED_FOR_FORMAT", rewarded);
        AudioControllerDialog dialog = new AudioControllerDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "save");
        // Idling lets the show transaction and the dialog's setup run, so formats is filled before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> locked = new ArrayList<>();
        for (StreamItem format : dialog.formats) {
            if (format.isPro()) locked.add(format.getName());
        }
        // Dismissing and idling before returning leaves no dialog behind for the next call in the
        // same activity.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return locked;
    }

    @Test
    public void proFormatsOpenOnlyToSubscriptionOrReward() {
        AppCompatActivity activity = Robolectric.buildActivity(Host.class).setup().get();
        // The billing client is created for the host activity and given looper time before the
        // first dialog is shown.
        BillingManager.getInstance().getBillingClient(activity);
        shadowOf(Looper.getMainLooper()).idle();

        // unpaid: mp3, aac and the source format (wav) stay free
        assertEquals(List.of("ac3", "ogg", "flac", "mp4"), lockedFormats(activity, false));
        // a watched ad unlocks them for this save
        assertEquals(List.of(), lockedFormats(activity, true));

        // An ad-remover purchase alone must leave the same four formats locked. Only the later
        // monthly pack purchase opens them all.
        BillingClient.recordTestPurchase("com.draranor.audio_video_manager_ad_remover_for_one_month");
        assertEquals("removing ads unlocks no format", List.of("ac3", "ogg", "flac", "mp4"), lockedFormats(activity, false));

        BillingClient.recordTestPurchase("monthly_pack_with_trial");
        assertEquals(List.of(), lockedFormats(activity, false));
    }
}
