/*
 * Copies values from Firebase Remote Config into the app's default SharedPreferences and serves
 * them back through typed getters that have built-in fallbacks. A call to initRemoteConfig, unless
 * a cycle is already running, starts a background thread that configures the shared
 * FirebaseRemoteConfig instance, installs in-app defaults from AdConfig and calls
 * fetchAndActivate. When that task reports newly activated values, a second background thread runs
 * the cache methods one after another, most of them reading one parameter and committing it under
 * the same key, and then clears the loading flag. The static lock guards both singleton creation
 * and that flag, and the init thread must set the remoteConfig field before any cache method runs.
 * The getters read only preferences, so they work before any fetch and afterwards return the last
 * cached values.
 */
package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import promo.recommend.PromoApp;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance. The private constructor below prevents a second instance,
 * which would keep its own remoteConfig field that stays null until its own init runs.
 */
public class RemoteConfigManager {

    /**
     * Variant codes passed to AdConfig.buildAdKey to build per-variant key names.
     * cacheAdIdsForVariant runs once for each code, and only the VARIANT_B run also caches the
     * native banner id.
     */
    private static final int VARIANT_A = 11;
    private static final int VARIANT_B = 22;

    /**
     * Each key string in this block is used twice: as the Remote Config parameter name that a
     * cache method reads, and as the SharedPreferences key that the value is stored under and that
     * its getter later reads. Changing a string changes both lookups at once, and values already
     * cached under the old string are no longer read.
     */
    private static final String APP_ID = "app_id";
    private static final String BANNER_ID = "banner_id";
    private static final String INTERSTITIAL_ID = "interstitial_id";
    private static final String NATIVE_ID = "native_id";
    private static final String NATIVE_BANNER_ID = "native_banner_id";
    private static final String REWARDED_VIDEO_ID = "rewarded_video_id";

    private static final String SHOW_NATIVE_AD = "show_native_ad";
    private static final String PURCHASE_SCREEN_FREQUENCY = "purchase_screen_frequency";
    private static final String PURCHASE_SCREEN_ON_APP_START_FREQ = "purchase_screen_on_app_start_freq";
    private static final String INTERSTITIAL_AD_FREQUENCY = "interstitial_ad_frequancy";
    private static final String INTERSTITIAL_AD_FREQUENCY_AUDIO = "interstitial_ad_frequency_audio";
    private static final String RATE_US_FREQUENCY = "rate_us_frequency";
    private static final String RATE_FREQUENCY_AFTER_FEEDBACK = "rate_frequency_after_feedback";
    private static final String MAX_ALLOWED_BATCH_PROCESS = "max_allowed_batch_process";
    private static final String JOIN_FB_SESSION_FREQ = "join_fb_session_freq";
    private static final String MAX_ALLOWED_FREE_MERGE = "max_allowed_free_merge";
    private static final String MIN_RATING_FOR_ENABLE_PLAY = "min_rating_for_enable_play";
    private static final String KEEP_PROCESSING_SCREEN_ON = "keep_processing_screen_on";
    private static final String MINIMUM_ALLOWED_VERSION_CODE = "minimum_allowed_version_code";
    private static final String VIDEO_ROTATION_PARSE_PRIORITY = "video_rotation_parse_priority";
    private static final String CAN_SHOW_IAP_REVIEW = "can_show_iap_review";
    private static final String CAN_SHOW_NEW_RATING_DIALOG = "can_show_new_rating_dialog";
    private static final String CAN_REWARDED_FEATURE = "can_rewarded_feature";
    private static final String UNITY_REWARDED_AD_ID = "unity_rewarded_ad_id";
    private static final String CAN_USE_MEDIA_API = "can_use_media_api";
    private static final String CAN_USE_YUVJ420_PIX_FMT = "can_use_yuvj420_pix_fmt";
    private static final String CAN_SHOW_AD_FOR_MEDIA_API = "can_show_ad_for_media_api";
    private static final String GIFT_BOX_PRODUCT = "gift_box_product";
    private static final String CAN_SHOW_IN_APP_GIFT_BOX = "can_show_in_app_gift_box";
    private static final String VCON1_CAN_SHOW_INTRODUCTORY_PRODUCT = "vcon1_can_show_introductory_product";
    private static final String VIDEO_MERGER_DEFAULT_RATIO_RESOLUTION_IS_ORIGINAL = "video_merger_default_ratio_resolution_is_original";
    private static final String CAN_SHOW_GAME_ZOP = "can_show_game_zop";
    private static final String GAME_ZOP_IDS = "game_zop_ids";
    private static final String GAME_ZOP_FREQ_PERCENTAGE = "game_zop_freq_percentage";
    private static final String VCON_FORCE_MAINTAIN_RATIO = "vcon_force_maintain_ratio";
    private static final String FORCE_SHOW_CROSS_INTERSTITIAL_FREQUENCY = "force_show_cross_interstitial_frequency";
    private static final String FORCE_SHOW_CROSS_NATIVE_FREQUENCY = "force_show_cross_native_frequency";
    private static final String FORCE_SHOW_CROSS_BANNER_FREQUENCY = "force_show_cross_banner_frequency";
    private static final String FILE_INFO_EXTRACTION_TIMEOUT = "file_info_extraction_timeout";
    private static final String CAN_SHOW_PLAYER_IN_AUDIO_CONVERTER = "can_show_player_in_audio_converter";
    private static final String CAN_SHOW_PLAYER_IN_VIDEO_TO_AUDIO = "can_show_player_in_video_to_audio";
    private static final String VCON1_CAN_INIT_ADS = "vcon1_can_init_ads";
    private static final String VCON1_CAN_SHOW_INTERSTITIAL_AD_FOR_LONG_PROCESS = "vcon1_can_show_interstitial_ad_for_long_process";
    private static final String VCON1_CAN_SHOW_CROSS_PROMO_ONLY_FOR_LONG_PROCESS = "vcon1_can_show_cross_promo_only_for_long_process";
    private static final String VCON1_MS_THRESHOLD_FOR_SHOWING_INTERSTITIAL_AD = "vcon1_ms_threshold_for_showing_interstitial_ad";
    private static final String VCON1_CAN_SHOW_ADS = "vcon1_can_show_ads";
    private static final String MERGE_FILE_CNT_LIMIT_INCREASE_FACTOR = "merge_file_cnt_limit_increase_factor";
    private static final String VCON1_CAN_SHOW_WEEKLY_TRIAL_PRODUCT = "vcon1_can_show_weekly_trial_product";
    private static final String VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_FILE_SELECTION = "vcon1_can_show_interstitial_ad_after_file_selection";
    private static final String VCON1_CAN_SHOW_BANNER_AD = "vcon1_can_show_banner_ad";
    private static final String VCON1_CAN_SHOW_CROSS_BANNER_AD = "vcon1_can_show_cross_banner_ad";
    private static final String VCON1_CAN_SHOW_CROSS_INTERSTITIAL_AD = "vcon1_can_show_cross_interstitial_ad";
    private static final String VCON1_CAN_SHOW_CROSS_NATIVE_AD = "vcon1_can_show_cross_native_ad";
    private static final String VCON1_CAN_SHOW_CROSS_REWARDED_AD = "vcon1_can_show_cross_rewarded_ad";
    private static final String VCON1_CAN_LOAD_INTERSTITIAL_AD = "vcon1_can_load_interstitial_ad";
    private static final String VCON1_CAN_LOAD_NATIVE_AD = "vcon1_can_load_native_ad";
    private static final String VCON1_CAN_LOAD_REWARDED_AD = "vcon1_can_load_rewarded_ad";
    private static final String VCON1_CAN_SHOW_INTERSTITIAL_AD = "vcon1_can_show_interstitial_ad";
    private static final String VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_PROCESS_ENDS = "vcon1_can_show_interstitial_ad_after_process_ends";
    private static final String VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_PROCESS_STARTS = "vcon1_can_show_interstitial_ad_after_process_starts";
    private static final String VCON1_CAN_SHOW_INTERSTITIAL_AD_BEFORE_FILE_SELECTION = "vcon1_can_show_interstitial_ad_before_file_selection";
    private static final String VCON1_CAN_SHOW_INTERSTITIAL_AD_BEFORE_PROCESS_STARTS = "vcon1_can_show_interstitial_ad_before_process_starts";
    private static final String VCON1_CAN_SHOW_NATIVE_AD = "vcon1_can_show_native_ad";
    private static final String VCON1_CAN_SHOW_REWARDED_AD = "vcon1_can_show_rewarded_ad";
    private static final String VCON1_CAN_SKIP_INTERSTITIAL_AD_FOR_REWARD = "vcon1_can_skip_interstitial_ad_for_reward";
    private static final String VCON1_APP_PROMO_CONFIG = "vcon1_app_promo_config";
    private static final String APP_SHARE_REWARD_POINT = "app_share_reward_point";
    private static final String CAN_REWARD_ON_APP_SHARE = "can_reward_on_app_share";
    private static final String BATCH_LIMIT_INCREASE_FACTOR = "batch_limit_increase_factor";
    private static final String CAN_REWARD_BATCH_PROCESS = "can_reward_batch_process";
    private static final String VCON1_CAN_SHOW_MONTHLY_TRIAL_PRODUCT = "vcon1_can_show_monthly_trial_product";
    private static final String VCON1_CAN_SHOW_MONTHLY_WITHOUT_TRIAL_PRODUCT = "vcon1_can_show_monthly_without_trial_product";
    private static final String VCON1_CAN_SHOW_WEEKLY_WITHOUT_TRIAL_PRODUCT = "vcon1_can_show_weekly_without_trial_product";
    private static final String VCON1_CAN_SHOW_YEARLY_INTRODUCTORY_PRODUCT = "vcon1_can_show_yearly_introductory_product";
    private static final String VCON1_CAN_SHOW_YEARLY_TRIAL_PRODUCT = "vcon1_can_show_yearly_trial_product";
    private static final String VCON1_CAN_SHOW_YEARLY_WITHOUT_TRIAL_PRODUCT = "vcon1_can_show_yearly_without_trial_product";
    private static final String VCON1_INITIAL_SELECTED_PRODUCT_OPTION = "vcon1_initial_selected_product_option";
    private static final String VCON1_PURCHASE_SCREEN_VARIANT = "vcon1_purchase_screen_variant";
    /**
     * The stored and remote key is the literal text on the right, which reads differently from the
     * constant name; both sides of the lookup use that text.
     */
    private static final String RETRY_COUNT_TO_INFO_EXTRACTION = "retry_cnt_to_info_extraction";
    private static final String SALE_BANNER_CONFIG = "sale_banner_config";
    private static final String WAIT_TIME_TO_RETRY_INFO_EXTRACTION = "wait_time_to_retry_info_extraction";

