/*
 * Builds and runs the app's home screen, where each tool button opens the media picker for one
 * processor type, the outputs screen, or another app or its store page. onCreate picks a layout,
 * binds views and the drawer, and sets the user type from purchase state. It then wires billing
 * and user LiveData and counts actions and sessions against remote-config frequencies. Those
 * counts decide when to show purchase screens, rating prompts and the join-group reminder. A
 * lifetime sale banner cycles through three products on timed windows, and a deep link can open
 * the premium page or a one-off offer. Several decisions read static flags on AppConstants, which
 * are shared with other screens.
 */
package com.draranor.audio_video_manager.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.selsatra.sale.banner.BannerCallback;
import com.selsatra.sale.banner.BannerFragment;
import com.selsatra.sale.banner.BannerFragmentFactory;
import com.selsatra.sale.banner.BannerPayload;
import com.selsatra.sale.banner.BannerTemplate;
import com.selsatra.sale.banner.SaleBannerDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.AdInitializationState;
import com.draranor.audio_video_manager.adController.AdLoader;
import com.draranor.audio_video_manager.adController.InterstitialAdManager;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.adController.RewardedAdManager;
import com.draranor.audio_video_manager.module.BaseActivity;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;
import com.draranor.audio_video_manager.userController.UserManager;
import com.draranor.billing.model.BillingProduct;
import com.draranor.video_converter_compressor.R;

import promo.recommend.RecommendedAppsFragment;
import app.billing.BillingManager;
import app.shared.core.consent.ConsentManager;
import app.settings.SettingsFragment;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.DialogCallback;
import app.dialogutils.NetworkUtils;
import app.dialogutils.ScreenNavStats;
import app.dialogutils.TaskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;

