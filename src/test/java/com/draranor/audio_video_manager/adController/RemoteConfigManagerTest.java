/*
 * Checks RemoteConfigManager against the app's default table under Robolectric, with Firebase
 * Remote Config running for real. Each test starts a fetch cycle through initRemoteConfig and then
 * waits by thread name for the threads that cycle starts, idling the main looper between the joins
 * so work queued on it can run. The first test reads every getter into a map keyed by its config
 * key and compares each value, as text, with AdConfig.getDefaultConfig(), then checks the stored
 * ad ids the same way. The second clears Firebase's defaults, runs a second cycle and expects the
 * app's defaults to be back in place.
 */
package com.draranor.audio_video_manager.adController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    /**
     * getAllStackTraces lists only live threads, so a thread that has already ended is skipped.
     * With no match the method returns at once.
     */
    private static void joinThread(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName())) {
                // join with a timeout does not throw when time runs out; it simply returns after
                // ten seconds at most.
                thread.join(10000);
            }
        }
    }

    @Test
    public void gettersAnswerTheAppDefaultsAfterAFetch() throws Exception {
        // A plain Activity is enough here; it serves both as the starting screen and as the
        // context passed to every getter.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity;
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        // as the screens start it: a fetch cycle on its own threads
        config.initRemoteConfig(activity);
        // The init thread is joined first, the main looper idled, and only then the parse thread
        // joined; the assertions that follow depend on all three steps having run.
        joinThread("KPInitConfig");
        shadowOf(Looper.getMainLooper()).idle();
        joinThread("KPParseConfig");

        // A LinkedHashMap keeps the reads in the order they are made, and each key is the
        // default-table key its value is checked against.
        Map<String, Object> read = new LinkedHashMap<>();
        read.put("max_allowed_batch_process", config.getMaxAllowedBatchProcess(context));
        read.put("max_allowed_free_merge", config.getMaxAllowedFreeMerge(context));
        read.put("batch_limit_increase_factor", config.getBatchLimitIncreaseFactor(context));
        read.put("merge_file_cnt_limit_increase_factor", config.getMergeFileCntLimitIncreaseFactor(context));
        read.put("can_reward_batch_process", config.isCanRewardBatchProcess(context));
        read.put("can_rewarded_feature", config.isCanRewardedFeature(context));
        read.put("can_reward_on_app_share", config.isCanRewardOnAppShare(context));
        read.put("app_share_reward_point", config.getAppShareRewardPoint(context));
        read.put("purchase_screen_frequency", config.getPurchaseScreenFrequency(context));
        read.put("purchase_screen_on_app_start_freq", config.getPurchaseScreenOnAppStartFreq(context));
        read.put("interstitial_ad_frequency_audio", config.getInterstitialAdFrequencyAudio(context));
        read.put("rate_us_frequency", config.getRateUsFrequency(context));
        read.put("rate_frequency_after_feedback", config.getRateFrequencyAfterFeedback(context));
        read.put("min_rating_for_enable_play", config.getMinRatingForEnablePlay(context));
        read.put("join_fb_session_freq", config.getJoinFbSessionFreq(context));
        read.put("keep_processing_screen_on", config.isKeepProcessingScreenOn(context));
        read.put("can_show_iap_review", config.isCanShowIapReview(context));
        read.put("can_show_new_rating_dialog", config.isCanShowNewRatingDialog(context));
        read.put("can_use_media_api", config.isCanUseMediaApi(context));
        read.put("can_show_ad_for_media_api", config.isCanShowAdForMediaApi(context));
        read.put("can_use_yuvj420_pix_fmt", config.isCanUseYuvj420PixFmt(context));
        read.put("gift_box_product", config.getGiftBoxProduct(context));
        read.put("can_show_in_app_gift_box", config.isCanShowInAppGiftBox(context));
        read.put("vcon1_can_show_introductory_product", config.isVcon1CanShowIntroductoryProduct(context));
        read.put("video_merger_default_ratio_resolution_is_original", config.isVideoMergerDefaultRatioIsOriginal(context));
        read.put("vcon_force_maintain_ratio", config.isVconForceMaintainRatio(context));
        read.put("video_rotation_parse_priority", config.getVideoRotationParsePriority(context));
        read.put("sale_banner_config", config.getSaleBannerConfig(context));
        read.put("vcon1_app_promo_config", config.getAppPromoConfigJson(context));
        read.put("can_show_player_in_audio_converter", config.isCanShowPlayerInAudioConverter(context));
        read.put("can_show_player_in_video_to_audio", config.isCanShowPlayerInVideoToAudio(context));
        read.put("file_info_extraction_timeout", config.getFileInfoExtractionTimeout(context));
        read.put("retry_cnt_to_info_extraction", config.getRetryCountToInfoExtraction(context));
        read.put("wait_time_to_retry_info_extraction", config.getWaitTimeToRetryInfoExtraction(context));
        // This key comes from the AdConfig constant, not a literal, so the lookup matches whatever
        // the table uses.
        read.put(AdConfig.limitBugReportToVersion, config.getLimitBugReportToVersion(context));
        read.put("force_show_cross_banner_frequency", config.getForceShowCrossBannerFrequency(context));
        read.put("force_show_cross_native_frequency", config.getForceShowCrossNativeFrequency(context));
        read.put("force_show_cross_interstitial_frequency", config.getForceShowCrossInterstitialFrequency(context));
        read.put("vcon1_can_init_ads", config.isVcon1CanInitAds(context));
        read.put("vcon1_can_show_ads", config.isVcon1CanShowAds(context));
        read.put("vcon1_can_show_banner_ad", config.isVcon1CanShowBannerAd(context));
        read.put("vcon1_can_show_cross_banner_ad", config.isVcon1CanShowCrossBannerAd(context));
        read.put("vcon1_can_show_cross_native_ad", config.isVcon1CanShowCrossNativeAd(context));
        read.put("vcon1_can_show_cross_interstitial_ad", config.isVcon1CanShowCrossInterstitialAd(context));
        read.put("vcon1_can_show_cross_rewarded_ad", config.isVcon1CanShowCrossRewardedAd(context));
        read.put("vcon1_can_load_native_ad", config.isVcon1CanLoadNativeAd(context));
        read.put("vcon1_can_show_native_ad", config.isVcon1CanShowNativeAd(context));
        read.put("vcon1_can_load_interstitial_ad", config.isVcon1CanLoadInterstitialAd(context));
        read.put("vcon1_can_show_interstitial_ad", config.isVcon1CanShowInterstitialAd(context));
        read.put("vcon1_can_load_rewarded_ad", config.isVcon1CanLoadRewardedAd(context));
        read.put("vcon1_can_show_rewarded_ad", config.isVcon1CanShowRewardedAd(context));
        read.put("vcon1_can_skip_interstitial_ad_for_reward", config.isVcon1CanSkipInterstitialForReward(context));
        read.put("vcon1_can_show_interstitial_ad_before_file_selection", config.isVcon1CanShowInterstitialBeforeFileSelection(context));
        read.put("vcon1_can_show_interstitial_ad_after_file_selection", config.isVcon1CanShowInterstitialAfterFileSelection(context));
        read.put("vcon1_can_show_interstitial_ad_before_process_starts", config.isVcon1CanShowInterstitialBeforeProcessStarts(context));
        read.put("vcon1_can_show_interstitial_ad_after_process_starts", config.isVcon1CanShowInterstitialAfterProcessStarts(context));
        read.put("vcon1_can_show_interstitial_ad_after_process_ends", config.isVcon1CanShowInterstitialAfterProcessEnds(context));
        read.put("vcon1_can_show_interstitial_ad_for_long_process", config.isVcon1CanShowInterstitialForLongProcess(context));
        read.put("vcon1_can_show_cross_promo_only_for_long_process", config.isVcon1CanShowCrossPromoOnlyForLongProcess(context));
        read.put("vcon1_ms_threshold_for_showing_interstitial_ad", config.getVcon1MsThresholdForInterstitialAd(context));
        read.put("vcon1_initial_selected_product_option", config.getInitialSelectedProductOption(context));
        read.put("vcon1_can_show_weekly_trial_product", config.isVcon1CanShowWeeklyTrialProduct(context));
        read.put("vcon1_can_show_weekly_without_trial_product", config.isVcon1CanShowWeeklyWithoutTrialProduct(context));
        read.put("vcon1_can_show_monthly_trial_product", config.isVcon1CanShowMonthlyTrialProduct(context));
        read.put("vcon1_can_show_monthly_without_trial_product", config.isVcon1CanShowMonthlyWithoutTrialProduct(context));
        read.put("vcon1_can_show_yearly_trial_product", config.isVcon1CanShowYearlyTrialProduct(context));
        read.put("vcon1_can_show_yearly_without_trial_product", config.isVcon1CanShowYearlyWithoutTrialProduct(context));
        read.put("vcon1_can_show_yearly_introductory_product", config.isVcon1CanShowYearlyIntroductoryProduct(context));
        read.put("vcon1_purchase_screen_variant", config.getVcon1PurchaseScreenVariant(context));

        // The defaults table is the expected side for every key read above.
        Map<String, Object> defaults = AdConfig.getDefaultConfig();
        for (Map.Entry<String, Object> entry : read.entrySet()) {
            // Both sides go through String.valueOf, so a number read as a different boxed type
            // still matches; a key missing from the table reads as "null" and fails unless the
            // getter also gives null.
            assertEquals(entry.getKey(), String.valueOf(defaults.get(entry.getKey())), String.valueOf(entry.getValue()));
        }
        // Each listed ad id is looked up under the key getAdIdKey builds for it, and compared
        // without conversion to text, so the value types must match as well.
        for (int adId : new int[]{111, 112, 113, 114, 115, 116, 222, 223, 224, 225, 226}) {
            assertEquals(AdConfig.getAdIdKey(adId), defaults.get(AdConfig.getAdIdKey(adId)), config.getStoredAdId(context, adId));
        }
    }

    /**
     * A fetch that activates nothing new ends the cycle: a screen opened later (purchase screen,
     * option sheet) starts a new one, which sets the app's defaults again.
     */
    @Test
    public void laterScreenStartsANewCycleAfterAFetchWithoutChanges() throws Exception {
        // The first cycle runs to completion before the second starts, so the second begins after
        // a fetch with nothing new to activate.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        config.initRemoteConfig(activity);
        joinThread("KPInitConfig");
        shadowOf(Looper.getMainLooper()).idle();

        // Replaces Firebase's in-memory defaults with an empty map; only the second cycle can then
        // make the support address read as the app's default again.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(new HashMap<>());
        config.initRemoteConfig(activity);
        joinThread("KPInitConfig");
        shadowOf(Looper.getMainLooper()).idle();
        // The support email key stands in for the whole table: it matches only if the new cycle
        // set the defaults again.
        assertEquals(AdConfig.getDefaultConfig().get(AdConfig.supportEmailAddress),
                FirebaseRemoteConfig.getInstance().getString(AdConfig.supportEmailAddress));
    }
}