    /**
     * Fallback for getFileInfoExtractionTimeout until a cycle stores FILE_INFO_EXTRACTION_TIMEOUT.
     * It is an int to match the getInt read there.
     */
    private static final int DEFAULT_TIMEOUT = 30000;
    /**
     * These defaults apply only in the getters, when a key has never been written. They are
     * separate from AdConfig.getDefaultConfig(), which feeds remoteConfig itself, and the
     * two sets need not agree.
     */
    private static final long DEF_PURCHASE_SCREEN_FREQ = 5L;
    private static final long DEF_PURCHASE_SCREEN_FREQ_ON_APP_START = 2L;
    private static final long DEF_RATE_US_FREQ = 2L;
    private static final long DEF_RATE_FREQ_AFTER_FEEDBACK = 5L;
    private static final long DEF_JOIN_FB_SESSION_FREQ = 15L;
    private static final long DEF_MAX_ALLOWED_BATCH_PROCESS = 2L;
    private static final long DEF_MAX_ALLOWED_FREE_MERGE = 5L;
    /**
     * These three defaults are int rather than long because their keys are written with saveInt
     * and read with getInt. SharedPreferences throws ClassCastException when a key is read as a
     * different type than the one it was stored with, so a getter's read type must always match
     * the save helper its cache method uses.
     */
    private static final int DEF_FORCE_SHOW_CROSS_INTERSTITIAL_FREQUENCY = 5;
    private static final int DEF_FORCE_SHOW_CROSS_NATIVE_FREQUENCY = 5;
    private static final int DEF_FORCE_SHOW_CROSS_BANNER_FREQUENCY = 5;

    /**
     * One monitor serves both the lazy singleton creation and every read or write of isLoading.
     * The check-and-set in initRemoteConfig therefore cannot interleave with a reset from the
     * fetch callback or from the cache thread.
     */
    private static final Object lock = new Object();
    private static RemoteConfigManager instance;
    // True while a config init/fetch/parse cycle is running
    private static boolean isLoading = false;
    /**
     * Null until the init thread assigns FirebaseRemoteConfig.getInstance(). The cache methods and
     * the getRemote helpers dereference it, so they may run only after that assignment. The
     * internal init, fetch and cache order provides this, but the public cache methods called from
     * elsewhere need the same precondition.
     */
    private FirebaseRemoteConfig remoteConfig;


    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private RemoteConfigManager() {
    }

    /**
     * Creates the instance lazily inside the lock, so two threads calling at the same moment both
     * receive the same object. Later calls still take the lock but only return the field.
     */
    public static RemoteConfigManager getInstance() {
        synchronized (lock) {
            if (null == instance) {
                instance = new RemoteConfigManager();
            }
            return instance;
        }
    }

    /**
     * These helpers return the activated value of a parameter. When the fetched config lacks the
     * parameter, the in-app default set in initRemoteConfig applies, and failing that, the
     * library's static default.
     */
    private boolean getRemoteBoolean(String boolName) {
        return remoteConfig.getBoolean(boolName);
    }

    private String getRemoteString(String key) {
        return remoteConfig.getString(key);
    }