public class OptionSelectorActivity extends BaseActivity
        implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener,
        SettingsFragment.LanguageListener {

    private Toolbar toolbar;
    private ImageButton
            audioCutterButton,
            audioConverterButton,
            videoConverterButton,
            denoiseAudioButton,
            outputsButton,
            videoToAudioButton,
            moreFromUsButton,
            videoCutterButton,
            audioMergeButton,
            videoMergeButton;
    private CardView
            videoConverterCard,
            outputsCard;
    private ImageView giftBoxIcon;
    private TextView hintText;
    private ScrollView scrollView;
    private NavigationView navigationView;
    /**
     * Created anew on every drawer item selection and dismissed in onStop, so only the latest
     * dialog is tracked.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the sale banner fragment under the tag "saleBanner". It is hidden whenever the banner
     * is removed and shown again just before a banner is attached.
     */
    private FrameLayout saleBannerContainer;
    /**
     * Created only for FREE users, by loadAdsDelayed. refreshAds calls loadAd on it inside a try,
     * so an ad load that runs before this is set does not crash.
     */
    private AdLoader adLoader;
    /**
     * Static, so it outlives recreation of this activity. requestStoragePermission is called in
     * onCreate only while this is false.
     */
    private static boolean initialPromptShown = false;
    /**
     * True between onResume and onPause. showSaleBanner refuses to attach a banner while it is
     * false, so products that arrive in the background show nothing.
     */
    private boolean resumed = false;
    /**
     * Set with baseProductId from an "/offer" deep link. onProductsLoaded matches both against the
     * loaded product list.
     */
    private String discountedProductId = null;
    private String baseProductId = null;
    /**
     * True from a valid "/offer" deep link until both products are found and the dialog is shown.
     * While it is true, onProductsLoaded skips the remote-config lifetime banner.
     */
    private boolean pendingOffer = false;
    /**
     * Optional "title" query parameter of an "/offer" link. If it is null or empty, the dialog
     * falls back to the discount string.
     */
    private String offerTitle;
    /**
     * Saved in onSaveInstanceState and read back in onCreate, so a recreated activity, e.g. after
     * recreateAfterConsent, does not act on the same intent data twice.
     */
    private Boolean deepLinkHandled = false;

    private Context asContext() { return this; }

    /**
     * The drawer layout id passed to the settings and about pages, which AppHelper shows inside
     * this activity.
     */
    protected int getDrawerLayoutId() {
        return R.id.drawer_layout;
    }

    /**
     * The join-group reminder is due once the session count has moved the remote-config frequency
     * past the session recorded at the last reminder. Example: 12 sessions, last shown at 7,
     * frequency 5, so 12 - 7 = 5 >= 5 and the reminder is due. Nothing shows while the join key
     * pref is off.
     */
    private boolean shouldShowPurchaseReminder() {
        if (!AppPrefs.isJoinFbKey(this)) return false;
        long sessionCount = AppPrefs.getSessionCount(this);
        long lastShown    = AppPrefs.getJoinFbCounter(this);
        return (sessionCount - lastShown) >= getJoinFbSessionFreq();
    }

    private long getJoinFbSessionFreq() {
        return RemoteConfigManager.getInstance().getJoinFbSessionFreq(this);
    }

    /**
     * Subscribed users and users with ads disabled never get the offer. Otherwise the offer is due
     * when the sessions since the last recorded showing reach the remote frequency. onPostResume
     * stores the current session count after showing it, which resets the gap to zero.
     */
    private boolean shouldShowInvoluntaryOffer() {
        if (User.instance.getValue() == User.Type.SUBSCRIBED) return false;
        if (!AppHelper.isAdsEnabled(this)) return false;
        long sessionGap = AppPrefs.getSessionCount(this)
                - AppPrefs.getPurchaseScreenShowOnAppStartStatus(this);
        return sessionGap >= RemoteConfigManager.getInstance()
                .getPurchaseScreenOnAppStartFreq(this);
    }

    /**
     * Decides whether the in-app rating prompt is due, and calls setCounterAsync with
     * AppConstants.lastErrorCode first, so every call writes that pref. The gap is lastErrorCode
     * minus the stored rate-us counter. A feedback status of 4 or more switches the threshold to
     * the after-feedback frequency. Example: code 20, counter 12, gives a gap of 8; with no
     * feedback and frequency 5, it is due. The user must also not have rated, and the remote flag
     * for the new rating dialog must be on.
     */
    private boolean shouldShowExitInterstitial() {
        AppPrefs.setCounterAsync(this, AppConstants.lastErrorCode);
        long actionsSinceReview = AppConstants.lastErrorCode
                - AppPrefs.getRateUsCounter(this);
        long fallback = RemoteConfigManager.getInstance()
                .getRateUsFrequency(this);
        long hasSentFeedback = AppPrefs.getFeedbackKeyStatus(this);

        boolean isDue = actionsSinceReview >= (hasSentFeedback >= 4
                ? RemoteConfigManager.getInstance().getRateFrequencyAfterFeedback(this)
                : fallback);

        return isDue
                && !AppPrefs.isRateUsStatus(this)
                && RemoteConfigManager.getInstance().isCanShowNewRatingDialog(this);
    }

    /**
     * Runs only when the launching intent carries canShowPurchaseOrAd. If tryOpenHomeScreen opens
     * the purchase screen, nothing else is shown this launch. Otherwise the review path also needs
     * canShowIAPReview and a lastErrorCode at or above the rate-us frequency.
     */
    private void maybeShowIapReview() {
        boolean canShow = getIntent().getBooleanExtra(
                "canShowPurchaseOrAd", false);
        if (!canShow) return;
        if (tryOpenHomeScreen()) return;

        boolean canShowReview = getIntent().getBooleanExtra(
                "canShowIAPReview", false);
        if (!canShowReview) return;

        if (AppConstants.lastErrorCode
                < RemoteConfigManager.getInstance().getRateUsFrequency(this)) return;

        // With the new rating dialog enabled and due, the app's own prompt is shown. With it
        // disabled, AppHelper.requestReview is used instead. With it enabled but not yet due,
        // nothing happens.
        if (shouldShowExitInterstitial()) {
            showRatePrompt();
        } else if (!RemoteConfigManager.getInstance().isCanShowNewRatingDialog(this)) {
            AppHelper.requestReview(this);
        }
    }

    /**
     * The "rate us" drawer item stays visible only when the counter has reached the rate-us
     * frequency and the user has not rated. In every other case it is hidden. Called from onStart,
     * after onCreate has set navigationView.
     */
    private void hideRateUsMenuItem() {
        if (AppPrefs.getCounter(this)
                >= RemoteConfigManager.getInstance().getRateUsFrequency(this)
                && !AppPrefs.isRateUsStatus(this)) return;

        MenuItem rateItem = navigationView.getMenu()
                .findItem(R.id.action_rate_us);
        if (rateItem != null) rateItem.setVisible(false);
    }

    /**
     * Shows the purchase module at most once per remote-config gap. It needs network, a
     * lastErrorCode at least the home-screen delay above the stored baseline, and a user who is
     * not subscribed. Example: baseline 10, code 25, delay 15, so 15 >= 15 and the screen opens
     * and the baseline becomes 25. Returns true only when the screen was opened.
     */
    private boolean tryOpenHomeScreen() {
        AppPrefs.setCounterAsync(this, AppConstants.lastErrorCode);

        if (!NetworkUtils.isNetworkAvailable(this)) return false;

        long actionsSince = AppConstants.lastErrorCode
                - AppPrefs.getPurchaseScreenFreq(this);
        if (actionsSince < getHomeScreenDelay()) return false;
        if (isSubscribedUser()) return false;

        AppPrefs.setPurchaseScreenFreq(this, AppConstants.lastErrorCode);
        AppHelper.showPurchaseModule(this,
                "involuntary_open_home_screen",
                2);
        return true;
    }

    /**
     * The dialog is not cancelable, so the user must choose. Update calls AppHelper.rateApp and
     * Exit finishes this activity. Because onResume calls this each time, the dialog comes back on
     * every return while an update is required.
     */
    private void showEmergencyUpdateDialog() {
        Log.d("Utilities",
                "checkForEmergencyUpdate: " + AppHelper.isUpdateRequired(this));
        if (!AppHelper.isUpdateRequired(this)) return;

        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.warning_txt))
                .setMessage(getResources()
                        .getString(R.string.emergency_update_notice))
                .setPositiveButton(getResources().getString(R.string.update),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppHelper.rateApp(getApplicationContext());
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.exit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Only sets these static flags to true when the matching pref is set and never clears them.
     * onCreate calls this before the deep link check, which skips links while any of the three
     * flags is true.
     */
    private void loadFlagsFromPrefs() {
        if (AppPrefs.isSingleProcess(this)) {
            AppConstants.isProcessing = true;
        }
        if (AppPrefs.isVideoMergerProcess(this)) {
            AppConstants.isRunning = true;
        }
        if (AppPrefs.isBatchProcessingActive(this)) {
            AppConstants.isPaused = true;
        }
    }

    /**
     * Priority is subscribed, then ad-free, then free. Only the FREE branch schedules ad loading.
     * bindViews must run first because loadAdsDelayed uses adHolderLayout.
     */
    private void updateUserType() {
        if (isSubscribedUser()) {
            User.instance.setType(User.Type.SUBSCRIBED);
        } else if (isAdFreeUser()) {
            User.instance.setType(User.Type.AD_FREE);
        } else {
            User.instance.setType(User.Type.FREE);
            loadAdsDelayed();
        }
    }

    private long getHomeScreenDelay() {
        return RemoteConfigManager.getInstance().getPurchaseScreenFrequency(this);
    }

    /**
     * nextInt(30) returns 0 to 29. Values 0-9 give TEMPLATE_1, 10-19 give TEMPLATE_2 and 20-29
     * give TEMPLATE_3, so each template has a one-in-three chance per banner.
     */
    private BannerTemplate pickBannerTemplate() {
        Random random = new Random();
        int result = random.nextInt(30);
        if (result < 10) return BannerTemplate.TEMPLATE_1;
        if (result < 20) return BannerTemplate.TEMPLATE_2;
        return BannerTemplate.TEMPLATE_3;
    }

    /**
     * "/products" with no "show" parameters opens the general purchase module. With them, it opens
     * the premium page limited to those product ids. "/offer" needs both product ids; it then
     * stores them, marks the offer pending and queries billing, and onProductsLoaded shows the
     * dialog when results arrive. Any other path is ignored.
     */
    private void handleDeepLink(Uri link) {
        if (Objects.equals(link.getPath(), "/products")) {
            List<String> skuList = link.getQueryParameters("show");
            if (skuList.isEmpty()) {
                AppHelper.showPurchaseModule(this,
                        "involuntary_open_home_screen",
                        2);
            } else {
                AppHelper.showPremiumPage(this,
                        "from_deep_link",
                        2,
                        new ArrayList<>(skuList));
            }
        } else if (Objects.equals(link.getPath(), "/offer")) {
            String basePid = link.getQueryParameter("base_product_id");
            String discountedPid = link.getQueryParameter("discounted_product_id");
            link.getQueryParameter("duration");
            offerTitle = link.getQueryParameter("title");
            if (basePid != null && discountedPid != null) {
                pendingOffer = true;
                discountedProductId = discountedPid;
                baseProductId = basePid;
                queryBillingProducts();
            }
        }
    }

    private boolean isAdFreeUser() {
        return AppHelper.isAdFree(this);
    }

    /**
     * The three app-variant checks compare the app_name string resource case-insensitively.
     * bindViews and hideIosStoreMenuItem use them to change the layout and menu per build.
     */
    private boolean isAudioCutterApp() {
        String name = getResources().getString(
                com.arthenica.ffmpegkit.R.string.app_name);
        return name.equalsIgnoreCase("Audio Cutter");
    }

    private boolean isAudioVideoManagerApp() {
        String name = getResources().getString(
                com.arthenica.ffmpegkit.R.string.app_name);
        return name.equalsIgnoreCase("Audio Video Manager");
    }

    private boolean isLifetimeUser() {
        return AppHelper.isTrialPurchased(this);
    }

    private boolean isSubscribedUser() {
        return AppHelper.isPurchaseOrTrialActive(this);
    }

    private boolean isVideoConverterApp() {
        String name = getResources().getString(
                com.arthenica.ffmpegkit.R.string.app_name);
        return name.equalsIgnoreCase("Video Converter");
    }

    // The three lifetime sale products are offered one after another, each for
    // showDuration minutes, with showInterval minutes of pause in between.
    private void applyLifetimeSaleOffer(
            JSONObject config,
            List<BillingProduct> products) {
        // Any missing JSON key, bad value or null product id throws into the empty catch at the
        // end, so a broken config shows no banner and fails silently.
        try {
            // When the remote config version changes, the new version is stored and the three
            // window keys are passed to resetLongPreferences, so a new config version begins its
            // own sequence.
            long newVersion = config.getLong("version");
            if (newVersion != AppPrefs.getSaleBannerConfigVersion(asContext())) {
                ArrayList<String> keys = new ArrayList<>();
                keys.add("lifetime_sale_product_1");
                keys.add("lifetime_sale_product_2");
                keys.add("lifetime_sale_product_3");
                AppPrefs.setSaleBannerConfigVersion(asContext(), newVersion);
                AppPrefs.resetLongPreferences(asContext(), keys);
            }

            long showDuration = config.getLong("showDuration");
            long showInterval = config.getLong("showInterval");
            // Window and pause lengths converted from minutes to milliseconds. Example:
            // showDuration 60 and showInterval 30 give nonce1 = 3,600,000 and nonce2 = 1,800,000.
            long nonce1 = showDuration * 60 * 1000;
            long nonce2 = showInterval * 60 * 1000;
            long remaining = 0;
            String winnerKey = null;

            // Each key's stored start time is written by showSaleBanner under the product id,
            // which equals the key. A value of -1 is treated here as never shown.
            long now = System.currentTimeMillis();
            String key1 = "lifetime_sale_product_1";
            long start = AppPrefs.getLongPreference(asContext(), key1);
            // Product 1 wins if it was never shown, using now as its start, or if its window is
            // still open. remaining is the whole minutes left, rounded down by integer division.
            // Example: start t0, now t0+25 min, window 60, so remaining is 35.
            if (start == -1 || now < start + nonce1) {
                if (start == -1) start = now;
                winnerKey  = key1;
                remaining  = (start + nonce1 - now) / 1000 / 60;
            }

            // Product 2's earliest start is the end of product 1's window. It qualifies only after
            // a further pause of nonce2. Example: product 1 started at t0 with 60 and 30 minutes;
            // at t0+70 nothing shows, and at t0+95 product 2 starts with 60 minutes left.
            long start2 = (start != -1) ? start + nonce1 : now;
            String key2 = "lifetime_sale_product_2";
            long startSecond = AppPrefs.getLongPreference(asContext(), key2);
            if (winnerKey == null
                    && now >= start2 + nonce2
                    && (startSecond == -1 || now < startSecond + nonce1)) {
                if (startSecond == -1) startSecond = now;
                winnerKey  = key2;
                remaining  = (startSecond + nonce1 - now) / 1000 / 60;
            }

            // Product 3 is chained the same way from product 2's window end. If product 2 was
            // never shown, it chains from product 2's earliest start instead. After all three
            // windows close, no key wins and no banner appears.
            long start3 = (startSecond != -1) ? startSecond + nonce1 : start2;
            String key3 = "lifetime_sale_product_3";
            long startThird = AppPrefs.getLongPreference(asContext(), key3);
            if (winnerKey == null
                    && now >= start3 + nonce2
                    && (startThird == -1 || now < startThird + nonce1)) {
                if (startThird == -1) startThird = now;
                winnerKey  = key3;
                remaining  = (startThird + nonce1 - now) / 1000 / 60;
            }

            // Nothing shows without a winning window or a loaded product list.
            if (products == null || products.isEmpty() || winnerKey == null) {
                return;
            }

            BillingProduct winnerProduct     = null;
            BillingProduct lifetimeProduct   = null;
            // The winner key must also be a billing product id. "lifetime_pack" supplies the
            // crossed-out full price, so both must be in the list or no banner is built.
            for (BillingProduct p : products) {
                if (p != null && p.getProductId().equals(winnerKey)) {
                    winnerProduct = p;
                }
                if (p != null && p.getProductId().equals("lifetime_pack")) {
                    lifetimeProduct = p;
                }
            }

            if (winnerProduct == null || lifetimeProduct == null) return;

            // Prices are converted from micros to units by dividing by 1e6, e.g. 4,990,000 micros
            // gives 4.99. remaining is passed as the countdown in minutes.
            BannerPayload payload = new BannerPayload(
                    winnerProduct.getProductId(),
                    getString(R.string.lifetime_premium_offer),
                    (float) (lifetimeProduct.getPriceAmountMicros() / 1e6),
                    (float) (winnerProduct.getPriceAmountMicros() / 1e6),
                    winnerProduct.getCurrencyCode(),
                    remaining,
                    winnerProduct.getProductDetails());
            showSaleBanner(payload);

        } catch (Exception ignored) {}
    }

    /**
     * Observer for the billing product LiveData, so it runs on every product list update, not just
     * once. A pending deep-link offer takes precedence over the remote-config lifetime banner.
     * Exceptions, including a config string that is not valid JSON, are swallowed.
     */
    private void onProductsLoaded(List<BillingProduct> products) {
        try {
            if (pendingOffer) {
                BillingProduct discountedProduct = null;
                BillingProduct baseProduct       = null;
                // Matches on product id only. If either product is missing, pendingOffer stays
                // true and a later product update can still complete the offer.
                for (BillingProduct p : products) {
                    if (discountedProductId != null
                            && p != null
                            && p.getProductId().equals(discountedProductId)) {
                        discountedProduct = p;
                    }
                    if (baseProductId != null
                            && p != null
                            && p.getProductId().equals(baseProductId)) {
                        baseProduct = p;
                    }
                }
                if (discountedProduct != null && baseProduct != null) {
                    BannerPayload payload = new BannerPayload(
                            discountedProduct.getProductId(),
                            (offerTitle == null || offerTitle.isEmpty())
                                    ? getString(R.string.discount)
                                    : offerTitle,
                            AppHelper.bytesToMb(baseProduct.getPriceAmountMicros()),
                            AppHelper.bytesToMb(discountedProduct.getPriceAmountMicros()),
                            discountedProduct.getCurrencyCode(),
                            0,
                            discountedProduct.getProductDetails());
                    // Cleared before the dialog is shown, so later product updates do not show the
                    // same offer again.
                    pendingOffer = false;
                    showSaleBannerDialog(payload);
                }
            } else {
                String remoteBannerConfig = RemoteConfigManager.getInstance()
                        .getSaleBannerConfig(asContext());
                JSONObject config = new JSONObject(remoteBannerConfig);
                if (config.getBoolean("canShowSaleBanner")) {
                    applyLifetimeSaleOffer(config, products);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Observer for User.instance. It mirrors the gift box and menu logic in onResume so a purchase
     * made while the screen is open takes effect at once. A subscribed user also has any sale
     * banner removed.
     */
    private void onUserTypeChanged(User.Type userType) {
        boolean showGiftBox = !isLifetimeUser()
                && giftBoxIcon != null
                && RemoteConfigManager.getInstance().isCanShowInAppGiftBox(asContext());
        // The gift box shows for non-lifetime users when remote config allows it. It is hidden
        // only for subscribed users; otherwise its visibility is left as it is.
        if (showGiftBox) {
            giftBoxIcon.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
        } else if (isSubscribedUser() && giftBoxIcon != null) {
            giftBoxIcon.setVisibility(View.GONE);
            invalidateOptionsMenu();
        }
        refreshOptionsMenu();
        if (isSubscribedUser()) removeSaleBanner();
    }

    /**
     * Results arrive through the products LiveData observed in observeUserAndBilling, not as a
     * return value.
     */
    private void queryBillingProducts() {
        BillingManager.getInstance()
                .getBillingClient(this)
                .queryProducts();
    }

    /**
     * Cancels notifications 111 and 222 on opening. A missing system service or failed cancel is
     * ignored.
     */
    private void cancelNotifications() {
        try {
            NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(111);
            nm.cancel(222);
        } catch (Exception ignored) {}
    }

    /**
     * Hides the container and removes the fragment tagged "saleBanner". Any exception from the
     * transaction is swallowed, e.g. when no banner is attached.
     */
    private void removeSaleBanner() {
        try {
            if (saleBannerContainer != null) {
                saleBannerContainer.setVisibility(View.GONE);
            }
            FragmentTransaction tx =
                    getSupportFragmentManager().beginTransaction();
            tx.remove(getSupportFragmentManager()
                    .findFragmentByTag("saleBanner"));
            tx.commit();
            if (saleBannerContainer != null) {
                saleBannerContainer.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Subscribed users lose the drawer purchase entry. Any user who is not FREE gets the toolbar
     * menu rebuilt so onCreateOptionsMenu can hide purchase items.
     */
    private void refreshOptionsMenu() {
        if (User.instance.getValue() == User.Type.SUBSCRIBED) {
            MenuItem item = navigationView.getMenu()
                    .findItem(R.id.action_open_purchase);
            if (item != null) item.setVisible(false);
        }
        if (User.instance.getValue() != User.Type.FREE) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Delayed by AppConstants.progressThrottleMillis on the UI handler. It then creates the loader
     * for adHolderLayout, makes the holder and the inherited removeAdButton visible, and requests
     * an ad.
     */
    private void loadAdsDelayed() {
        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adLoader = new AdLoader(
                        asContext(),
                        adHolderLayout,
                        OptionSelectorActivity.this);
                adHolderLayout.setVisibility(View.VISIBLE);
                removeAdButton.setVisibility(View.VISIBLE);
                refreshAds();
            }
        }, AppConstants.progressThrottleMillis);
    }

    /**
     * Mobile Ads is initialized only for FREE users. The shared initialized flag is set true and
     * then ANDed with each adapter's state, so one adapter that is not READY leaves it false.
     * Example: adapters READY and NOT_READY give false, and nothing is preloaded. An empty adapter
     * map leaves it true.
     */
    private void initAds() {
        if (User.instance.getValue() == User.Type.FREE) {
            MobileAds.initialize(getApplicationContext(),
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(
                                InitializationStatus initializationStatus) {
                            AdInitializationState.INSTANCE.setInitialized(true);

                            Map<String, AdapterStatus> statusMap =
                                    initializationStatus.getAdapterStatusMap();

                            for (Map.Entry<String, AdapterStatus> entry
                                    : statusMap.entrySet()) {
                                AdapterStatus status = entry.getValue();
                                AdInitializationState state = AdInitializationState.INSTANCE;
                                state.setInitialized(state.isInitialized()
                                        && status.getInitializationState().name()
                                        .equals(AdapterStatus.State.READY.name()));
                            }

                            boolean adsInitialized = AdInitializationState.INSTANCE.isInitialized();
                            if (adsInitialized) {
                                InterstitialAdManager.Companion.getInstance()
                                        .preload(getApplicationContext());
                                RewardedAdManager.Companion.getInstance()
                                        .preload(getApplicationContext());
                            }
                        }
                    });
        }
    }

    /**
     * Both observers are bound to this activity's lifecycle, so callbacks stop after destroy.
     * Registered before queryBillingProducts in onCreate so the first result is received.
     */
    private void observeUserAndBilling() {
        BillingManager.getInstance()
                .getBillingClient(this)
                .getProducts()
                .observe(this, products -> onProductsLoaded(products));
        User.instance.observe(this,
                userType -> onUserTypeChanged(userType));
    }

    /**
     * A Glide failure only leaves the gift box without an image. In the full manager build, the
     * video cutter button and its hint switch to the cut-or-convert image and text. Ends by taking
     * the inherited ad holder and setting the inherited isInitialized flag.
     */
    private void bindViews() {
        giftBoxIcon = (ImageView) findViewById(R.id.ic_gift_box);
        try {
            Glide.with(this)
                    .asDrawable()
                    .load(R.drawable.gift_box)
                    .fitCenter()
                    .into(giftBoxIcon);
        } catch (Exception ignored) {}

        audioCutterButton    = (ImageButton) findViewById(R.id.audioCutterBtn);
        audioConverterButton = (ImageButton) findViewById(R.id.audioConverterBtn);
        videoConverterButton = (ImageButton) findViewById(R.id.videoConverterBtn);
        denoiseAudioButton   = (ImageButton) findViewById(R.id.denoiseAudioBtn);
        outputsButton        = (ImageButton) findViewById(R.id.outputsBtn);
        videoToAudioButton   = (ImageButton) findViewById(R.id.videoToAudio);
        moreFromUsButton     = (ImageButton) findViewById(R.id.moreFromUs);
        videoCutterButton    = (ImageButton) findViewById(R.id.videoCutterBtn);
        audioMergeButton     = (ImageButton) findViewById(R.id.audioMergeBtn);
        hintText             = (TextView)    findViewById(R.id.btnHint1);
        videoMergeButton     = (ImageButton) findViewById(R.id.videoMergeBtn);
        videoConverterCard   = (CardView)    findViewById(R.id.cv_video_converter);
        outputsCard          = (CardView)    findViewById(R.id.cv_outputs);

        if (videoCutterButton != null) {
            videoCutterButton.setImageResource(
                    isAudioVideoManagerApp()
                            ? R.drawable.avm_cut_or_convert
                            : R.drawable.avm_video_cutter);
        }
        if (hintText != null) {
            hintText.setText(
                    isAudioVideoManagerApp()
                            ? getResources().getString(R.string.cut_or_convert)
                            : getResources().getString(R.string.video_cutter));
        }

        saleBannerContainer = (FrameLayout) findViewById(R.id.sale_banner_container);
        scrollView          = (ScrollView)  findViewById(R.id.scroll_view);
        adHolderLayout      = showAdHolder();
        isInitialized       = true;
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because setSupportActionBar has just been called.
        // The title is blanked so the layout controls the toolbar's look.
        getSupportActionBar().setTitle("");
    }

    /**
     * Any failure while loading an ad is only printed, so the screen keeps working without ads.
     */
    private void refreshAds() {
        try {
            adLoader.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A click logs an "install" analytics event for the product and starts the billing flow with
     * its product details. Dismissing does nothing. The dialog is added with an empty fragment
     * tag.
     */
    private void showSaleBannerDialog(BannerPayload payload) {
        SaleBannerDialog dialog = SaleBannerDialog.Companion.newInstance(payload);
        dialog.setListener(new SaleBannerDialog.Listener() {
            @Override
            public void onBannerClicked(BannerPayload payload) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("install", payload.getProductId());
                    FirebaseAnalytics.getInstance(asContext())
                            .logEvent("SALE_BANNER_EVENT", bundle);
                    BillingManager.getInstance()
                            .getBillingClient(asContext())
                            .launchPurchase(OptionSelectorActivity.this,
                                    payload.getProductDetails());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBannerDismissed(BannerPayload payload) {}
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * The reminder counter is set to the current session count as soon as the dialog is shown,
     * whatever the user picks. shouldShowPurchaseReminder stays false until another full frequency
     * of sessions passes. Completing the dialog resets the join key and opens the group.
     */
    private void showPromoAfterReturn() {
        AppHelper.showJoinFacebookDialog(
                this,
                new TaskCallback() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onComplete() {
                        AppPrefs.resetJoinFbKey(OptionSelectorActivity.this);
                        AppHelper.openFacebookGroup(OptionSelectorActivity.this);
                    }
                });
        AppPrefs.setJoinFbCounter(
                this, AppPrefs.getSessionCount(this));
    }

    /**
     * Shows the consent flow and recreates the activity when it finishes. That reruns onCreate
     * with saved state, so deepLinkHandled survives. Used both for pending consent and for a
     * language change.
     */
    private void recreateAfterConsent() {
        ConsentManager.show(this,
                new ConsentManager.Callback() {
                    @Override
                    public void onComplete() {
                        OptionSelectorActivity.this.recreate();
                    }
                });
    }

    /**
     * Fills the promo slot with the recommended apps fragment built from the remote-config list,
     * cast to an ArrayList of PromoApp. 200 ms later the scroll view returns to the top.
     */
    private void showPromoAppFragment() {
        FragmentTransaction tx =
                getSupportFragmentManager().beginTransaction();
        tx.replace(
                R.id.promo_app_frag,
                RecommendedAppsFragment.newInstance(
                        (ArrayList<promo.recommend.PromoApp>) RemoteConfigManager
                                .getInstance()
                                .getAppPromoList(asContext()))
        );
        tx.commit();
        scrollView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, 0);
                    }
                },
                200);
    }

    /**
     * Each stored baseline above the current AppConstants.lastErrorCode is lowered to it, so later
     * gaps such as code minus baseline cannot go negative. Example: baseline 30 and code 10 give a
     * baseline of 10 and a gap of 0 instead of -20. It also loads the reward task count and the
     * last share-reward time into AppConstants.
     */
    private void updateLaunchCounters() {
        AppHelper.refreshVersionCode(this);
        if (AppConstants.lastErrorCode < AppPrefs.getRateUsCounter(this)) {
            AppPrefs.setRateUsCounter(this, AppConstants.lastErrorCode);
        }
        if (AppConstants.lastErrorCode < AppPrefs.getPurchaseScreenFreq(this)) {
            AppPrefs.setPurchaseScreenFreq(this, AppConstants.lastErrorCode);
        }
        if (AppConstants.lastErrorCode < AppPrefs.getFullScreenAdFreq(this)) {
            AppPrefs.setFullScreenAdFreq(this, AppConstants.lastErrorCode);
        }
        if (AppConstants.lastErrorCode < AppPrefs.getFullScreenAdFreqAudio(this)) {
            AppPrefs.setFullScreenAdFreqAudio(this, AppConstants.lastErrorCode);
        }
        AppConstants.setVisibleTaskCount(
                AppPrefs.getRewardProcessCount(this),
                false, null);
        AppConstants.lastCheckTime =
                AppPrefs.getLastAppShareRewardTime(this);
    }

    /**
     * The banner is dropped if the activity is paused, finishing or destroyed, or if the user is
     * subscribed. The fragment gets a random template; its shown callback logs "open" and opens
     * the purchase dialog, and its dismiss callback removes the banner.
     */
    private void showSaleBanner(final BannerPayload bannerPayload) {
        if (!resumed) return;
        if (isFinishing() || isDestroyed()) return;
        if (isSubscribedUser()) return;

        final BannerFragment fragment =
                BannerFragmentFactory.INSTANCE
                        .newInstance(bannerPayload, pickBannerTemplate());
        fragment.setCallback(new BannerCallback() {
            @Override
            public void onBannerSelected(
                    BannerTemplate template, BannerPayload payload) {}

            @Override
            public void onBannerShown(final BannerPayload payload) {
                Bundle bundle = new Bundle();
                bundle.putString("open", payload.getProductId());
                FirebaseAnalytics.getInstance(asContext())
                        .logEvent("SALE_BANNER_EVENT", bundle);
                showSaleBannerDialog(payload);
            }

            @Override
            public void onBannerDismissed(BannerPayload payload) {
                removeSaleBanner();
            }

            @Override
            public void onBannerProgress(
                    BannerPayload payload, int progress) {}
        });

        // Attached one second later, so the checks are repeated because the activity may have
        // ended by then. The display time is stored under the product id, which
        // applyLifetimeSaleOffer reads as that window's start. A failed transaction is sent to
        // Crashlytics with the payload text.
        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;
                if (saleBannerContainer == null) return;

                Bundle bundle = new Bundle();
                bundle.putString("displayed", bannerPayload.getProductId());
                FirebaseAnalytics.getInstance(asContext())
                        .logEvent("SALE_BANNER_EVENT", bundle);

                AppPrefs.setLongPreference(asContext(),
                        bannerPayload.getProductId(),
                        System.currentTimeMillis());

                try {
                    saleBannerContainer.setVisibility(View.VISIBLE);
                    FragmentTransaction tx =
                            getSupportFragmentManager().beginTransaction();
                    tx.replace(
                            R.id.sale_banner_container,
                            fragment,
                            "saleBanner");
                    tx.commit();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log(bannerPayload.toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }, 1000);
    }

    /**
     * Positive asks AppHelper to request a battery optimization exemption. Negative does nothing.
     */
    private void showDozeModeDialog() {
        getString(R.string.doze_mode_msg, getString(com.arthenica.ffmpegkit.R.string.app_name));
        AppHelper.showBatteryGuideDialog(this,
                AppHelper.getBatteryGuideSteps(this),
                AppHelper.getBatteryGuideImages(this),
                new DialogCallback() {
                    @Override
                    public void onPositive() {
                        AppHelper.requestBatteryOptimizationExemption(OptionSelectorActivity.this);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    @Override
    protected void onPremiumStateChanged() {}

    @Override
    public void onLanguageRequested() {
        recreateAfterConsent();
    }

    /**
     * Back first closes an open drawer. Otherwise, if the rating prompt is due, the prompt
     * replaces leaving the screen. shouldShowExitInterstitial also writes the counter pref on
     * every back press.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer =
                (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        if (shouldShowExitInterstitial()) {
            showRatePrompt();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns at once while AppHelper.isBusy() reports true, and otherwise calls markBusy before
     * handling. Every branch that breaks out of the switch sets intent, and the rest return, so
     * startActivity never gets null. Each processor button logs its module name to analytics and
     * passes its ProcessorType to MediaPickerActivity as REQUESTED_FOR.
     */
    @Override
    public void onClick(View v) {
        if (AppHelper.isBusy()) return;
        AppHelper.markBusy();

        Intent intent = null;
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.ic_gift_box:
                showPaymentMethod("crown_button", 2);
                return;

            case R.id.moreFromUs:
                AppHelper.openDeveloperPage(this);
                return;

            case R.id.audioConverterBtn: {
                ProcessorType type = ProcessorType.AUDIO_CONVERTER;
                bundle.putString("module_name", type.name());
                FirebaseAnalytics.getInstance(this)
                        .logEvent("VCON_1_MODULE_USAGE", bundle);
                intent = new Intent(this, MediaPickerActivity.class)
                        .putExtra("REQUESTED_FOR", type);
                break;
            }

            // Launches AUDIO_CUTTER but logs the name AUDIO_TRIMMER as the module.
            case R.id.audioCutterBtn: {
                ProcessorType type = ProcessorType.AUDIO_CUTTER;
                bundle.putString("module_name",
                        ProcessorType.AUDIO_TRIMMER.name());
                FirebaseAnalytics.getInstance(this)
                        .logEvent("VCON_1_MODULE_USAGE", bundle);
                intent = new Intent(this, MediaPickerActivity.class)
                        .putExtra("REQUESTED_FOR", type);
                break;
            }

            case R.id.videoCutterBtn: {
                ProcessorType type = ProcessorType.VIDEO_CUTTER;
                bundle.putString("module_name", type.name());
                FirebaseAnalytics.getInstance(this)
                        .logEvent("VCON_1_MODULE_USAGE", bundle);
                intent = new Intent(this, MediaPickerActivity.class)
                        .putExtra("REQUESTED_FOR", type);
                break;
            }

            case R.id.audioMergeBtn: {
                ProcessorType type = ProcessorType.AUDIO_MERGER;
                bundle.putString("module_name", type.name());
                FirebaseAnalytics.getInstance(this)
                        .logEvent("VCON_1_MODULE_USAGE", bundle);
                intent = new Intent(this, MediaPickerActivity.class)
                        .putExtra("REQUESTED_FOR", type);
                break;
            }

            case R.id.videoToAudio: {
                ProcessorType type = ProcessorType.VIDEO_TO_AUDIO;
                bundle.putString("module_name", type.name());
                FirebaseAnalytics.getInstance(this)
                        .logEvent("VCON_1_MODULE_USAGE", bundle);
                intent = new Intent(this, MediaPickerActivity.class)
                        .putExtra("REQUESTED_FOR", type);
                break;
            }

            case R.id.videoMergeBtn: {
                ProcessorType type = ProcessorType.VIDEO_MERGER;
                bundle.putString("module_name", type.name());
                FirebaseAnalytics.getInstance(this)
                        .logEvent("VCON_1_MODULE_USAGE", bundle);
                intent = new Intent(this, MediaPickerActivity.class)
                        .putExtra("REQUESTED_FOR", type);
                break;
            }

            case R.id.outputsBtn:
            case R.id.cv_outputs:
                intent = new Intent(this, OutputsActivity.class);
                break;

            // The converter button and card act the same. Outside the full manager variant they
            // open another package or its store page instead of a processor.
            case R.id.videoConverterBtn:
            case R.id.cv_video_converter: {
                boolean isAudioVideoManager = UserManager.getInstance(this).isAudioVideoManager();
                if (!isAudioVideoManager) {
                    AppHelper.openAppOrStore(this,
                            "com.draranor.video_converter");
                    return;
                }
                ProcessorType type = ProcessorType.VIDEO_CONVERTER;
                bundle.putString("module_name", type.name());
                FirebaseAnalytics.getInstance(this)
                        .logEvent("VCON_1_MODULE_USAGE", bundle);
                intent = new Intent(this, MediaPickerActivity.class)
                        .putExtra("REQUESTED_FOR", type);
                break;
            }

            case R.id.denoiseAudioBtn:
                AppHelper.openAppOrStore(this,
                        "com.draranor.noice_reducer");
                return;

            default:
                return;
        }

        startActivity(intent);
    }

    /**
     * Order matters. The layout must be set before bindViews, and bindViews must run before
     * updateUserType, because the FREE path uses adHolderLayout. updateUserType also runs before
     * initAds, which reads the user type. loadFlagsFromPrefs must run before the deep link check,
     * which reads those flags.
     */
    @Override
    protected void onCreate(Bundle inv) {
        super.onCreate(inv);
        ScreenNavStats.logScreenNavigation(asContext(), "OptionSelectorActivity");
        FirebaseCrashlytics
                .getInstance()
                .setCustomKey("CURRENT_ACTIVITY", "OptionSelectorActivity");

        // Both layouts are inflated for the full manager variant; the second call replaces the
        // first.
        setContentView(R.layout.activity_main_new);
        boolean isAudioVideoManager = UserManager.getInstance(this).isAudioVideoManager();
        if (isAudioVideoManager) {
            setContentView(R.layout.activity_main);
        }

        bindViews();
        setupToolbar();
        RemoteConfigManager
                .getInstance()
                .initRemoteConfig(this);

        updateUserType();

        giftBoxIcon.setOnClickListener(this);
        audioCutterButton.setOnClickListener(this);
        audioConverterButton.setOnClickListener(this);
        videoConverterButton.setOnClickListener(this);
        denoiseAudioButton.setOnClickListener(this);
        outputsButton.setOnClickListener(this);
        videoToAudioButton.setOnClickListener(this);
        moreFromUsButton.setOnClickListener(this);
        videoCutterButton.setOnClickListener(this);
        audioMergeButton.setOnClickListener(this);
        videoMergeButton.setOnClickListener(this);
        videoConverterCard.setOnClickListener(this);
        outputsCard.setOnClickListener(this);

        // Pending consent takes precedence. The activity is recreated after consent, and the
        // storage permission request is skipped on this pass.
        if (isPendingCheck()) {
            recreateAfterConsent();
        } else if (!initialPromptShown) {
            requestStoragePermission();
        }

        cancelNotifications();

        DrawerLayout drawer =
                (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(this,
                        drawer,
                        toolbar,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        loadFlagsFromPrefs();
        observeUserAndBilling();
        queryBillingProducts();
        maybeShowIapReview();
        updateLaunchCounters();
        showPromoAppFragment();
        initAds();
        AppConstants.isStopped = false;

        Uri deepLink = getIntent().getData();
        // Restored before the check so a recreated activity with the same intent data does not
        // handle the link again. Links are also held back while a single process, video merge or
        // batch job is flagged.
        if (inv != null) deepLinkHandled = inv.getBoolean("deep_link_handled");
        if (deepLink != null
                && !deepLinkHandled
                && !AppConstants.isProcessing
                && !AppConstants.isRunning
                && !AppConstants.isPaused) {
            handleDeepLink(deepLink);
            deepLinkHandled = true;
        }
    }

    /**
     * The subscription item is hidden for lifetime users, and for other users when the gift box is
     * enabled, since the gift box then opens the same screen. The remove-ads item is hidden for
     * subscribed or ad-free users. invalidateOptionsMenu calls elsewhere rerun this.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.in_app_purchase_menu, menu);
        if (!isLifetimeUser()) {
            if (RemoteConfigManager.getInstance().isCanShowInAppGiftBox(asContext())) {
                menu.findItem(R.id.action_buy_subscription).setVisible(false);
            }
        } else {
            menu.findItem(R.id.action_buy_subscription).setVisible(false);
        }
        if (isSubscribedUser() || isAdFreeUser()) {
            menu.findItem(R.id.action_buy_remove_ad).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the same busy guard as onClick. Both purchase items fall through to the superclass,
     * which also gets the busy-case calls.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppHelper.isBusy()) {
            return super.onOptionsItemSelected(item);
        }
        AppHelper.markBusy();
        int id = item.getItemId();
        if (id == R.id.action_buy_subscription) {
            showPaymentMethod("crown_button", 2);
        }
        if (id == R.id.action_buy_remove_ad) {
            AppHelper.removeAdPurchaseModule(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * At most one prompt per resume, in priority order. A one-shot premium flag shows the restart
     * dialog and is cleared. Otherwise, with no process running, the join-group reminder comes
     * before the involuntary purchase offer. The offer records the session count so it waits a
     * full frequency before showing again.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d("OptionSelectorActivity", "onPostResume: " +
                AppConstants.isPremiumUser + " " +
                AppConstants.isProcessing + " " +
                AppConstants.isRunning + " " +
                shouldShowInvoluntaryOffer()+ " " +
                shouldShowPurchaseReminder());

        if (AppConstants.isPremiumUser) {
            AppConstants.isPremiumUser = false;
            showRestartDialog();
        } else if (!AppConstants.isProcessing && !AppConstants.isRunning && shouldShowPurchaseReminder()) {
            showPromoAfterReturn();
        } else if (!AppConstants.isProcessing && !AppConstants.isRunning && shouldShowInvoluntaryOffer()) {
            showPaymentMethod(
                    "involuntary_open_after_success",
                    1);
            AppPrefs.setPurchaseScreenShowOnAppStartStatus(this, AppPrefs.getSessionCount(this));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        deepLinkHandled = savedInstanceState.getBoolean("deep_link_handled");
    }

    @Override
    protected void onResume() {
        super.onResume();
        asContext();
        ScreenNavStats.logScreenNavigation(this, "OptionSelectorActivity");
        FirebaseCrashlytics
                .getInstance()
                .setCustomKey("CURRENT_ACTIVITY", "OptionSelectorActivity");
        AppConstants.isAppInBackground = false;
        resumed = true;
        showEmergencyUpdateDialog();
        boolean showGiftBox = !isLifetimeUser()
                && giftBoxIcon != null
                && RemoteConfigManager.getInstance().isCanShowInAppGiftBox(asContext());
        if (showGiftBox) {
            giftBoxIcon.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
        } else if (isSubscribedUser() && giftBoxIcon != null) {
            giftBoxIcon.setVisibility(View.GONE);
            invalidateOptionsMenu();
        }
        refreshOptionsMenu();
        hideIosStoreMenuItem();

        if (isSubscribedUser()) removeSaleBanner();

        FirebaseCrashlytics.getInstance().setCustomKey("IS_SUBSCRIBED_USER", isSubscribedUser());
        FirebaseCrashlytics.getInstance().setCustomKey("IS_AD_FREE_USER", isAdFreeUser());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("deep_link_handled", deepLinkHandled);
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideRateUsMenuItem();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Closes the drawer before acting and replaces progressDialog with a new one each time, which
     * onStop dismisses. Returns true for every id, including ones that match no branch.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer =
                (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        int id = item.getItemId();
        progressDialog = AppHelper.createProgressDialog(this);

        if (id == R.id.action_feedback) {
            AppHelper.sendFeedback(this);
        } else if (id == R.id.action_open_purchase) {
            showPaymentMethod("navigation_menu", 2);
        } else if (id == R.id.action_rate_us) {
            AppHelper.showRatingDialog(this, false);
        } else if (id == R.id.action_settings) {
            AppHelper.showSettingsPage(this, getDrawerLayoutId());
        } else if (id == R.id.action_share) {
            AppHelper.shareAppInvite(this, "social", "app-share-recommendation");
        } else if (id == R.id.action_battery_optimization) {
            showDozeModeDialog();
        } else if (id == R.id.action_about) {
            AppHelper.showAboutPage(this, getDrawerLayoutId());
        } else if (id == R.id.action_join_on_fb) {
            AppHelper.openFacebookGroup(this);
        } else if (id == R.id.action_faq) {
            AppHelper.showFaqPage(this);
        } else if (id == R.id.action_ios_store) {
            AppHelper.openIosApp(this);
        }

        return true;
    }

    /**
     * Keeps the iOS store entry only for the video converter and audio cutter builds. A missing
     * item or menu makes setVisible throw, which is ignored.
     */
    private void hideIosStoreMenuItem() {
        boolean isTargetedApp = isVideoConverterApp() || isAudioCutterApp();
        if (isTargetedApp) return;
        try {
            MenuItem item = navigationView.getMenu()
                    .findItem(R.id.action_ios_store);
            item.setVisible(false);
        } catch (Exception e) {
            // An exception occurred while trying to hide the iOS store menu item
        }
    }

    @Override
    public void onStoragePermissionGranted() {}

    @Override
    public void onStoragePermissionDenied() {}

    /**
     * Opens the rating dialog with its second argument set to true. The drawer's rate item passes
     * false to the same dialog.
     */
    public void showRatePrompt() {
        AppHelper.showRatingDialog(this, true);
    }
}
