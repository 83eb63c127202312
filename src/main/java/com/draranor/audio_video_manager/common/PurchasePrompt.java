/*
 * Shows a slide-up purchase prompt inside the host activity's own layout and routes its purchase,
 * watch-ad and close actions. bindPurchasePrompt has to run first: it picks the container from a
 * remote-config variant and caches the child views. showPurchasePrompt then fills those views,
 * wires every click to the given RewardCallback and slides the container in. Each click handler
 * logs an analytics event and hides the container before acting, while hide() closes it without
 * calling anything.
 */
package com.draranor.audio_video_manager.common;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.video_converter_compressor.R;

import app.analytics.AnalyticsHelper;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.listeners.RewardCallback;

/**
 * The slide-up purchase prompt (purchase_prompt_container / purchase_prompt_container_v2 of the
 * host's layout): purchase, watch-ad and close. One implementation for the media picker and the
 * processing screens (BaseProcessingActivity.showPurchasePrompt).
 */
public class PurchasePrompt {
    private final AppCompatActivity activity;
    private ConstraintLayout purchasePromptContainer;
    private TextView promptSubtitleView;
    private TextView promptTitleView;
    private ConstraintLayout watchAdButton;
    private ConstraintLayout purchaseButton;
    /**
     * Optional in the layout: showPurchasePrompt does not require it, so a prompt without a close
     * button still shows.
     */
    private ImageButton closePromptButton;
    private TextView promptHintView;

    public PurchasePrompt(AppCompatActivity activity) {
        this.activity = activity;
    }

    private AppCompatActivity asContext() {
        return activity;
    }

    private void onPurchaseClicked(String purchaseSource, boolean isAdsEnabled, String promptMessage, View view) {
        AnalyticsHelper.getInstance().logEvent(asContext(), "purchase_button_clicked");
        purchasePromptContainer.setVisibility(View.GONE);
        // isAdsEnabled is the value read when the prompt was shown, not at click time. Ads on
        // gives mode 1, otherwise 2.
        int mode = isAdsEnabled ? 1 : 2;
        AppHelper.showPurchaseModule(activity, purchaseSource, mode);
        // The same event that showPurchasePrompt logs with false is logged here with true, keyed
        // by the prompt's hint text.
        AppHelper.logPurchaseEvent(asContext(), promptMessage, true);
    }

    private void onWatchAdClicked(RewardCallback callback, View view) {
        AnalyticsHelper.getInstance().logEvent(asContext(), "watch_ad_clicked");
        purchasePromptContainer.setVisibility(View.GONE);
        // A null callback still hides the prompt; only the notification is skipped.
        if (null != callback) callback.onWatchAd();
    }

    private void onPromptCloseClicked(RewardCallback callback, View view) {
        AnalyticsHelper.getInstance().logEvent(asContext(), "cancel_button_clicked");
        purchasePromptContainer.setVisibility(View.GONE);
        if (null != callback) callback.onCancel();
    }

    /**
     * Fired by taps on the container itself and has the same effect as the close button.
     */
    private void onPromptDismissClicked(RewardCallback callback, View view) {
        AnalyticsHelper.getInstance().logEvent(asContext(), "cancel_button_clicked");
        purchasePromptContainer.setVisibility(View.GONE);
        if (null != callback) callback.onCancel();
    }

