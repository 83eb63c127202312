/*
 * Supplies fixed settings for the app: remote-configuration key names, a default configuration map
 * and placeholder ad unit IDs. getDefaultConfig builds one cached map. Its ad entries pair a key
 * from getAdIdKey, which is formed through buildAdKey, with a value from getAdId, which reads the
 * lazily filled adIdsByIndex map; both use the same integer codes. The map also holds the promo
 * JSON from getPromoAppsJson and the current values of the static flags, version fields and key
 * constants. Those statics must therefore be set before the first getDefaultConfig call for their
 * values to appear. Both maps are built on first use and the same mutable instance is returned
 * afterwards, so a change made by one caller is seen by every later caller.
 */
package com.draranor.audio_video_manager.adController;

import java.util.HashMap;

public class AdConfig {
    //KEYS
    public static String supportEmailAddress = "support_email_address";
    public static String forceUpdateKey =  "vcon1_force_update";
    public static String emergencyUpdate = "vcon1_emergency_update";
    public static String needEmergencyUpdate = "need_emergency_update";
    public static String appStoreLink = "app_store_link";
    public static String targetVersion = "target_version";
    public static String updateMessage = "update_msg";
    public static String limitBugReportToVersion = "vcon1_limit_bug_report_to_v";
    public static String maxUploadLimitInBytes = "max_upload_limit_in_byte";
    public static String maxUploadFile = "max_upload_file";
    public static String uploadErroredFile = "upload_errored_file";

    /**
     * Copied into the default map under can_use_media_api and can_show_ad_for_media_api when that
     * map is first built; changing them later does not change the cached map.
     */
    public static boolean canUseMediaApi = true;
    public static boolean canShowAdForMediaApi = false;

    /**
     * Returns a fixed JSON array of four promo entries, each with package_name, title, icon,
     * priority, download, rating and version fields. The doubled backslash puts \n escapes into
     * two titles, which a JSON parser turns into line breaks. Entries keep the order written here,
     * not the order of their priority values.
     */
    public static String getPromoAppsJson(){
        return  "[\n" +
                "  {\n" +
                "    \"package_name\": \"com.draranor.video_editor\",\n" +
                "    \"title\": \"Video Editor\",\n" +
                "    \"icon\": \"https://play-lh.googleusercontent.com/ryuATdH-gEwLY309twuEywZFQ0Fk0hYWoTZqOEmLrP2nfUaIfB-pU_4mlS6JghX4614=s180-rw\",\n" +
                "    \"priority\": 3,\n" +
                "    \"download\": \"50k\",\n" +
                "    \"rating\": \"4.9\",\n" +
                "    \"version\": 0\n" +
                "  },\n" +
                "  {\n" +
                "    \"package_name\": \"com.welvaria.photoeditor\",\n" +
                "    \"title\": \"Photo\\nEditor\",\n" +
                "    \"icon\": \"https://play-lh.googleusercontent.com/DtlSRroS04F0C5s7POl1ItqKx06hbUdcvKf-BtpfnyDZ4ObDl_UZb1sUw8Fekp1rrgE=s180-rw\",\n" +
                "    \"priority\": 2,\n" +
                "    \"download\": \"25k\",\n" +
                "    \"rating\": \"4.9\",\n" +
                "    \"version\": 0\n" +
                "  },\n" +
                "  {\n" +
                "    \"package_name\": \"com.draranor.text_on_photo\",\n" +
                "    \"title\": \"Text On Photo\",\n" +
                "    \"icon\": \"https://play-lh.googleusercontent.com/Q_Q_9HuSGBxU4X1hhnbIY7UxgIrvKuiiYED7cbVjZD2zChqJtLbFGQGDwvRP1UYFcmYW=s180-rw\",\n" +
                "    \"priority\": 8,\n" +
                "    \"download\": \"10k\",\n" +
                "    \"rating\": \"4.9\",\n" +
                "    \"version\": 0\n" +
                "  },\n" +
                "  {\n" +
                "    \"package_name\": \"com.alyaanah.image_compressor\",\n" +
                "    \"title\": \"Image\\nCompressor\",\n" +
                "    \"icon\": \"https://play-lh.googleusercontent.com/VYShlMJXvhj1vl8ajqt4dmm5zL8oOlFPEflmvHIu1i95OWKzpR5_Wb6I79zAVuPipbax=s180-rw\",\n" +
                "    \"priority\": 1,\n" +
                "    \"download\": \"15k\",\n" +
                "    \"rating\": \"4.9\",\n" +
                "    \"version\": 0\n" +
                "  }\n" +
                "]\n";
    }

