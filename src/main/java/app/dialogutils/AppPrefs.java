/*
 * Persists the app's flags, counters, ad and purchase-screen frequencies, storage choice and
 * recent-processor selection as key/value pairs in the Context's default SharedPreferences. Each
 * getter reads one key and returns a hard-coded default until a setter has written that key. Each
 * setter writes the same key string its getter reads, so renaming a key on only one side makes the
 * getter fall back to its default. Most writes use commit(), which writes synchronously and whose
 * boolean result is dropped; setCounterAsync and setSafAppDirUri use apply() instead. Two setters
 * also copy their value into static fields of AppConstants.
 */
package app.dialogutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draranor.audio_video_manager._enum.StorageLocation;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import java.util.ArrayList;

public class AppPrefs {

    /**
     * Defaults to true, so background processing for batches is on for a user who has never
     * changed the setting.
     */
    public static boolean isEnableBackgroundProcessingForBatch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ENABLE_BACKGROUND_PROCESSING_FOR_BATCH", true);
    }

    public static boolean isFastModeDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FAST_MODE_DIALOG", true);
    }

    public static boolean isShowBatchBtnGuide(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SHOW_BATCH_BTN_GUIDE", true);
    }

    /**
     * Boolean lookup for keys that have no dedicated accessor; the caller's default is returned
     * when the key is absent.
     */
    public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
        SharedPreferences pref = getPreferences(context);
        return pref.getBoolean(key, defValue);
    }

    /**
     * Defaults to false, and only setBatchProcessingActive changes it; since the value is
     * persisted, a true left behind survives an app restart until it is cleared.
     */
    public static boolean isBatchProcessingActive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IS_BATCH_PROCESSING_ACTIVE", false);
    }

    public static boolean isAdShownVideoMergerProcess(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("AD_SHOWN_VIDEO_MERGER_PROCESS", false);
    }

    public static boolean isAdvanceGroupVisible(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IS_ADVANCE_GROUP_VISIBLE", false);
    }

    public static boolean isFullScreenAdShownStatus(Context context) {
        return getPreferences(context).getBoolean("FULL_SCREEN_AD_SHOWN_STATUS", false);
    }

    /**
     * Defaults to true; resetJoinFbKey writes false and no method in this class writes true back,
     * so once reset it stays false.
     */
    public static boolean isJoinFbKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("join_fb_key", true);
    }

    public static boolean isProcessPendingToStart(Context context) {
        return getPreferences(context).getBoolean("IS_PROCESS_PENDING_TO_START", false);
    }

    public static boolean isRateUsStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("rate_us_status", false);
    }

    public static boolean isResolutionIncreaseWarning(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("RESOLUTION_INCREASE_WARNING", true);
    }

    public static boolean isSingleProcess(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("SINGLE_PROCESS", false);
    }

    public static boolean isVideoMergerProcess(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("VIDEO_MERGER_PROCESS", false);
    }

    public static boolean hasAdShownOnProcessEnd(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("HAS_AD_SHOWN_ON_PROCESS_END", false);
    }

    public static int getCounter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("counter", 0);
    }

    public static int getFeedbackKeyStatus(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("feedback_key_status",1);
    }

    public static int getFullScreenAdFreq(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("full_screen_ad_freq", 0);
    }

    public static int getFullScreenAdFreqAudio(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("full_screen_ad_freq_audio", 0);
    }

    public static int getJoinFbCounter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("join_fb_counter", 0);
    }

    public static int getPurchaseScreenFreq(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("purchase_screen_freq", 0);
    }

    public static int getPurchaseScreenShowOnAppStartStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("purchase_screen_show_on_app_start_status", 0);
    }

    /**
     * Defaults to -1 rather than 0, so a caller can tell a counter that was never stored from one
     * that was set to zero.
     */
    public static int getRateUsCounter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("rate_us_counter", -1);
    }

    public static int getRewardProcessCount(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        int cnt = preferences.getInt("REWARD_PROCESS_CNT", 0);
        return cnt;
    }

    public static int getSessionCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("SESSION_COUNT", 0);
    }

    /**
     * Reads an int and widens it to the long return type; getInt throws ClassCastException if the
     * key was stored as a long, for example through setLongPreference.
     */
    public static long getIntPreference(Context context, String key, int defValue) {
        SharedPreferences pref = getPreferences(context);
        return pref.getInt(key, defValue);
    }

    public static long getLastAppShareRewardTime(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        return preferences.getLong("LAST_APP_SHARE_REWARD_TIME", 0);
    }

    /**
     * Returns -1 when the key is absent, the same value resetLongPreferences writes, so a reset
     * key and a never-written key read the same.
     */
    public static long getLongPreference(Context context, String key) {
        SharedPreferences pref = getPreferences(context);
        return pref.getLong(key, -1);
    }

    public static long getPurchaseScreenOpenCount(Context context) {
        return getPreferences(context).getLong("PURCHASE_SCREEN_OPEN_COUNT",0);
    }

    public static long getSaleBannerConfigVersion(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        return preferences.getLong("SALE_BANNER_CONFIG_VERSION", -1);
    }

    public static String getLastSelectedFormat(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("LAST_SELECTED_FORMAT","original");
    }

    /**
     * Shares the RECENT_PROCESSOR key with getRecentProcessor, but returns null when nothing is
     * stored instead of a default type.
     */
    public static String getRecentProcessorName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("RECENT_PROCESSOR",null);
    }

    /**
     * The stored string must exactly match a StorageLocation constant name, or Enum.valueOf throws
     * IllegalArgumentException. When nothing is stored, the default is DEFAULT_LOCATION's name, so
     * that lookup succeeds.
     */
    public static StorageLocation getStorageLocation(Context context) {
        return StorageLocation
                .valueOf(getPreferences(context)
                        .getString("STORAGE_LOCATION_OPTION", StorageLocation.DEFAULT_LOCATION.name()));
    }

    /**
     * Falls back to AUDIO_CUTTER when nothing is stored; setRecentProcessor stores name(), so a
     * value it wrote parses back here as long as that constant still exists.
     */
    public static ProcessorsFactory.ProcessorType getRecentProcessor(Context context){
        return ProcessorsFactory.ProcessorType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("RECENT_PROCESSOR",ProcessorsFactory.ProcessorType.AUDIO_CUTTER.name()));
    }

    public static String getSafAppDirUri(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        return preferences.getString("SAF_APP_DIR_URI_KEY", "");
    }

    public static String getStringPreference(Context context, String key, String defValue) {
        SharedPreferences pref = getPreferences(context);
        return pref.getString(key, defValue);
    }

    public static void incrementPurchaseScreenOpenCount(Context context) {
        long count = getPurchaseScreenOpenCount(context);
        // Reads and then writes in two separate steps: a stored 3 is read and 4 is committed.
        getPreferences(context).edit().putLong("PURCHASE_SCREEN_OPEN_COUNT",count+1).commit();
    }

    /**
     * Returns the same store as the direct PreferenceManager.getDefaultSharedPreferences calls
     * elsewhere in this class, so both forms read and write the same keys.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void resetJoinFbKey(Context context){
        // Writes false rather than removing the key, so isJoinFbKey returns false from then on
        // instead of its default of true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("join_fb_key", false).commit();
    }

    public static void resetLongPreferences(Context context, ArrayList<String> keys) {
        // A single editor collects every key and one commit writes them together; an empty list
        // commits no changes.
        SharedPreferences.Editor editor = getPreferences(context).edit();

        for (String key : keys) {
            // -1 matches the absent-key default of getLongPreference.
            editor.putLong(key, -1);
        }
        editor.commit();
    }

    public static void setAdShownVideoMergerProcess(Context context, boolean AdShownVideoMergerProcess) {
        getPreferences(context).edit().putBoolean("AD_SHOWN_VIDEO_MERGER_PROCESS", AdShownVideoMergerProcess).commit();
    }

    public static void setAdvanceGroupVisible(Context context, boolean AdvanceGroupVisible) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("IS_ADVANCE_GROUP_VISIBLE", AdvanceGroupVisible).commit();
    }

    public static void setBatchProcessingActive(Context context, boolean isBatchProcessingActive) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("IS_BATCH_PROCESSING_ACTIVE", isBatchProcessingActive).commit();
    }

    public static void setCounter(Context context, int counter){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("counter",counter).commit();
    }

    public static void setCounterAsync(Context context, int counter){
        // Same key as setCounter, but apply() updates the in-memory value at once and writes to
        // disk in the background, so getCounter sees the new value immediately.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("counter",counter).apply();
    }

    public static void setEnableBackgroundProcessingForBatch(Context context, boolean enableBackgroundProcessingForBatch) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ENABLE_BACKGROUND_PROCESSING_FOR_BATCH", enableBackgroundProcessingForBatch).commit();
    }

    public static void setFastModeDialog(Context context, boolean fastModeDialog) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FAST_MODE_DIALOG", fastModeDialog).commit();
    }

    public static void setFeedbackKeyStatus(Context context, int status){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("feedback_key_status",status).commit();
    }

    public static void setFullScreenAdFreq(Context context, int adFreq) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("full_screen_ad_freq", adFreq).commit();
    }

    public static void setFullScreenAdFreqAudio(Context context, int adFreq) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("full_screen_ad_freq_audio", adFreq).commit();
    }

    public static void setFullScreenAdShownStatus(Context context, boolean shown) {
        getPreferences(context).edit().putBoolean("FULL_SCREEN_AD_SHOWN_STATUS",shown).commit();
    }

    public static void setHasAdShownOnProcessEnd(Context context, boolean hasAdShownOnProcessEnd) {
        getPreferences(context).edit().putBoolean("HAS_AD_SHOWN_ON_PROCESS_END", hasAdShownOnProcessEnd).commit();
    }

    public static void setJoinFbCounter(Context context, int counter) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("join_fb_counter", counter).commit();
    }

    public static void setLastAppShareRewardTime(Context context, long time) {
        getPreferences(context).edit().putLong("LAST_APP_SHARE_REWARD_TIME", time).commit();
    }

    public static void setLastSelectedFormat(Context context, String format){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LAST_SELECTED_FORMAT",format).commit();
    }

    public static void setLastSelectedVideoMergeQuality(Context context, String quality) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LAST_SELECTED_VIDEO_MERGE_QUALITY",quality).commit();
    }

    public static void setLongPreference(Context context, String key , long value) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putLong(key , value).commit();
    }

    public static void setMergeComplete(Context context, boolean status){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MERGE_COMPLETE",status).commit();
    }

    public static void setProcessPendingToStart(Context context, boolean isPending) {
        getPreferences(context).edit().putBoolean("IS_PROCESS_PENDING_TO_START", isPending).commit();
    }

    public static void setPurchaseScreenFreq(Context context, int purchaseFreq) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("purchase_screen_freq", purchaseFreq).commit();
    }

    public static void setPurchaseScreenShowOnAppStartStatus(Context context, int status) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("purchase_screen_show_on_app_start_status", status).commit();
    }

    public static void setRateUsCounter(Context context, int counter){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("rate_us_counter",counter).commit();
    }

    public static void setRateUsStatus(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rate_us_status", true).commit();
    }

    public static void setRecentProcessor(Context context, ProcessorsFactory.ProcessorType processorType){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("RECENT_PROCESSOR",processorType.name()).commit();
    }

    public static void setResolutionIncreaseWarning(Context context, boolean show) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("RESOLUTION_INCREASE_WARNING",show).commit();
    }

    public static void setRewardProcessCount(Context context, int count) {
        final SharedPreferences preferences = getPreferences(context);
        preferences.edit().putInt("REWARD_PROCESS_CNT", count).commit();
    }

    public static void setSafAppDirUri(Context context, String uri) {
        // apply() instead of commit(): the call returns without waiting for the disk write, while
        // readers in the same process see the new URI at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SAF_APP_DIR_URI_KEY", uri).apply();
    }

    public static void setSaleBannerConfigVersion(Context context, long version) {
        final SharedPreferences preferences = getPreferences(context);
        preferences.edit().putLong("SALE_BANNER_CONFIG_VERSION", version).commit();
    }

    public static void setSessionCount(Context context, int count){
        // Any value of -1 or below means "increment": with 4 stored, setSessionCount(context, -1)
        // writes 5. Values of 0 or above are stored as given.
        if (count <= -1)
            count = getSessionCount(context) + 1;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("SESSION_COUNT",count).commit();
    }

    public static void setShowBatchBtnGuide(Context context, boolean show){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SHOW_BATCH_BTN_GUIDE",show).commit();
    }

    public static void setSingleProcess(Context context, boolean singleProcess) {
        // The value lives in two places, AppConstants.isSingleProcess and the SINGLE_PROCESS key;
        // changing it only through this method keeps them in agreement.
        AppConstants.isSingleProcess = singleProcess;
        final SharedPreferences preferences = getPreferences(context);
        preferences.edit().putBoolean("SINGLE_PROCESS", singleProcess).commit();
    }

    /**
     * Takes a raw string, which must be a StorageLocation constant name for getStorageLocation to
     * parse it back.
     */
    public static void setStorageLocationOption(Context context, String option) {
        final SharedPreferences preferences = getPreferences(context);
        preferences.edit().putString("STORAGE_LOCATION_OPTION", option).commit();
    }

    public static void setVersionName(Context context){
        // Stores the literal shown here rather than a value read from the installed package.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("VERSION_NAME", "1.0.0").commit();
    }

    public static void setVideoMergerProcess(Context context, boolean videoMergerProcess){
        // Same two-place update as setSingleProcess: AppConstants.isMergeProcessing in memory and
        // VIDEO_MERGER_PROCESS on disk.
        AppConstants.isMergeProcessing = videoMergerProcess;
        final SharedPreferences preferences = getPreferences(context);
        preferences.edit().putBoolean("VIDEO_MERGER_PROCESS", videoMergerProcess).commit();
    }

    /**
     * Counts successful runs per processor type ("SUCCESS_COUNT_" + type name).
     */
    public static void recordSuccessfulProcess(Context context, ProcessorsFactory.ProcessorType processorType) {
        String key = "SUCCESS_COUNT_" + processorType.name();
        SharedPreferences preferences = getPreferences(context);
        // With nothing stored for AUDIO_CUTTER, the key SUCCESS_COUNT_AUDIO_CUTTER goes from its
        // default of 0 to 1; each later call adds one.
        preferences.edit().putLong(key, preferences.getLong(key, 0) + 1).commit();
    }
}