    // Prompt dialog for processing limit for batch and merge, also for premium format
    public void showPurchasePrompt(boolean showWatchAd, boolean showDialog, boolean showReward, String promptTitle, String promptHint, String purchaseSource, RewardCallback rewardCallback) {
        AnalyticsHelper.getInstance().logPurchasePromptShown(asContext(), purchaseSource);

        RemoteConfigManager configManager = RemoteConfigManager.getInstance();
        configManager.initRemoteConfig(activity);

        long sinceLastReward = System.currentTimeMillis() - AppConstants.lastCheckTime;
        if (showReward && RemoteConfigManager.getInstance().isCanRewardOnAppShare(activity) && AppConstants.lastCheckTime != -1L) {
            int dayComparison = Long.compare(sinceLastReward, 86400000L);
        }

        boolean isAdsActive = AppHelper.isAdsEnabled(activity);
        // Any required view still null, such as when bindPurchasePrompt was never called or the
        // layout lacks a view, makes the call a no-op. The close button is not part of this check.
        if (null == purchasePromptContainer || null == promptTitleView || null == promptSubtitleView || null == promptHintView || null == watchAdButton || null == purchaseButton)
            return;

        promptTitleView.setText(promptTitle);
        // This view only shows free_trial or purchase, chosen by the ads state. The promptHint
        // argument goes to the subtitle instead.
        promptHintView.setText(activity.getString(isAdsActive ? R.string.free_trial : R.string.purchase));

        if (showWatchAd)  {
            promptSubtitleView.setVisibility(View.VISIBLE);
            watchAdButton.setVisibility(View.VISIBLE);
        } else {
            promptSubtitleView.setVisibility(View.GONE);
            watchAdButton.setVisibility(View.GONE);
        }

        // Runs after the watch-ad toggle, so a null or empty hint hides the subtitle even when
        // showWatchAd is true. A non-empty hint with showWatchAd false sets the text, but the
        // subtitle stays GONE.
        if (null != promptHint && !promptHint.isEmpty()) promptSubtitleView.setText(promptHint);
        else promptSubtitleView.setVisibility(View.GONE);

        // Listeners are replaced on each call, so the arguments of the latest showPurchasePrompt
        // are the ones used.
        purchaseButton.setOnClickListener((v) -> onPurchaseClicked(purchaseSource, isAdsActive, promptHint, v));
        watchAdButton.setOnClickListener((v) -> onWatchAdClicked(rewardCallback, v));
        if (closePromptButton != null)
            closePromptButton.setOnClickListener((v) -> onPromptCloseClicked(rewardCallback, v));

        // Tapping outside the prompt counts as cancel.
        purchasePromptContainer.setOnClickListener(v -> onPromptDismissClicked(rewardCallback, v));

        Animation ANIM_slide_up = AnimationUtils.loadAnimation(activity, R.anim.slide_up_slow);
        // Made visible before starting the animation so the slide-up is drawn.
        purchasePromptContainer.setVisibility(View.VISIBLE);
        purchasePromptContainer.startAnimation(ANIM_slide_up);

        AppHelper.logPurchaseEvent(asContext(), promptHint, false);
    }

    /**
     * Returns the bound container, or null when the host's layout has none.
     */
    public ConstraintLayout bindPurchasePrompt() {
        // Variant 1 selects purchase_prompt_container; any other value selects the v2 container.
        int viewId = (RemoteConfigManager.getInstance().getVcon1PurchaseScreenVariant(activity) == 1)
                ? R.id.purchase_prompt_container
                : R.id.purchase_prompt_container_v2;

        purchasePromptContainer = activity.findViewById(viewId);
        if (purchasePromptContainer != null) bindPromptViews(purchasePromptContainer);
        return purchasePromptContainer;
    }

    // Binding includes prompt for pre-purchase
    void bindPromptViews(View v) {
        // Lookups are scoped to the container, so ids that exist elsewhere in the activity are not
        // picked up.
        promptTitleView = v.findViewById(R.id.tv_purchase_prompt_title);
        promptSubtitleView = v.findViewById(R.id.tv_purchase_prompt_subtitle);
        promptHintView = v.findViewById(R.id.tv_purchase_hint);
        purchaseButton = v.findViewById(R.id.btn_purchase);
        watchAdButton = v.findViewById(R.id.btn_watch_ad);
        closePromptButton = v.findViewById(R.id.ib_close_btn);
    }

    /**
     * Hides a visible prompt without calling the callback; returns whether it was visible.
     */
    public boolean hide() {
        // Returns false when nothing was bound or the prompt is already hidden.
        if (null != purchasePromptContainer && purchasePromptContainer.getVisibility() == View.VISIBLE) {
            purchasePromptContainer.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