    /**
     * Read only when the default map is built: defaultVersion goes in under forceUpdateKey as a
     * String, and bugReportVersion goes in under limitBugReportToVersion as an Integer.
     */
    public static String defaultVersion = "0";
    public static int bugReportVersion = 0;

    /**
     * Cache from integer ad code to placeholder ad ID string; it stays null until getAdIdMap first
     * runs.
     */
    private static HashMap<Integer, String> adIdsByIndex;

    /**
     * Looks the code up in the map from getAdIdMap, so an unlisted code such as 117 gives null
     * rather than an error.
     */
    public static String getAdId(int id) {
        return getAdIdMap().get(id);
    }
    /**
     * Fills the map on the first call and returns the same instance afterwards, so an entry a
     * caller puts or removes persists. Only codes 111 to 116 and 222 to 226 are filled, the same
     * codes that getAdIdKey handles.
     */
    public static HashMap<Integer, String> getAdIdMap() {
        if (adIdsByIndex != null) {
            return adIdsByIndex;
        }
        adIdsByIndex = new HashMap<>();
        // AN
        adIdsByIndex.put(111, "YOUR_FAN_APP_ID");
        adIdsByIndex.put(112, "YOUR_FAN_BANNER_PLACEMENT_ID");
        adIdsByIndex.put(113, "YOUR_FAN_INTERSTITIAL_PLACEMENT_ID");
        adIdsByIndex.put(114, "VID_HD_9_16_39S_APP_INSTALL#YOUR_PLACEMENT_ID");
        adIdsByIndex.put(115, "VID_HD_16_9_46S_APP_INSTALL#YOUR_PLACEMENT_ID");
        adIdsByIndex.put(116, "YOUR_FAN_NATIVE_BANNER_PLACEMENT_ID");
        // AM
        adIdsByIndex.put(222, "YOUR_ADMOB_APP_ID");
        adIdsByIndex.put(223, "YOUR_ADMOB_BANNER_ID");
        adIdsByIndex.put(224, "YOUR_ADMOB_INTERSTITIAL_ID");
        adIdsByIndex.put(225, "YOUR_ADMOB_REWARDED_ID");
        adIdsByIndex.put(226, "YOUR_ADMOB_NATIVE_ID");
        return adIdsByIndex;
    }

    /**
     * Maps an ad code to its configuration key by calling buildAdKey with provider 22 for codes
     * 111 to 116 and with provider 11 for codes 222 to 226. For example, 223 gives buildAdKey(11,
     * "banner_id"), which is "admob_banner_id", and 112 gives "fan_banner_id".
     */
    public static String getAdIdKey(int id) {
        switch (id) {
            case 111:
                return buildAdKey(22, "app_id");
            case 112:
                return buildAdKey(22, "banner_id");
            case 113:
                return buildAdKey(22, "interstitial_id");
            case 114:
                return buildAdKey(22, "native_id");
            case 115:
                return buildAdKey(22, "rewarded_video_id");
            case 116:
                return buildAdKey(22, "native_banner_id");
            case 222:
                return buildAdKey(11, "app_id");
            case 223:
                return buildAdKey(11, "banner_id");
            case 224:
                return buildAdKey(11, "interstitial_id");
            case 225:
                return buildAdKey(11, "rewarded_video_id");
            case 226:
                return buildAdKey(11, "native_id");
        }

        // Any unlisted code gives an empty key. getDefaultConfig only asks for listed codes, so it
        // never stores an entry under this key.
        return "";
    }

    // provider 11 is AdMob, any other value is Audience Network
    public static String buildAdKey(int provider, String adUnit) {
        // For example, provider 22 with "app_id" gives "fan_app_id", because 22 is not 11.
        return (provider == 11 ? "admob_" : "fan_") + adUnit;
    }