    /**
     * Each save helper opens an editor on the default preferences and calls commit, which writes
     * to disk synchronously before it returns. They are called from the cache thread, so the
     * blocking write stays off the caller's thread. Each call commits on its own, so one cycle
     * performs one disk write per saved key, and the boolean that commit returns is not checked.
     */
    private void saveBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(key, value)
                .commit();
    }

    private void saveInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(key, value)
                .commit();
    }

    private void saveLong(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(key, value)
                .commit();
    }

    private void saveString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, value)
                .commit();
    }

    /**
     * Returns defaultValue when the key has never been written. getStoredAdId uses this to combine
     * a cached id with a per-variant fallback.
     */
    private String readPreferenceString(Context context, String preferenceKey, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceKey, defaultValue);
    }

    /**
     * Stores the force-update parameter as the raw fetched string, with no parsing here.
     */
    private void cacheForceUpdateConfig(Context context) {
        String remoteString = getRemoteString(AdConfig.forceUpdateKey);
        saveString(context, AdConfig.forceUpdateKey, remoteString);
    }

    // Sets up Firebase Remote Config on a background thread, then fetches and caches the values
    public void initRemoteConfig(Activity activity) {
        // The check and the set of isLoading happen under one lock, so two concurrent calls cannot
        // both start a cycle. The later call returns at once and does nothing.
        synchronized (lock) {
            if (isLoading) {
                return;
            }
            isLoading = true;
        }
        // Setup runs off the calling thread.
        Thread initConfigThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Returns before touching Remote Config when no FirebaseApp has been initialized
                // for this context, because FirebaseRemoteConfig.getInstance needs a default app
                // to exist.
                if (FirebaseApp.getApps(activity).isEmpty()) {
                    return;
                }
                // Assigned here, on the init thread, before any internal cache method can run,
                // because the cache thread is started only from the fetch callback below.
                remoteConfig = FirebaseRemoteConfig.getInstance();
                // Fetches are throttled to one per getMinimumFetchIntervalSeconds, 43200 seconds.
                // A fetchAndActivate inside that window is served from the library's cached config
                // rather than from the network.
                FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(getMinimumFetchIntervalSeconds())
                        .build();
                remoteConfig.setConfigSettingsAsync(settings);
                // The in-app defaults from AdConfig.getDefaultConfig are what getBoolean, getLong
                // and getString return for parameters that the fetched config does not contain.
                // They are distinct from the fallbacks the getters in this class use.
                remoteConfig.setDefaultsAsync(AdConfig.getDefaultConfig());
                fetchAndActivateConfig(activity);
            }
        });
        initConfigThread.setName("KPInitConfig");
        initConfigThread.start();
    }

    private void fetchAndActivateConfig(Activity activity) {
        // The listener is not tied to the Activity, so a fetch that completes after the user has
        // left still ends the cycle; the callback runs on the main thread.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        try {
                            if (task.isSuccessful()) {
                                // getResult returns a Boolean that is unboxed here. Any exception
                                // raised on this path is caught below and ends the cycle the same
                                // way a failed fetch does.
                                boolean updated = task.getResult();
                                if (updated) {
                                    // In this branch the cache thread clears isLoading, so the
                                    // cycle counts as running until every value has been
                                    // committed.
                                    cacheAllConfigAsync(activity);
                                } else {
                                    // The cycle ends here, so a later initRemoteConfig call can
                                    // start a new one.
                                    synchronized (lock) {
                                        isLoading = false;
                                    }
                                }
                            } else {
                                // A failed fetch, for example with no network, writes nothing and
                                // ends the cycle. The preferences keep the values from the last
                                // successful cycle, or the getters' fallbacks on a fresh install.
                                synchronized (lock) {
                                    isLoading = false;
                                }
                            }
                        } catch (Exception e) {
                            // A runtime error in the branches above also resets the flag, so a
                            // later initRemoteConfig call can start a new cycle.
                            synchronized (lock) {
                                isLoading = false;
                            }
                        }
                    }
                });
    }

    /**
     * Runs the cache methods in a fixed order on a new thread and clears isLoading only after the
     * last one returns. Each method commits its own keys separately, so a getter called mid-cycle
     * can see some values from the new config and others from the previous one.
     */
    private void cacheAllConfigAsync(Context context) {
        Thread cacheConfigThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // VARIANT_A and VARIANT_B each get their own set of ad id keys, built by
                // AdConfig.buildAdKey from the variant code.
                cacheAdIdsForVariant(context, VARIANT_A);
                cacheAdIdsForVariant(context, VARIANT_B);
                cacheUnityRewardedAdId(context);

                cacheConfiguredFlag(context);

                cacheMaxUploadLimitInBytes(context);
                cacheMaxUploadFile(context);
                cacheShowNativeAd(context);
                cacheForceUpdateConfig(context);
                cacheJsonPromoSettings(context);
                cachePurchaseScreenFrequency(context);
                cachePurchaseScreenOnAppStartFreq(context);
                cacheInterstitialAdFrequency(context);
                cacheInterstitialAdFrequencyAudio(context);
                cacheRateUsFrequency(context);
                cacheRateFrequencyAfterFeedback(context);
                cacheMinRatingForEnablePlay(context);
                cacheJoinFbSessionFreq(context);
                cacheMaxAllowedBatchProcess(context);
                cacheMaxAllowedFreeMerge(context);
                cacheLimitBugReportToVersion(context);
                cacheKeepProcessingScreenOn(context);

                cacheMinimumAllowedVersionCode(context);

                cacheCanShowIapReview(context);
                cacheCanShowNewRatingDialog(context);
                cacheCanRewardedFeature(context);
                cacheSupportEmail(context);
                cacheCanUseMediaApi(context);
                cacheCanShowAdForMediaApi(context);
                cacheGiftBoxProduct(context);
                cacheCanShowInAppGiftBox(context);
                cacheVcon1CanShowIntroductoryProduct(context);
                cacheVideoMergerDefaultRatioIsOriginal(context);

                cacheCanShowGameZop(context);
                cacheGameZopIds(context);
                cacheGameZopFreqPercentage(context);
                cacheVconForceMaintainRatio(context);
                cacheVideoRotationParsePriority(context);
                cacheCanUseYuvj420PixFmt(context);

                cacheForceShowCrossBannerFrequency(context);
                cacheForceShowCrossNativeFrequency(context);
                cacheForceShowCrossInterstitialFrequency(context);

                cacheVcon1CanShowInterstitialForLongProcess(context);
                cacheVcon1CanShowCrossPromoOnlyForLongProcess(context);
                cacheVcon1MsThresholdForInterstitialAd(context);
                cacheBatchLimitIncreaseFactor(context);
                cacheMergeFileCntLimitIncreaseFactor(context);
                cacheCanRewardBatchProcess(context);
                cacheSaleBannerConfig(context);
                cacheVcon1AppPromoConfig(context);
                cacheCanShowPlayerInAudioConverter(context);
                cacheCanShowPlayerInVideoToAudio(context);
                cacheCanRewardOnAppShare(context);
                cacheAppShareRewardPoint(context);
                cacheFileInfoExtractionTimeout(context);
                cacheVcon1CanInitAds(context);
                cacheVcon1CanShowAds(context);
                cacheVcon1CanShowCrossBannerAd(context);
                cacheVcon1CanShowCrossNativeAd(context);
                cacheVcon1CanShowCrossInterstitialAd(context);
                cacheVcon1CanShowCrossRewardedAd(context);
                cacheVcon1CanShowBannerAd(context);
                cacheVcon1CanLoadNativeAd(context);
                cacheVcon1CanShowNativeAd(context);
                cacheVcon1CanLoadInterstitialAd(context);
                cacheVcon1CanShowInterstitialAd(context);
                cacheVcon1CanLoadRewardedAd(context);
                cacheVcon1CanShowRewardedAd(context);
                cacheVcon1CanSkipInterstitialForReward(context);
                cacheVcon1CanShowInterstitialBeforeFileSelection(context);
                cacheVcon1CanShowInterstitialAfterFileSelection(context);
                cacheVcon1CanShowInterstitialBeforeProcessStarts(context);
                cacheVcon1CanShowInterstitialAfterProcessStarts(context);
                cacheVcon1CanShowInterstitialAfterProcessEnds(context);
                cacheVcon1InitialSelectedProductOption(context);
                cacheVcon1CanShowWeeklyTrialProduct(context);
                cacheVcon1CanShowWeeklyWithoutTrialProduct(context);
                cacheVcon1CanShowMonthlyTrialProduct(context);
                cacheVcon1CanShowMonthlyWithoutTrialProduct(context);
                cacheVcon1CanShowYearlyTrialProduct(context);
                cacheVcon1CanShowYearlyWithoutTrialProduct(context);
                cacheVcon1CanShowYearlyIntroductoryProduct(context);
                cacheVcon1PurchaseScreenVariant(context);

                cacheRetryCountToInfoExtraction(context);
                cacheWaitTimeToRetryInfoExtraction(context);

                // Resetting under the lock also makes the new value visible to whichever thread
                // next checks the flag in initRemoteConfig.
                synchronized (lock) {
                    isLoading = false;
                }
            }

        });
        // The KPParseConfig name tells this thread apart from the KPInitConfig thread in thread
        // dumps.
        cacheConfigThread.setName("KPParseConfig");
        cacheConfigThread.start();
    }

    /**
     * Caches the boolean stored under AdConfig.uploadErroredFile.
     */
    private void cacheConfiguredFlag(Context context) {
        boolean remoteBoolean = getRemoteBoolean(AdConfig.uploadErroredFile);
        saveBoolean(context, AdConfig.uploadErroredFile, remoteBoolean);
    }

    /**
     * The remote value is a string that must hold a base-10 integer within long range. It is
     * stored as a long; any other value keeps the stored one.
     */
    private void cacheMaxUploadLimitInBytes(Context context) {
        String remoteString = getRemoteString(AdConfig.maxUploadLimitInBytes);
        try {
            // Example: "1048576" is stored as 1048576L and "5000000000" also fits in a long, while
            // "1.5MB" or an empty string throws and only prints the stack trace.
            long value = Long.parseLong(remoteString);
            saveLong(context, AdConfig.maxUploadLimitInBytes, value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The remote string must parse as an int, so at most 2147483647. The value is stored with
     * saveInt to match an int read; any other value keeps the stored one.
     */
    private void cacheMaxUploadFile(Context context) {
        String remoteString = getRemoteString(AdConfig.maxUploadFile);
        try {
            // Example: "20" stores 20, but "3000000000" is above int range and throws, so the
            // earlier stored value stays.
            int value = Integer.parseInt(remoteString);
            saveInt(context, AdConfig.maxUploadFile, value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void cacheLimitBugReportToVersion(Context context) {
        // Written unconditionally, so after the first cycle the AdConfig.bugReportVersion fallback
        // in getLimitBugReportToVersion no longer applies, even when the parameter was absent
        // remotely.
        long limitVersion = remoteConfig.getLong(AdConfig.limitBugReportToVersion);
        saveLong(context, AdConfig.limitBugReportToVersion, limitVersion);
    }

    private void cacheShowNativeAd(Context context) {
        boolean showNativeAd = getRemoteBoolean(SHOW_NATIVE_AD);
        saveBoolean(context, SHOW_NATIVE_AD, showNativeAd);
    }

    private void cacheSupportEmail(Context context) {
        // Stored as fetched. getSupportEmail falls back to a fixed address only until this has run
        // once.
        String supportEmail = remoteConfig.getString(AdConfig.supportEmailAddress);
        saveString(context, AdConfig.supportEmailAddress, supportEmail);
    }

    private void cacheJsonPromoSettings(Context context) {
        // The raw JSON is stored first and unconditionally, so it is kept even when the parse
        // below fails.
        String jsonPromoString = getRemoteString(AdConfig.emergencyUpdate);
        saveString(context, AdConfig.emergencyUpdate, jsonPromoString);

        try {
            // getBoolean, getInt and getString throw JSONException when a field is missing or
            // cannot be coerced to the requested type. In that case neither targetVersion nor the
            // flag is written, so all three fields, the store link included, must be present for
            // the derived keys to update.
            JSONObject jsonObject = new JSONObject(jsonPromoString);
            boolean needEmergencyUpdate = jsonObject.getBoolean(AdConfig.needEmergencyUpdate);
            int targetVersion = jsonObject.getInt(AdConfig.targetVersion);
            String appLink = jsonObject.getString(AdConfig.appStoreLink);

            // targetVersion is saved before the flag. Both come from the same parsed object, so
            // they always describe one JSON value.
            saveInt(context, AdConfig.targetVersion, targetVersion);
            // The flag is stored true only when the JSON flag is true and targetVersion is greater
            // than 4. For example, true with 7 stores true, while true with 4 or false with 9
            // stores false. The single & on two booleans gives the same result as &&.
            saveBoolean(context, AdConfig.needEmergencyUpdate, needEmergencyUpdate & (targetVersion > 4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void cachePurchaseScreenFrequency(Context context) {
        // Unlike the parsing methods above, getLong-based methods always write a value. When the
        // parameter is absent from both the fetched config and the in-app defaults, the library's
        // static default of 0 is stored, and from then on the getter's fallback, such as
        // DEF_PURCHASE_SCREEN_FREQ, is no longer used.
        long purchaseScreenFreq = remoteConfig.getLong(PURCHASE_SCREEN_FREQUENCY);
        saveLong(context, PURCHASE_SCREEN_FREQUENCY, purchaseScreenFreq);
    }

    private void cachePurchaseScreenOnAppStartFreq(Context context) {
        long purchaseScreenOnAppStartFreq = remoteConfig.getLong(PURCHASE_SCREEN_ON_APP_START_FREQ);
        saveLong(context, PURCHASE_SCREEN_ON_APP_START_FREQ, purchaseScreenOnAppStartFreq);
    }

    private void cacheInterstitialAdFrequency(Context context) {
        long interstitialAdFrequency = remoteConfig.getLong(INTERSTITIAL_AD_FREQUENCY);
        saveLong(context, INTERSTITIAL_AD_FREQUENCY, interstitialAdFrequency);
    }

    private void cacheInterstitialAdFrequencyAudio(Context context) {
        long interstitialAdFrequencyAudio = remoteConfig.getLong(INTERSTITIAL_AD_FREQUENCY_AUDIO);
        saveLong(context, INTERSTITIAL_AD_FREQUENCY_AUDIO, interstitialAdFrequencyAudio);
    }

    private void cacheRateUsFrequency(Context context) {
        long rateUsFrequency = remoteConfig.getLong(RATE_US_FREQUENCY);
        saveLong(context, RATE_US_FREQUENCY, rateUsFrequency);

    }

    private void cacheRateFrequencyAfterFeedback(Context context) {
        long rateFrequencyAfterDialogShown = remoteConfig.getLong(RATE_FREQUENCY_AFTER_FEEDBACK);
        saveLong(context, RATE_FREQUENCY_AFTER_FEEDBACK, rateFrequencyAfterDialogShown);
    }

    private void cacheMaxAllowedBatchProcess(Context context) {
        long maxAllowedBatchProcess = remoteConfig.getLong(MAX_ALLOWED_BATCH_PROCESS);
        saveLong(context, MAX_ALLOWED_BATCH_PROCESS, maxAllowedBatchProcess);
    }

    private void cacheJoinFbSessionFreq(Context context) {
        long joinFbSessionFreq = remoteConfig.getLong(JOIN_FB_SESSION_FREQ);
        saveLong(context, JOIN_FB_SESSION_FREQ, joinFbSessionFreq);
    }

    private void cacheMaxAllowedFreeMerge(Context context) {
        long maxAllowedFreeMerge = remoteConfig.getLong(MAX_ALLOWED_FREE_MERGE);
        saveLong(context, MAX_ALLOWED_FREE_MERGE, maxAllowedFreeMerge);
    }

    private void cacheMinRatingForEnablePlay(Context context) {
        // Stored as a long, so getMinRatingForEnablePlay must read it with getLong. Its fallback
        // of 5 applies only before the first cycle.
        long minRatingForPlay = remoteConfig.getLong(MIN_RATING_FOR_ENABLE_PLAY);
        saveLong(context, MIN_RATING_FOR_ENABLE_PLAY, minRatingForPlay);
    }

    private void cacheKeepProcessingScreenOn(Context context) {
        // getBoolean yields false when the parameter has neither a fetched nor an in-app default
        // value. Once that is cached, the true fallback in isKeepProcessingScreenOn no longer
        // applies.
        boolean keepScreenOn = remoteConfig.getBoolean(KEEP_PROCESSING_SCREEN_ON);
        saveBoolean(context, KEEP_PROCESSING_SCREEN_ON, keepScreenOn);
    }

    private void cacheMinimumAllowedVersionCode(Context context) {
        // Stored as the raw string with no numeric parsing, unlike cacheMaxUploadLimitInBytes, so
        // a non-numeric value is cached as it is.
        String minimumAllowedVersionCode = remoteConfig.getString(MINIMUM_ALLOWED_VERSION_CODE);
        saveString(context, MINIMUM_ALLOWED_VERSION_CODE, minimumAllowedVersionCode);
    }

    private void cacheVideoRotationParsePriority(Context context) {
        long rotationParsePriority = remoteConfig.getLong(VIDEO_ROTATION_PARSE_PRIORITY);
        saveLong(context, VIDEO_ROTATION_PARSE_PRIORITY, rotationParsePriority);
    }

    private void cacheCanShowIapReview(Context context) {
        boolean canShowIapReview = remoteConfig.getBoolean(CAN_SHOW_IAP_REVIEW);
        saveBoolean(context, CAN_SHOW_IAP_REVIEW, canShowIapReview);
    }

    private void cacheCanShowNewRatingDialog(Context context) {
        boolean canShowNewRatingDialog = remoteConfig.getBoolean(CAN_SHOW_NEW_RATING_DIALOG);
        saveBoolean(context, CAN_SHOW_NEW_RATING_DIALOG, canShowNewRatingDialog);
    }

    private void cacheCanRewardedFeature(Context context) {
        boolean canRewardedFeature = remoteConfig.getBoolean(CAN_REWARDED_FEATURE);
        saveBoolean(context, CAN_REWARDED_FEATURE, canRewardedFeature);
    }

    private void cacheUnityRewardedAdId(Context context) {
        // The id string is copied unchanged, with no validation here.
        String unityRewardedAdId = remoteConfig.getString(UNITY_REWARDED_AD_ID);
        saveString(context, UNITY_REWARDED_AD_ID, unityRewardedAdId);
    }

    private void cacheCanUseMediaApi(Context context) {
        boolean canUseMediaApi = remoteConfig.getBoolean(CAN_USE_MEDIA_API);
        saveBoolean(context, CAN_USE_MEDIA_API, canUseMediaApi);
    }

    private void cacheCanUseYuvj420PixFmt(Context context) {
        boolean canUseYuvj420PixFmt = remoteConfig.getBoolean(CAN_USE_YUVJ420_PIX_FMT);
        saveBoolean(context, CAN_USE_YUVJ420_PIX_FMT, canUseYuvj420PixFmt);
    }

    private void cacheCanShowAdForMediaApi(Context context) {
        boolean canShowAdForMediaApi = remoteConfig.getBoolean(CAN_SHOW_AD_FOR_MEDIA_API);
        saveBoolean(context, CAN_SHOW_AD_FOR_MEDIA_API, canShowAdForMediaApi);
    }

    private void cacheGiftBoxProduct(Context context) {
        // Copied as the raw string. getGiftBoxProduct returns "{}" until the first cycle stores
        // it.
        String giftBoxProduct = remoteConfig.getString(GIFT_BOX_PRODUCT);
        saveString(context, GIFT_BOX_PRODUCT, giftBoxProduct);
    }

    private void cacheCanShowInAppGiftBox(Context context) {
        boolean canShowInAppGiftBox = remoteConfig.getBoolean(CAN_SHOW_IN_APP_GIFT_BOX);
        saveBoolean(context, CAN_SHOW_IN_APP_GIFT_BOX, canShowInAppGiftBox);
    }

    private void cacheVcon1CanShowIntroductoryProduct(Context context) {
        boolean canShowVcon1Intro = remoteConfig.getBoolean(VCON1_CAN_SHOW_INTRODUCTORY_PRODUCT);
        saveBoolean(context, VCON1_CAN_SHOW_INTRODUCTORY_PRODUCT, canShowVcon1Intro);
    }

    private void cacheVideoMergerDefaultRatioIsOriginal(Context context) {
        boolean vmdr = remoteConfig.getBoolean(VIDEO_MERGER_DEFAULT_RATIO_RESOLUTION_IS_ORIGINAL);
        saveBoolean(context, VIDEO_MERGER_DEFAULT_RATIO_RESOLUTION_IS_ORIGINAL, vmdr);
    }

    private void cacheCanShowGameZop(Context context) {
        boolean canShowGameZop = remoteConfig.getBoolean(CAN_SHOW_GAME_ZOP);
        saveBoolean(context, CAN_SHOW_GAME_ZOP, canShowGameZop);
    }

    private void cacheGameZopIds(Context context) {
        // Stored unparsed. Splitting or decoding it is up to whoever reads GAME_ZOP_IDS.
        String gameZopIds = remoteConfig.getString(GAME_ZOP_IDS);
        saveString(context, GAME_ZOP_IDS, gameZopIds);
    }

    private void cacheGameZopFreqPercentage(Context context) {
        long gameZopFreqPercentage = remoteConfig.getLong(GAME_ZOP_FREQ_PERCENTAGE);
        saveLong(context, GAME_ZOP_FREQ_PERCENTAGE, gameZopFreqPercentage);
    }

    private void cacheVconForceMaintainRatio(Context context) {
        boolean canForceMaintainRatio = remoteConfig.getBoolean(VCON_FORCE_MAINTAIN_RATIO);
        saveBoolean(context, VCON_FORCE_MAINTAIN_RATIO, canForceMaintainRatio);
    }

    private void cacheForceShowCrossInterstitialFrequency(Context context) {
        long forceShowCrossInterstitialFrequency = remoteConfig.getLong(FORCE_SHOW_CROSS_INTERSTITIAL_FREQUENCY);
        // The remote long is narrowed with an int cast to match the getInt read in
        // getForceShowCrossInterstitialFrequency. The cast keeps only the low 32 bits, so 5 stays
        // 5, 4294967301 becomes 5 and 2147483648 becomes -2147483648.
        saveInt(context, FORCE_SHOW_CROSS_INTERSTITIAL_FREQUENCY, ((int) forceShowCrossInterstitialFrequency));
    }

    private void cacheForceShowCrossNativeFrequency(Context context) {
        long forceShowCrossNativeFrequency = remoteConfig.getLong(FORCE_SHOW_CROSS_NATIVE_FREQUENCY);
        // Same int narrowing as the interstitial frequency, paired with getInt in
        // getForceShowCrossNativeFrequency.
        saveInt(context, FORCE_SHOW_CROSS_NATIVE_FREQUENCY, (int) forceShowCrossNativeFrequency);
    }

    private void cacheForceShowCrossBannerFrequency(Context context) {
        long forceShowCrossBannerFrequency = remoteConfig.getLong(FORCE_SHOW_CROSS_BANNER_FREQUENCY);
        saveInt(context, FORCE_SHOW_CROSS_BANNER_FREQUENCY, (int) forceShowCrossBannerFrequency);
    }

    private void cacheFileInfoExtractionTimeout(Context context) {
        long fileInfoExtractionTimeout = remoteConfig.getLong(FILE_INFO_EXTRACTION_TIMEOUT);
        // Narrowed to int like the cross-promo frequencies, so getFileInfoExtractionTimeout can
        // read it with getInt against DEFAULT_TIMEOUT.
        saveInt(context, FILE_INFO_EXTRACTION_TIMEOUT, (int) fileInfoExtractionTimeout);
    }

    private void cacheCanShowPlayerInAudioConverter(Context context) {
        boolean canShowPlayer = remoteConfig.getBoolean(CAN_SHOW_PLAYER_IN_AUDIO_CONVERTER);
        saveBoolean(context, CAN_SHOW_PLAYER_IN_AUDIO_CONVERTER, canShowPlayer);
    }

    private void cacheCanShowPlayerInVideoToAudio(Context context) {
        boolean canShowPlayer = remoteConfig.getBoolean(CAN_SHOW_PLAYER_IN_VIDEO_TO_AUDIO);
        saveBoolean(context, CAN_SHOW_PLAYER_IN_VIDEO_TO_AUDIO, canShowPlayer);
    }

    private void cacheVcon1CanInitAds(Context context) {
        boolean canInitAds = remoteConfig.getBoolean(VCON1_CAN_INIT_ADS);
        saveBoolean(context, VCON1_CAN_INIT_ADS, canInitAds);
    }

    private void cacheVcon1CanShowInterstitialForLongProcess(Context context) {
        boolean canShowInterstitialForLongProcess = remoteConfig.getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_FOR_LONG_PROCESS);
        saveBoolean(context, VCON1_CAN_SHOW_INTERSTITIAL_AD_FOR_LONG_PROCESS, canShowInterstitialForLongProcess);
    }

    private void cacheVcon1CanShowCrossPromoOnlyForLongProcess(Context context) {
        boolean canShowCrossPromoOnlyForLongProcess = remoteConfig.getBoolean(VCON1_CAN_SHOW_CROSS_PROMO_ONLY_FOR_LONG_PROCESS);
        saveBoolean(context, VCON1_CAN_SHOW_CROSS_PROMO_ONLY_FOR_LONG_PROCESS, canShowCrossPromoOnlyForLongProcess);
    }

    private void cacheVcon1MsThresholdForInterstitialAd(Context context) {
        // Stored as a long, matching the getLong read, whose fallback is 120000L.
        long vcon1MsThreshold = remoteConfig.getLong(VCON1_MS_THRESHOLD_FOR_SHOWING_INTERSTITIAL_AD);
        saveLong(context, VCON1_MS_THRESHOLD_FOR_SHOWING_INTERSTITIAL_AD, vcon1MsThreshold);
    }

    private void cacheVcon1CanShowAds(Context context) {
        boolean showAds = remoteConfig.getBoolean(VCON1_CAN_SHOW_ADS);
        saveBoolean(context, VCON1_CAN_SHOW_ADS, showAds);
    }

    private void cacheMergeFileCntLimitIncreaseFactor(Context context) {
        long mergeFileCntLimitIncreaseFactor = remoteConfig.getLong(MERGE_FILE_CNT_LIMIT_INCREASE_FACTOR);
        // The int cast pairs with the getInt read in getMergeFileCntLimitIncreaseFactor, whose
        // fallback is 5.
        saveInt(context, MERGE_FILE_CNT_LIMIT_INCREASE_FACTOR, (int) mergeFileCntLimitIncreaseFactor);
    }

    /**
     * Public, unlike most cache methods, yet it still reads remoteConfig. A caller outside the
     * cache thread must wait until initRemoteConfig has set that field, or this throws
     * NullPointerException.
     */
    public void cacheVcon1CanShowWeeklyTrialProduct(Context context) {
        boolean canShowWeeklyTrialProduct = remoteConfig.getBoolean(VCON1_CAN_SHOW_WEEKLY_TRIAL_PRODUCT);
        saveBoolean(context, VCON1_CAN_SHOW_WEEKLY_TRIAL_PRODUCT, canShowWeeklyTrialProduct);
    }

    private void cacheVcon1CanShowInterstitialAfterFileSelection(Context context) {
        boolean canShowInterstitialAfterFileSelection = remoteConfig.getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_FILE_SELECTION);
        saveBoolean(context, VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_FILE_SELECTION, canShowInterstitialAfterFileSelection);
    }

    private void cacheVcon1CanShowBannerAd(Context context) {
        boolean showBanner = remoteConfig.getBoolean(VCON1_CAN_SHOW_BANNER_AD);
        saveBoolean(context, VCON1_CAN_SHOW_BANNER_AD, showBanner);
    }

    private void cacheVcon1CanShowCrossBannerAd(Context context) {
        boolean showCrossBanner = remoteConfig.getBoolean(VCON1_CAN_SHOW_CROSS_BANNER_AD);
        saveBoolean(context, VCON1_CAN_SHOW_CROSS_BANNER_AD, showCrossBanner);
    }

    private void cacheVcon1CanShowCrossInterstitialAd(Context context) {
        boolean showCrossInterstitial = remoteConfig.getBoolean(VCON1_CAN_SHOW_CROSS_INTERSTITIAL_AD);
        saveBoolean(context, VCON1_CAN_SHOW_CROSS_INTERSTITIAL_AD, showCrossInterstitial);
    }

    private void cacheVcon1CanShowCrossNativeAd(Context context) {
        boolean showCrossNative = remoteConfig.getBoolean(VCON1_CAN_SHOW_CROSS_NATIVE_AD);
        saveBoolean(context, VCON1_CAN_SHOW_CROSS_NATIVE_AD, showCrossNative);
    }

    private void cacheVcon1CanShowCrossRewardedAd(Context context) {
        boolean showCrossRewarded = remoteConfig.getBoolean(VCON1_CAN_SHOW_CROSS_REWARDED_AD);
        saveBoolean(context, VCON1_CAN_SHOW_CROSS_REWARDED_AD, showCrossRewarded);
    }

    private void cacheVcon1CanLoadInterstitialAd(Context context) {
        boolean loadInterstitial = remoteConfig.getBoolean(VCON1_CAN_LOAD_INTERSTITIAL_AD);
        saveBoolean(context, VCON1_CAN_LOAD_INTERSTITIAL_AD, loadInterstitial);
    }

    private void cacheVcon1CanLoadNativeAd(Context context) {
        boolean loadNative = remoteConfig.getBoolean(VCON1_CAN_LOAD_NATIVE_AD);
        saveBoolean(context, VCON1_CAN_LOAD_NATIVE_AD, loadNative);
    }

    private void cacheVcon1CanLoadRewardedAd(Context context) {
        boolean loadRewarded = remoteConfig.getBoolean(VCON1_CAN_LOAD_REWARDED_AD);
        saveBoolean(context, VCON1_CAN_LOAD_REWARDED_AD, loadRewarded);
    }

    private void cacheVcon1CanShowInterstitialAd(Context context) {
        boolean showInterstitial = remoteConfig.getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD);
        saveBoolean(context, VCON1_CAN_SHOW_INTERSTITIAL_AD, showInterstitial);
    }

    private void cacheVcon1CanShowInterstitialAfterProcessEnds(Context context) {
        boolean canShowInterstitialAfterProcessEnds = remoteConfig.getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_PROCESS_ENDS);
        saveBoolean(context, VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_PROCESS_ENDS, canShowInterstitialAfterProcessEnds);
    }

    private void cacheVcon1CanShowInterstitialAfterProcessStarts(Context context) {
        boolean canShowInterstitialAfterProcessStarts = remoteConfig.getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_PROCESS_STARTS);
        saveBoolean(context, VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_PROCESS_STARTS, canShowInterstitialAfterProcessStarts);
    }

    private void cacheVcon1CanShowInterstitialBeforeFileSelection(Context context) {
        boolean canShowInterstitialBeforeFileSelection = remoteConfig.getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_BEFORE_FILE_SELECTION);
        saveBoolean(context, VCON1_CAN_SHOW_INTERSTITIAL_AD_BEFORE_FILE_SELECTION, canShowInterstitialBeforeFileSelection);
    }

    private void cacheVcon1CanShowInterstitialBeforeProcessStarts(Context context) {
        boolean canShowInterstitialBeforeProcessStarts = remoteConfig.getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_BEFORE_PROCESS_STARTS);
        saveBoolean(context, VCON1_CAN_SHOW_INTERSTITIAL_AD_BEFORE_PROCESS_STARTS, canShowInterstitialBeforeProcessStarts);
    }

    private void cacheVcon1CanShowNativeAd(Context context) {
        boolean canShowNative = remoteConfig.getBoolean(VCON1_CAN_SHOW_NATIVE_AD);
        saveBoolean(context, VCON1_CAN_SHOW_NATIVE_AD, canShowNative);
    }

    private void cacheVcon1CanShowRewardedAd(Context context) {
        boolean canShowRewardedAd = remoteConfig.getBoolean(VCON1_CAN_SHOW_REWARDED_AD);
        saveBoolean(context, VCON1_CAN_SHOW_REWARDED_AD, canShowRewardedAd);
    }

    private void cacheVcon1CanSkipInterstitialForReward(Context context) {
        boolean canSkipInterstitialForReward = remoteConfig.getBoolean(VCON1_CAN_SKIP_INTERSTITIAL_AD_FOR_REWARD);
        saveBoolean(context, VCON1_CAN_SKIP_INTERSTITIAL_AD_FOR_REWARD, canSkipInterstitialForReward);
    }

    private void cacheAdIdsForVariant(Context context, int variant) {
        // Keys come from AdConfig.buildAdKey with the variant code and a base name, so the two
        // variants store under separate keys.
        String appIdKey = AdConfig.buildAdKey(variant, APP_ID);
        String bannerAdIdKey = AdConfig.buildAdKey(variant, BANNER_ID);
        String interstatialAdIdKey = AdConfig.buildAdKey(variant, INTERSTITIAL_ID);
        String nativeAdIdKey = AdConfig.buildAdKey(variant, NATIVE_ID);
        String nativeBannerIdKey = AdConfig.buildAdKey(variant, NATIVE_BANNER_ID);
        String rewardedVideoKey = AdConfig.buildAdKey(variant, REWARDED_VIDEO_ID);

        // The ids are read before any save, and each save writes the fetched string under the same
        // key it was read from.
        String appId = getRemoteString(appIdKey);
        String bannerAdId = getRemoteString(bannerAdIdKey);
        String interstitialAdId = getRemoteString(interstatialAdIdKey);
        String rewardedVideoAdId = getRemoteString(rewardedVideoKey);
        String nativeAdId = getRemoteString(nativeAdIdKey);

        saveString(context, appIdKey, appId);
        saveString(context, bannerAdIdKey, bannerAdId);
        saveString(context, interstatialAdIdKey, interstitialAdId);
        saveString(context, rewardedVideoKey, rewardedVideoAdId);
        saveString(context, nativeAdIdKey, nativeAdId);
        // Only the second variant has a native banner unit
        if (variant == VARIANT_B) {
            // Read only in this branch, so for VARIANT_A the native banner key is neither fetched
            // nor written.
            String nativeBannerId = getRemoteString(nativeBannerIdKey);
            saveString(context, nativeBannerIdKey, nativeBannerId);
        }
    }

    private void cacheVcon1AppPromoConfig(Context context) {
        // The promo list JSON is stored unparsed. getAppPromoList parses it on every read and
        // switches to AdConfig.getPromoAppsJson() when that parse fails.
        String appPromoConfig = remoteConfig.getString(VCON1_APP_PROMO_CONFIG);
        saveString(context, VCON1_APP_PROMO_CONFIG, appPromoConfig);

    }

    private void cacheAppShareRewardPoint(Context context) {
        long appShareRewardPoint = remoteConfig.getLong(APP_SHARE_REWARD_POINT);
        // The int cast pairs with the getInt read in getAppShareRewardPoint, whose fallback is 3.
        saveInt(context, APP_SHARE_REWARD_POINT, (int) appShareRewardPoint);
    }


    private void cacheCanRewardOnAppShare(Context context) {
        boolean canRewardOnAppShare = remoteConfig.getBoolean(CAN_REWARD_ON_APP_SHARE);
        saveBoolean(context, CAN_REWARD_ON_APP_SHARE, canRewardOnAppShare);
    }

    private void cacheBatchLimitIncreaseFactor(Context context) {
        long batchLimitIncreaseFactor = remoteConfig.getLong(BATCH_LIMIT_INCREASE_FACTOR);
        // The int cast matches getBatchLimitIncreaseFactor, whose fallback is 5.
        saveInt(context, BATCH_LIMIT_INCREASE_FACTOR, (int) batchLimitIncreaseFactor);
    }

    private void cacheCanRewardBatchProcess(Context context) {
        boolean canRewardBatchProcess = remoteConfig.getBoolean(CAN_REWARD_BATCH_PROCESS);
        saveBoolean(context, CAN_REWARD_BATCH_PROCESS, canRewardBatchProcess);
    }

    /**
     * Public like the weekly trial method, with the same precondition that remoteConfig is already
     * set.
     */
    public void cacheVcon1CanShowMonthlyTrialProduct(Context context) {
        boolean canShowMonthlyTrialProduct = remoteConfig.getBoolean(VCON1_CAN_SHOW_MONTHLY_TRIAL_PRODUCT);
        saveBoolean(context, VCON1_CAN_SHOW_MONTHLY_TRIAL_PRODUCT, canShowMonthlyTrialProduct);
    }

    public void cacheVcon1CanShowMonthlyWithoutTrialProduct(Context context) {
        boolean canShowMonthlyWithoutTrialProduct = remoteConfig.getBoolean(VCON1_CAN_SHOW_MONTHLY_WITHOUT_TRIAL_PRODUCT);
        saveBoolean(context, VCON1_CAN_SHOW_MONTHLY_WITHOUT_TRIAL_PRODUCT, canShowMonthlyWithoutTrialProduct);
    }

    public void cacheVcon1CanShowWeeklyWithoutTrialProduct(Context context) {
        boolean canShowWeeklyWithoutTrialProduct = remoteConfig.getBoolean(VCON1_CAN_SHOW_WEEKLY_WITHOUT_TRIAL_PRODUCT);
        saveBoolean(context, VCON1_CAN_SHOW_WEEKLY_WITHOUT_TRIAL_PRODUCT, canShowWeeklyWithoutTrialProduct);
    }

    public void cacheVcon1CanShowYearlyIntroductoryProduct(Context context) {
        boolean canShowYearlyIntroductoryProduct = remoteConfig.getBoolean(VCON1_CAN_SHOW_YEARLY_INTRODUCTORY_PRODUCT);
        saveBoolean(context, VCON1_CAN_SHOW_YEARLY_INTRODUCTORY_PRODUCT, canShowYearlyIntroductoryProduct);
    }

    public void cacheVcon1CanShowYearlyTrialProduct(Context context) {
        boolean canShowYearlyTrialProduct = remoteConfig.getBoolean(VCON1_CAN_SHOW_YEARLY_TRIAL_PRODUCT);
        saveBoolean(context, VCON1_CAN_SHOW_YEARLY_TRIAL_PRODUCT, canShowYearlyTrialProduct);
    }

    public void cacheVcon1CanShowYearlyWithoutTrialProduct(Context context) {
        boolean canShowYearlyWithoutTrialProduct = remoteConfig.getBoolean(VCON1_CAN_SHOW_YEARLY_WITHOUT_TRIAL_PRODUCT);
        saveBoolean(context, VCON1_CAN_SHOW_YEARLY_WITHOUT_TRIAL_PRODUCT, canShowYearlyWithoutTrialProduct);
    }

    public void cacheVcon1InitialSelectedProductOption(Context context) {
        // Raw string. getInitialSelectedProductOption supplies a fixed product id string until
        // this runs.
        String initialSelectedProductOption = remoteConfig.getString(VCON1_INITIAL_SELECTED_PRODUCT_OPTION);
        saveString(context, VCON1_INITIAL_SELECTED_PRODUCT_OPTION, initialSelectedProductOption);
    }

    public void cacheVcon1PurchaseScreenVariant(Context context) {
        long purchaseScreenVariant = remoteConfig.getLong(VCON1_PURCHASE_SCREEN_VARIANT);
        // The int cast pairs with getVcon1PurchaseScreenVariant, which falls back to 1.
        saveInt(context, VCON1_PURCHASE_SCREEN_VARIANT, (int) purchaseScreenVariant);
    }

    public void cacheRetryCountToInfoExtraction(Context context) {
        long retryCountToInfoExtraction = remoteConfig.getLong(RETRY_COUNT_TO_INFO_EXTRACTION);
        // The int cast pairs with getRetryCountToInfoExtraction, whose fallback is 3.
        saveInt(context, RETRY_COUNT_TO_INFO_EXTRACTION, (int) retryCountToInfoExtraction);
    }

    private void cacheSaleBannerConfig(Context context) {
        // Stored unparsed, and getSaleBannerConfig returns it as it is.
        String saleBannerConfig = remoteConfig.getString(SALE_BANNER_CONFIG);
        saveString(context, SALE_BANNER_CONFIG, saleBannerConfig);
    }

    public void cacheWaitTimeToRetryInfoExtraction(Context context) {
        long waitTimeToRetryInfoExtraction = remoteConfig.getLong(WAIT_TIME_TO_RETRY_INFO_EXTRACTION);
        // The int cast pairs with getWaitTimeToRetryInfoExtraction, whose fallback is 10000.
        saveInt(context, WAIT_TIME_TO_RETRY_INFO_EXTRACTION, (int) waitTimeToRetryInfoExtraction);
    }

    private long getMinimumFetchIntervalSeconds() {
        // 12 hours is 43200 seconds, the value passed to setMinimumFetchIntervalInSeconds in
        // initRemoteConfig.
        return TimeUnit.HOURS.toSeconds(12);
    }

    /**
     * The getters read the default preferences and return their second argument when the key was
     * never written, that is, before the first successful cycle. Fallbacks differ per flag: this
     * one is true, while the IAP review flag below is false.
     */
    public boolean isCanRewardedFeature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CAN_REWARDED_FEATURE, true);
    }

    public boolean isCanShowIapReview(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CAN_SHOW_IAP_REVIEW, false);
    }

    /**
     * Defaults to true, so the flag reads as enabled until a cycle caches a remote false.
     */
    public boolean isVcon1CanInitAds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_INIT_ADS, true);
    }

    public boolean isVcon1CanShowInterstitialForLongProcess(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_FOR_LONG_PROCESS, false);
    }

    public boolean isVcon1CanShowCrossPromoOnlyForLongProcess(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_CROSS_PROMO_ONLY_FOR_LONG_PROCESS, false);
    }

    public long getVcon1MsThresholdForInterstitialAd(Context context) {
        // Returns the 120000L fallback until cacheVcon1MsThresholdForInterstitialAd stores a
        // value.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(VCON1_MS_THRESHOLD_FOR_SHOWING_INTERSTITIAL_AD, 120000L);
    }

    public boolean isCanShowNewRatingDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CAN_SHOW_NEW_RATING_DIALOG, true);
    }

    public boolean isCanUseMediaApi(Context context) {
        // The fallback is AdConfig.canUseMediaApi rather than a literal, as it is for the
        // ad-for-media-API flag below.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CAN_USE_MEDIA_API, AdConfig.canUseMediaApi);
    }

    public boolean isCanUseYuvj420PixFmt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CAN_USE_YUVJ420_PIX_FMT, true);
    }

    public boolean isCanShowAdForMediaApi(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CAN_SHOW_AD_FOR_MEDIA_API, AdConfig.canShowAdForMediaApi);
    }

    public String getGiftBoxProduct(Context context) {
        // The "{}" fallback is an empty JSON object, so a caller that parses the result gets valid
        // JSON before the first cycle.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(GIFT_BOX_PRODUCT, "{}");
    }

    public boolean isCanShowInAppGiftBox(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CAN_SHOW_IN_APP_GIFT_BOX, false);
    }

    public boolean isVcon1CanShowIntroductoryProduct(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_INTRODUCTORY_PRODUCT, false);
    }

    public boolean isVideoMergerDefaultRatioIsOriginal(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VIDEO_MERGER_DEFAULT_RATIO_RESOLUTION_IS_ORIGINAL, false);
    }

    public boolean isCanShowPlayerInAudioConverter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CAN_SHOW_PLAYER_IN_AUDIO_CONVERTER, false);
    }

    public boolean isCanShowPlayerInVideoToAudio(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CAN_SHOW_PLAYER_IN_VIDEO_TO_AUDIO, false);
    }

    public long getVideoRotationParsePriority(Context context) {
        // Read with getLong because cacheVideoRotationParsePriority stores a long. The int literal
        // 1 is widened to 1L.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(VIDEO_ROTATION_PARSE_PRIORITY, 1);
    }

    public int getFileInfoExtractionTimeout(Context context) {
        // A getInt read against the int saved by cacheFileInfoExtractionTimeout, returning 30000
        // until then.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(FILE_INFO_EXTRACTION_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public long getPurchaseScreenFrequency(Context context) {
        // Uses the DEF_ constants. Once a cycle has run, the stored value wins, whatever it is.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PURCHASE_SCREEN_FREQUENCY, DEF_PURCHASE_SCREEN_FREQ);
    }

    public long getPurchaseScreenOnAppStartFreq(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PURCHASE_SCREEN_ON_APP_START_FREQ, DEF_PURCHASE_SCREEN_FREQ_ON_APP_START);
    }

    public long getInterstitialAdFrequencyAudio(Context context) {
        // Uses a literal fallback of 3 instead of a DEF_ constant.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(INTERSTITIAL_AD_FREQUENCY_AUDIO, 3);
    }

    public long getRateUsFrequency(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(RATE_US_FREQUENCY, DEF_RATE_US_FREQ);
    }

    public long getRateFrequencyAfterFeedback(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(RATE_FREQUENCY_AFTER_FEEDBACK, DEF_RATE_FREQ_AFTER_FEEDBACK);
    }

    public long getJoinFbSessionFreq(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(JOIN_FB_SESSION_FREQ, DEF_JOIN_FB_SESSION_FREQ);
    }

    public long getMaxAllowedBatchProcess(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(MAX_ALLOWED_BATCH_PROCESS, DEF_MAX_ALLOWED_BATCH_PROCESS);
    }

    public long getMaxAllowedFreeMerge(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(MAX_ALLOWED_FREE_MERGE, DEF_MAX_ALLOWED_FREE_MERGE);
    }

    public boolean isKeepProcessingScreenOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEEP_PROCESSING_SCREEN_ON, true);
    }

    public long getMinRatingForEnablePlay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(MIN_RATING_FOR_ENABLE_PLAY, 5);
    }

    public long getLimitBugReportToVersion(Context context) {
        // Falls back to AdConfig.bugReportVersion, while the remote side falls back to
        // AdConfig.getDefaultConfig().
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(AdConfig.limitBugReportToVersion, AdConfig.bugReportVersion);
    }

    public String getSupportEmail(Context context) {
        // Returns a fixed placeholder address until the first cycle caches the remote one.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(AdConfig.supportEmailAddress, "support@mail.example");
    }

    public boolean isVcon1CanShowAds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_ADS, true);
    }

    public int getMergeFileCntLimitIncreaseFactor(Context context) {
        // getInt matches the saveInt in cacheMergeFileCntLimitIncreaseFactor.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(MERGE_FILE_CNT_LIMIT_INCREASE_FACTOR, 5);
    }

    public boolean isVcon1CanShowWeeklyTrialProduct(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_WEEKLY_TRIAL_PRODUCT, true);
    }

    public boolean isVcon1CanShowInterstitialAfterFileSelection(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_FILE_SELECTION, false);
    }

    public boolean isVcon1CanShowBannerAd(Context context) {
        // The banner and cross-promo flags default to true, so these ad types count as enabled
        // until a remote false is cached.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_BANNER_AD, true);
    }

    public boolean isVcon1CanShowCrossBannerAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_CROSS_BANNER_AD, true);
    }

    public boolean isVcon1CanShowCrossInterstitialAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_CROSS_INTERSTITIAL_AD, true);
    }

    public boolean isVcon1CanShowCrossNativeAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_CROSS_NATIVE_AD, true);
    }

    public boolean isVcon1CanShowCrossRewardedAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_CROSS_REWARDED_AD, true);
    }

    public boolean isVcon1CanLoadInterstitialAd(Context context) {
        // The load flags also default to true, independently of the matching show flags.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_LOAD_INTERSTITIAL_AD, true);
    }

    public boolean isVcon1CanLoadNativeAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_LOAD_NATIVE_AD, true);
    }

    public boolean isVcon1CanLoadRewardedAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_LOAD_REWARDED_AD, true);
    }

    public boolean isVcon1CanShowInterstitialAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD, true);
    }

    public boolean isVcon1CanShowInterstitialAfterProcessEnds(Context context) {
        // The process-ends and process-starts interstitial flags default to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_PROCESS_ENDS, false);
    }

    public boolean isVcon1CanShowInterstitialAfterProcessStarts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_AFTER_PROCESS_STARTS, false);
    }

    public boolean isVcon1CanShowInterstitialBeforeFileSelection(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_BEFORE_FILE_SELECTION, false);
    }

    public boolean isVcon1CanShowInterstitialBeforeProcessStarts(Context context) {
        // Unlike the other interstitial timing flags, which default to false, the
        // before-process-starts flag defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_INTERSTITIAL_AD_BEFORE_PROCESS_STARTS, true);
    }

    public boolean isVcon1CanShowNativeAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_NATIVE_AD, true);
    }

    public boolean isVcon1CanShowRewardedAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_REWARDED_AD, true);
    }

    public boolean isVcon1CanSkipInterstitialForReward(Context context) {
        // Defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SKIP_INTERSTITIAL_AD_FOR_REWARD, false);
    }

    public boolean isVconForceMaintainRatio(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON_FORCE_MAINTAIN_RATIO, false);
    }

    public int getForceShowCrossInterstitialFrequency(Context context) {
        // An int read paired with the int cast in cacheForceShowCrossInterstitialFrequency,
        // defaulting to 5.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(FORCE_SHOW_CROSS_INTERSTITIAL_FREQUENCY, DEF_FORCE_SHOW_CROSS_INTERSTITIAL_FREQUENCY);
    }

    public int getForceShowCrossNativeFrequency(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(FORCE_SHOW_CROSS_NATIVE_FREQUENCY, DEF_FORCE_SHOW_CROSS_NATIVE_FREQUENCY);
    }

    public int getForceShowCrossBannerFrequency(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(FORCE_SHOW_CROSS_BANNER_FREQUENCY, DEF_FORCE_SHOW_CROSS_BANNER_FREQUENCY);
    }

    public String getStoredAdId(Context context, int variant) {
        // Takes the key from AdConfig.getAdIdKey and falls back to AdConfig.getAdId for the same
        // variant, so an id is returned even when nothing has been cached.
        return readPreferenceString(context, AdConfig.getAdIdKey(variant), AdConfig.getAdId(variant));
    }

    public String getAppPromoConfigJson(Context context) {
        // Falls back to AdConfig.getPromoAppsJson() until the first cycle writes the key.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(VCON1_APP_PROMO_CONFIG, AdConfig.getPromoAppsJson());
    }

    public int getAppShareRewardPoint(Context context) {
        // Reads back the int written by cacheAppShareRewardPoint, or 3 before that.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(APP_SHARE_REWARD_POINT, 3);
    }

    public boolean isCanRewardOnAppShare(Context context) {
        // Both reward flags default to false until a cycle stores a remote value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CAN_REWARD_ON_APP_SHARE, false);
    }

    public int getBatchLimitIncreaseFactor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(BATCH_LIMIT_INCREASE_FACTOR, 5);
    }

    public boolean isCanRewardBatchProcess(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CAN_REWARD_BATCH_PROCESS, false);
    }

    /**
     * The weekly, monthly and yearly product flags all default to true here, unlike
     * isVcon1CanShowIntroductoryProduct, which defaults to false.
     */
    public boolean isVcon1CanShowMonthlyTrialProduct(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_MONTHLY_TRIAL_PRODUCT, true);
    }

    public boolean isVcon1CanShowMonthlyWithoutTrialProduct(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_MONTHLY_WITHOUT_TRIAL_PRODUCT, true);
    }

    public boolean isVcon1CanShowWeeklyWithoutTrialProduct(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_WEEKLY_WITHOUT_TRIAL_PRODUCT, true);
    }

    public boolean isVcon1CanShowYearlyIntroductoryProduct(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_YEARLY_INTRODUCTORY_PRODUCT, true);
    }

    public boolean isVcon1CanShowYearlyTrialProduct(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_YEARLY_TRIAL_PRODUCT, true);
    }

    public boolean isVcon1CanShowYearlyWithoutTrialProduct(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VCON1_CAN_SHOW_YEARLY_WITHOUT_TRIAL_PRODUCT, true);
    }

    public String getInitialSelectedProductOption(Context context) {
        // The fallback is a fixed product id string, used until a cycle caches one.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(VCON1_INITIAL_SELECTED_PRODUCT_OPTION, "com.draranor.audio_video_manager_special_price_for_lifetime");
    }

    public int getVcon1PurchaseScreenVariant(Context context) {
        // An int read matching the saveInt in cacheVcon1PurchaseScreenVariant, returning 1 before
        // the first cycle.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(VCON1_PURCHASE_SCREEN_VARIANT, 1);
    }

    public int getRetryCountToInfoExtraction(Context context) {
        // An int read matching cacheRetryCountToInfoExtraction, returning 3 before the first
        // cycle.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(RETRY_COUNT_TO_INFO_EXTRACTION, 3);
    }

    public String getSaleBannerConfig(Context context) {
        // Returns the stored string unparsed; callers deal with its format.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SALE_BANNER_CONFIG, "");

    }

    public int getWaitTimeToRetryInfoExtraction(Context context) {
        // Returns the 10000 fallback, read as an int to match cacheWaitTimeToRetryInfoExtraction.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(WAIT_TIME_TO_RETRY_INFO_EXTRACTION, 10000);
    }

    /**
     * Parses the stored promo JSON, or its fallback text, into PromoApp objects. Any exception on
     * the first path, such as malformed JSON or a field of the wrong type, switches to parsing
     * AdConfig.getPromoAppsJson() instead.
     */
    public List<PromoApp> getAppPromoList(Context context) {
        try {
            // Returns the cached JSON, or the AdConfig fallback text when no cycle has stored it
            // yet.
            String appPromoJson = getAppPromoConfigJson(context);
            // The TypeToken captures the generic List<PromoApp> type, which Gson needs to build
            // PromoApp elements rather than generic maps.
            Type type = new TypeToken<List<PromoApp>>() {
            }.getType();
            return new Gson().fromJson(appPromoJson, type);
        } catch (Exception e) {
            // Fall back to the bundled default promo config
            Type type = new TypeToken<ArrayList<PromoApp>>() {
            }.getType();
            // This second parse sits outside any try, so an exception from the fallback text
            // reaches the caller.
            return new Gson().fromJson(AdConfig.getPromoAppsJson(), type);
        }
    }

}
