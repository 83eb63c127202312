package com.draranor.audio_video_manager.activity;

import static com.draranor.audio_video_manager.batch_processing.BatchQueueTest.await;
import static com.draranor.audio_video_manager.batch_processing.BatchQueueTest.ffmpegInfo;
import static com.draranor.audio_video_manager.batch_processing.BatchQueueTest.idle;
import static com.draranor.audio_video_manager.batch_processing.BatchQueueTest.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.adController.RewardedAdManager;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessManager;
import com.draranor.audio_video_manager.batch_processing.service.BatchProcessingService;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.video_converter_compressor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import app.dialogutils.AppConstants;

/**
 * The batch quota of a free user and the reward that raises it, on the audio converter as the
 * picker starts it. A class of its own, so its JVM holds only its own service.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchQuotaRewardTest {

    @After
    public void tearDown() {
        BatchProcessManager.getInstance().reset();
        AppConstants.isProcessing = false;
        AppConstants.setActiveTaskCount(0);
    }

    /**
     * Three files are over the free limit of two: the start is refused with the purchase prompt.
     * The reward a shown ad grants raises the batch quota; the same start is then queued, the one
     * service the batch list starts converts all three, and the batch takes its extra file out of
     * the raised quota.
     */
    @Test
    public void batchOverTheFreeQuotaRunsAfterTheGrantedReward() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User.instance.setType(User.Type.FREE);
        // the server's answer that the batch prompt may offer a rewarded ad, as a config cycle caches it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("can_reward_batch_process", true).commit();
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        long limit = config.getMaxAllowedBatchProcess(app);
        int raise = config.getBatchLimitIncreaseFactor(app);
        assertEquals(2, limit);
        String[] names = {"quota_1.wav", "quota_2.wav", "quota_3.wav"};
        for (String name : names) tone(name, 1);
        ActivityController<AudioConverterActivity> screen = PickedFiles.start(AudioConverterActivity.class,
                ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, true, PickedFiles.folder("Music"), names);
        AudioConverterActivity activity = screen.get();
        View convert = activity.findViewById(R.id.convert_btn);
        await(convert::hasOnClickListeners, 30000);

        convert.performClick();
        idle();
        View prompt = activity.findViewById(R.id.purchase_prompt_container).getVisibility() == View.VISIBLE
                ? activity.findViewById(R.id.purchase_prompt_container) : activity.findViewById(R.id.purchase_prompt_container_v2);
        assertEquals("refused: the purchase prompt", View.VISIBLE, prompt.getVisibility());
        assertEquals(activity.getString(R.string.limit_crossed_msg, 0),
                ((TextView) prompt.findViewById(R.id.tv_purchase_prompt_title)).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no Save-as dialog", dialog == null || !dialog.isShowing());
        assertEquals(0, BatchProcessManager.getInstance().getProcessCount());

        // Watch the ad; the stand-in has no fill, so the grant a shown ad makes is run here: the
        // action the screen handed the rewarded-ad manager.
        View watchAd = prompt.findViewById(R.id.btn_watch_ad);
        assertEquals(View.VISIBLE, watchAd.getVisibility());
        watchAd.performClick();
        idle();
        Field action = RewardedAdManager.class.getDeclaredField("rewardAction");
        action.setAccessible(true);
        Runnable grant = (Runnable) action.get(activity.rewardedAdManager);
        assertNotNull("the screen set a reward action", grant);
        grant.run();
        assertEquals(User.Type.FREE, User.instance.getType());
        assertEquals("the batch quota is raised", raise, AppConstants.getActiveTaskCount());
        // a user's pause: the screen ignores a second tap within a second
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        convert.performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 30000);
        AlertDialog saveAs = (AlertDialog) ShadowDialog.getLatestDialog();
        saveAs.findViewById(R.id.original_file_name_check).performClick();
        saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null, 30000);
        List<BatchProcess> entries = BatchProcessManager.getInstance().getAllProcesses();
        assertEquals("accepted: all three queued", 3, entries.size());

        Intent listIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(BatchListActivity.class.getName(), listIntent.getComponent().getClassName());
        ActivityController<BatchListActivity> list = Robolectric.buildActivity(BatchListActivity.class, listIntent).setup();
        // the list starts the queue's service once; this test creates that one instance only
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(BatchProcessingService.class.getName(), serviceIntent.getComponent().getClassName());
        assertNull("one service start", shadowOf(app).peekNextStartedService());
        ServiceController<BatchProcessingService> service =
                Robolectric.buildService(BatchProcessingService.class, serviceIntent).create().startCommand(0, 1);

        await(() -> BatchProcessManager.getInstance().isComplete(), 120000);
        for (BatchProcess entry : entries) {
            assertEquals(entry.getStatusDetails(), BatchProcess.StatusCode.SUCCESSFUL, entry.getStatusCode());
            File out = new File(entry.getProcessingInfo().getOutputFilePath());
            assertTrue(out.getPath(), out.getPath().startsWith(AppConstants.musicDir + AppConstants.audioConverterDir + "quota_"));
            assertTrue(ffmpegInfo(out), ffmpegInfo(out).contains("Duration: 00:00:01"));
        }
        assertEquals("the batch used one rewarded slot", raise - (3 - limit), AppConstants.getActiveTaskCount());
        service.destroy();
        list.pause().stop().destroy();
        screen.pause().stop().destroy();
    }
}