    /**
     * Cached default configuration. The size check in getDefaultConfig rebuilds it when it is null
     * or when a caller has emptied it.
     */
    private static HashMap<String, Object> defaultConfig;

    /**
     * Builds the map once and returns the same mutable instance on later calls unless the map is
     * empty. Values have mixed boxed types: most counts and frequencies are Long, but entries such
     * as max_upload_file, app_share_reward_point and file_info_extraction_timeout are Integer. A
     * reader must cast each value to the type used here.
     */
    public static HashMap<String, Object> getDefaultConfig() {
        if (defaultConfig != null && defaultConfig.size() > 0) {
            return defaultConfig;
        }

        defaultConfig = new HashMap<>();

        // minimum_allowed_version_code, gift_box_product and game_zop_ids default to an empty JSON
        // object string rather than null, so callers can parse them without a null check.
        defaultConfig.put("minimum_allowed_version_code", "{}");
        defaultConfig.put("show_native_ad", false);

        defaultConfig.put(maxUploadLimitInBytes, 15_000_000L);
        defaultConfig.put(maxUploadFile, 1);
        defaultConfig.put(uploadErroredFile, false);

        defaultConfig.put("purchase_screen_frequency", 5L);
        defaultConfig.put("purchase_screen_on_app_start_freq", 2L);

        defaultConfig.put("interstitial_ad_frequancy", 2L);
        defaultConfig.put("interstitial_ad_frequency_audio", 3L);

        defaultConfig.put("rate_us_frequency", 2L);
        defaultConfig.put("rate_frequency_after_feedback", 5L);

        defaultConfig.put("min_rating_for_enable_play", 5L);

        defaultConfig.put("join_fb_session_freq", 15L);

        defaultConfig.put("max_allowed_batch_process", 2L);
        defaultConfig.put("max_allowed_free_merge", 5L);

        defaultConfig.put("keep_processing_screen_on", true);
        defaultConfig.put("can_show_iap_review", false);
        defaultConfig.put("can_show_new_rating_dialog", true);

        defaultConfig.put("can_rewarded_feature", true);
        defaultConfig.put("unity_rewarded_ad_id", "YOUR_UNITY_GAME_ID");

        defaultConfig.put("can_use_media_api", canUseMediaApi);
        defaultConfig.put("can_show_ad_for_media_api", canShowAdForMediaApi);

        defaultConfig.put("gift_box_product", "{}");
        defaultConfig.put("can_show_in_app_gift_box", false);
        defaultConfig.put("vcon1_can_show_introductory_product", false);

        defaultConfig.put("video_merger_default_ratio_resolution_is_original", false);

        defaultConfig.put("can_show_game_zop", false);
        defaultConfig.put("game_zop_ids", "{}");
        defaultConfig.put("game_zop_freq_percentage", 40L);
        defaultConfig.put("vcon_force_maintain_ratio", false);
        defaultConfig.put("video_rotation_parse_priority", 1L);
        defaultConfig.put("can_use_yuvj420_pix_fmt", true);
        // These two factors are Integer 5, while the related max_allowed_batch_process and
        // max_allowed_free_merge above are Long.
        defaultConfig.put("batch_limit_increase_factor", 5);
        defaultConfig.put("merge_file_cnt_limit_increase_factor", 5);
        defaultConfig.put("can_reward_batch_process", false);
        defaultConfig.put("sale_banner_config", "");
        // Stores the whole promo JSON text as a single string value.
        defaultConfig.put("vcon1_app_promo_config", AdConfig.getPromoAppsJson());

        defaultConfig.put("can_show_player_in_audio_converter", false);
        defaultConfig.put("can_show_player_in_video_to_audio", false);

        defaultConfig.put("can_reward_on_app_share", false);
        defaultConfig.put("app_share_reward_point", 3);

        defaultConfig.put("file_info_extraction_timeout", 30000);

        defaultConfig.put("vcon1_can_init_ads", true);
        defaultConfig.put("vcon1_can_show_ads", true);
        defaultConfig.put("vcon1_can_show_cross_banner_ad", true);
        defaultConfig.put("vcon1_can_show_cross_native_ad", true);
        defaultConfig.put("vcon1_can_show_cross_interstitial_ad", true);
        defaultConfig.put("vcon1_can_show_cross_rewarded_ad", true);
        defaultConfig.put("vcon1_can_show_banner_ad", true);
        defaultConfig.put("vcon1_can_load_native_ad", true);
        defaultConfig.put("vcon1_can_show_native_ad", true);
        defaultConfig.put("vcon1_can_load_interstitial_ad", true);
        defaultConfig.put("vcon1_can_show_interstitial_ad", true);
        defaultConfig.put("vcon1_can_load_rewarded_ad", true);
        defaultConfig.put("vcon1_can_show_rewarded_ad", true);
        defaultConfig.put("vcon1_can_skip_interstitial_ad_for_reward", false);

        defaultConfig.put("vcon1_can_show_interstitial_ad_before_file_selection", false);
        defaultConfig.put("vcon1_can_show_interstitial_ad_after_file_selection", false);
        defaultConfig.put("vcon1_can_show_interstitial_ad_before_process_starts", true);
        defaultConfig.put("vcon1_can_show_interstitial_ad_after_process_starts", false);
        defaultConfig.put("vcon1_can_show_interstitial_ad_after_process_ends", false);

        // The key constants are read at this point, so these entries land under whatever strings
        // those statics hold at the first build.
        defaultConfig.put(supportEmailAddress, "support@company.example");
        defaultConfig.put(forceUpdateKey, defaultVersion);
        defaultConfig.put(limitBugReportToVersion, bugReportVersion);

        // Each ad entry pairs a key from getAdIdKey with its placeholder from getAdId; for
        // example, code 112 stores "YOUR_FAN_BANNER_PLACEMENT_ID" under "fan_banner_id". All
        // eleven codes produce distinct keys, so the order of these puts does not matter.
        defaultConfig.put(getAdIdKey(111), getAdId(111));
        defaultConfig.put(getAdIdKey(112), getAdId(112));
        defaultConfig.put(getAdIdKey(113), getAdId(113));
        defaultConfig.put(getAdIdKey(114), getAdId(114));
        defaultConfig.put(getAdIdKey(116), getAdId(116));
        defaultConfig.put(getAdIdKey(115), getAdId(115));
        defaultConfig.put(getAdIdKey(222), getAdId(222));
        defaultConfig.put(getAdIdKey(223), getAdId(223));
        defaultConfig.put(getAdIdKey(224), getAdId(224));
        defaultConfig.put(getAdIdKey(225), getAdId(225));
        defaultConfig.put(getAdIdKey(226), getAdId(226));

        defaultConfig.put("force_show_cross_banner_frequency", 5);
        defaultConfig.put("force_show_cross_native_frequency", 5);
        defaultConfig.put("force_show_cross_interstitial_frequency", 5);
        defaultConfig.put("vcon1_can_show_interstitial_ad_for_long_process", false);
        defaultConfig.put("vcon1_can_show_cross_promo_only_for_long_process", false);
        // 2 * 60 * 1000L evaluates to 120000 milliseconds, stored as a Long.
        defaultConfig.put("vcon1_ms_threshold_for_showing_interstitial_ad", 2 * 60 * 1000L);

        defaultConfig.put("vcon1_initial_selected_product_option", "com.draranor.audio_video_manager_special_price_for_lifetime");
        defaultConfig.put("vcon1_can_show_weekly_trial_product", true);
        defaultConfig.put("vcon1_can_show_weekly_without_trial_product", true);
        defaultConfig.put("vcon1_can_show_monthly_trial_product", true);
        defaultConfig.put("vcon1_can_show_monthly_without_trial_product", true);
        defaultConfig.put("vcon1_can_show_yearly_trial_product", true);
        defaultConfig.put("vcon1_can_show_yearly_without_trial_product", true);
        defaultConfig.put("vcon1_can_show_yearly_introductory_product", true);

        defaultConfig.put("vcon1_purchase_screen_variant", 1);

        // The retry count of 3 and the 10,000 wait are both stored as Integer, like the 30,000
        // extraction timeout above.
        defaultConfig.put("retry_cnt_to_info_extraction", 3);
        defaultConfig.put("wait_time_to_retry_info_extraction", 10_000);


        return defaultConfig;
    }

}
