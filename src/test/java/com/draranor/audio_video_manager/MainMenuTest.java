/*
 * Exercises the main menu started directly under Robolectric: its tool buttons, its drawer items,
 * its purchase entries and its recommended-apps list. Every test starts the menu through
 * startMenu, which runs two simulated seconds and then drains the started-activity queue, so later
 * reads see only what a click started. click and drawerItem advance the main looper before and
 * after acting, because the menu ignores a tap that comes within about a second of the previous
 * one. setUp marks consent as already checked. tearDown resets test purchases and the shared User
 * to FREE, since both outlive a single test.
 */
package com.draranor.audio_video_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.MediaPickerActivity;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.audio_video_manager.activity.OutputsActivity;
import com.draranor.audio_video_manager.adController.AdConfig;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;
import com.draranor.video_converter_compressor.R;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.about.AboutFragment;
import app.dialogutils.AppHelper;
import app.faq.FaqDialogFragment;
import app.premium.InAppPurchaseFragment;
import app.premium.InAppPurchaseFragment2;
import app.premium.RemoveAdPurchaseDialog;
import app.settings.SettingsFragment;
import billing.core.BillingClient;
import promo.recommend.PromoApp;

/**
 * The main menu (OptionSelectorActivity) as the splash opens it: its tool buttons, its drawer, its
 * purchase entries and its recommended-apps list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * The application whose preferences and started-activity queue every helper and test reads.
     */
    private Application app;

    @Before
    public void setUp() {
        // Fetched in each setUp so that every test works on the application Robolectric created
        // for it.
        app = RuntimeEnvironment.getApplication();
        // The consent step ran on an earlier start, so the menu does not recreate itself.
        app.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE)
                .edit().putBoolean("consent_checked", true).commit();
    }

    @After
    public void tearDown() {
        // Purchases and the user type are static state; if they were kept, a purchase from one
        // test would hide ads and paywalls in the next.
        BillingClient.clearTestPurchases();
        User.instance.setType(User.Type.FREE);
        // Lets delayed work still pending, such as the one-second busy guard, run out before the
        // next test starts.
        idle(1100);
    }

    private static void idle(long millis) {
        // Runs every main-looper task that falls due within the given simulated time; no
        // wall-clock time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private OptionSelectorActivity startMenu(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // fragments exist when it returns.
        OptionSelectorActivity menu =
                Robolectric.buildActivity(OptionSelectorActivity.class, intent).setup().get();
        // Two simulated seconds let the menu's delayed start-up work run before anything is
        // drained or inspected.
        idle(2000);
        // Drops whatever the start itself launched.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        return menu;
    }

    private OptionSelectorActivity startMenu() {
        // A plain explicit intent with no data URI, unlike the /offer and /products links in
        // StartRoutesTest, so the menu opens without a route.
        return startMenu(new Intent(app, OptionSelectorActivity.class));
    }

    /** Clicks a view of the menu and returns the Intent it started; the busy guard is let pass first. */
    private Intent click(OptionSelectorActivity menu, int id) {
        // 1100 ms is longer than the one-second busy window, so a click that follows an earlier
        // one is not swallowed.
        idle(1100);
        menu.findViewById(id).performClick();
        // Returns null when the click started no activity; the gift-box check relies on this.
        idle(100);
        return shadowOf(app).getNextStartedActivity();
    }

    private void drawerItem(OptionSelectorActivity menu, int id) {
        NavigationView nav = menu.findViewById(R.id.nav_view);
        // performIdentifierAction returns false when no item has the id, so a missing drawer entry
        // fails here instead of silently doing nothing.
        assertTrue(nav.getMenu().performIdentifierAction(id, 0));
        // Half a second lets the item's posted work, such as fragment transactions or dialogs, run
        // before the caller inspects the result.
        idle(500);
    }

    @Test
    public void toolButtonsOpenThePickerForTheirToolAndOutputsOpensTheList() {
        OptionSelectorActivity menu = startMenu();
        // Read together with tools by index: buttons[i] must open the picker with tools[i]. Both
        // videoConverterBtn and the cv_video_converter card map to VIDEO_CONVERTER.
        int[] buttons = {R.id.audioConverterBtn, R.id.audioCutterBtn, R.id.videoCutterBtn,
                R.id.audioMergeBtn, R.id.videoToAudio, R.id.videoMergeBtn, R.id.videoConverterBtn,
                R.id.cv_video_converter};
        ProcessorType[] tools = {ProcessorType.AUDIO_CONVERTER, ProcessorType.AUDIO_CUTTER,
                ProcessorType.VIDEO_CUTTER, ProcessorType.AUDIO_MERGER, ProcessorType.VIDEO_TO_AUDIO,
                ProcessorType.VIDEO_MERGER, ProcessorType.VIDEO_CONVERTER, ProcessorType.VIDEO_CONVERTER};
        for (int i = 0; i < buttons.length; i++) {
            Intent started = click(menu, buttons[i]);
            assertNotNull("button " + i + " starts a screen", started);
            assertEquals(MediaPickerActivity.class.getName(), started.getComponent().getClassName());
            // The picker receives the chosen tool as a Serializable extra under "REQUESTED_FOR".
            assertEquals(tools[i], started.getSerializableExtra("REQUESTED_FOR"));
        }
        for (int id : new int[]{R.id.outputsBtn, R.id.cv_outputs}) {
            Intent started = click(menu, id);
            assertNotNull(started);
            assertEquals(OutputsActivity.class.getName(), started.getComponent().getClassName());
        }
        // The noise reducer is another app: not installed here, so its store page opens.
        Intent denoise = click(menu, R.id.denoiseAudioBtn);
        assertEquals(Intent.ACTION_VIEW, denoise.getAction());
        // The store link names the other app's package in its id query parameter.
        assertEquals("com.draranor.noice_reducer", denoise.getData().getQueryParameter("id"));
        Intent more = click(menu, R.id.moreFromUs);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("/store/search", more.getData().getPath());
        // A second tap inside the busy second is ignored.
        idle(1100);
        // Both taps fall inside one busy window, so only the first one, the audio converter, may
        // start a screen; the final assertNull shows the second started nothing.
        menu.findViewById(R.id.audioConverterBtn).performClick();
        menu.findViewById(R.id.audioCutterBtn).performClick();
        idle(100);
        assertEquals(ProcessorType.AUDIO_CONVERTER,
                shadowOf(app).getNextStartedActivity().getSerializableExtra("REQUESTED_FOR"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void drawerItemsDoWhatTheirCodeSays() {
        OptionSelectorActivity menu = startMenu();

        // Feedback: a mail to the support address from the remote config.
        drawerItem(menu, R.id.action_feedback);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getData().toString().startsWith(
                "mailto:" + RemoteConfigManager.getInstance().getSupportEmail(app) + "?subject="));
        // The mail URI also carries the app's version code, asserted here as 4.
        assertTrue(mail.getData().toString().contains("Version Code: 4"));

        // Settings and about open as pages over the drawer layout.
        drawerItem(menu, R.id.action_settings);
        Fragment settings = menu.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE");
        assertTrue(settings instanceof SettingsFragment);
        assertTrue(settings.isVisible());
        // Popping the back stack removes the settings page, so the about page that follows is
        // found on its own.
        menu.getSupportFragmentManager().popBackStackImmediate();
        drawerItem(menu, R.id.action_about);
        Fragment about = menu.getSupportFragmentManager().findFragmentByTag("ABOUT_PAGE");
        assertTrue(about instanceof AboutFragment);
        assertTrue(about.isVisible());
        menu.getSupportFragmentManager().popBackStackImmediate();

        // FAQ: a dialog fragment.
        drawerItem(menu, R.id.action_faq);
        Fragment faq = menu.getSupportFragmentManager().findFragmentByTag("FAQ_PAGE");
        assertTrue(faq instanceof FaqDialogFragment);
        assertTrue(((DialogFragment) faq).getDialog().isShowing());
        ((DialogFragment) faq).dismissAllowingStateLoss();
        idle(100);

        // Share: a chooser around a plain-text share with the store link.
        drawerItem(menu, R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
                "details?id=com.draranor.video_converter_compressor&referrer=utm_source=self"
                        + "&utm_medium=social&utm_campaign=app-share-recommendation"));

        // Battery: the guide dialog, whose settings button opens the battery optimisation list.
        drawerItem(menu, R.id.action_battery_optimization);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        // The guide's button must both open the system battery-optimisation list and close the
        // guide; both are checked below.
        guide.findViewById(R.id.enable_bg_processing).performClick();
        idle(100);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(guide.isShowing());

        // Rate: the rating dialog; five stars go to the store page of this app.
        drawerItem(menu, R.id.action_rate_us);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        // The RatingBar is found by type within the dialog's view tree, not by an id.
        RatingBar stars = findFirst(rating.getWindow().getDecorView(), RatingBar.class);
        stars.setRating(5);
        ((android.app.AlertDialog) rating).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());

        // Join group and the other store open their web pages.
        drawerItem(menu, R.id.action_join_on_fb);
        Intent group = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, group.getAction());
        // The group link is checked only by its path, and the other store link below only by its
        // host.
        assertEquals("/groups/video.audio.editor/", group.getData().getPath());
        drawerItem(menu, R.id.action_ios_store);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("apps.apple.com", store.getData().getHost());
    }

    /**
     * Depth-first and pre-order: the view itself is tested before its children, which are visited
     * in index order; returns null when the tree holds no view of the type.
     */
    private static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The shared check for every paywall entry. The fragment tagged PURCHASE_MODULE may be either
     * paywall class. With no store products it shows retry and a disabled buy button. Skipping
     * must remove the fragment and leave the user FREE with ads shown.
     */
    private void assertPaywallEndsUnpurchased(OptionSelectorActivity menu) {
        Fragment paywall = menu.getSupportFragmentManager().findFragmentByTag("PURCHASE_MODULE");
        assertTrue(paywall instanceof InAppPurchaseFragment || paywall instanceof InAppPurchaseFragment2);
        View view = paywall.getView();
        // The store lists nothing: retry instead of products, and nothing to buy.
        assertEquals(View.VISIBLE, view.findViewById(R.id.retry_btn).getVisibility());
        assertFalse(view.findViewById(R.id.btn_purchase).isEnabled());
        // The fragment must be gone after skip; otherwise the next entry's check could find the
        // old paywall by its tag.
        view.findViewById(R.id.skip_btn).performClick();
        idle(100);
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("PURCHASE_MODULE"));
        assertEquals(User.Type.FREE, User.instance.getType());
        assertFalse(AppHelper.isPurchaseOrTrialActive(menu));
        assertTrue(AppHelper.isAdsEnabled(menu));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ad_holder_bottom).getVisibility());
    }

    @Test
    public void purchaseEntriesOpenThePaywallWhichEndsUnpurchasedAndRemoveAdsOpensItsDialog() {
        OptionSelectorActivity menu = startMenu();
        assertEquals(User.Type.FREE, User.instance.getType());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ad_holder_bottom).getVisibility());

        drawerItem(menu, R.id.action_open_purchase);
        assertPaywallEndsUnpurchased(menu);

        // The gift box opens the paywall as a fragment, not as an activity, so click returns null.
        assertNull(click(menu, R.id.ic_gift_box));
        assertPaywallEndsUnpurchased(menu);

        // Waits out the busy window left by the gift-box click before the toolbar item is used.
        idle(1100);
        Menu options = ((Toolbar) menu.findViewById(R.id.toolBar)).getMenu();
        // The remove-ads item must be visible for a FREE user before it is tapped.
        assertTrue(options.findItem(R.id.action_buy_remove_ad).isVisible());
        options.performIdentifierAction(R.id.action_buy_remove_ad, 0);
        idle(500);
        Fragment removeAds = menu.getSupportFragmentManager()
                .findFragmentByTag("REMOVE_AD_PURCHASE_MODULE");
        assertTrue(removeAds instanceof RemoveAdPurchaseDialog);
        assertTrue(((DialogFragment) removeAds).getDialog().isShowing());
        // As with the paywall, an empty store listing leaves only the retry button to show.
        assertEquals(View.VISIBLE,
                removeAds.getView().findViewById(R.id.retry_btn).getVisibility());
        assertEquals(User.Type.FREE, User.instance.getType());
    }

    @Test
    public void recommendedAppsShowTheRemoteConfigDefaults() {
        OptionSelectorActivity menu = startMenu();
        // The expected titles are parsed from the app's own default promo JSON, so the test
        // follows the defaults instead of copying them.
        List<PromoApp> defaults = new Gson().fromJson(AdConfig.getPromoAppsJson(),
                new TypeToken<ArrayList<PromoApp>>() { }.getType());
        View promo = menu.findViewById(R.id.promo_app_frag);
        RecyclerView list = promo.findViewById(R.id.promoRecyclerView);
        assertNotNull(list);
        // The list is measured and laid out by hand, 1080 wide and at most 1920 tall, so that its
        // rows are bound before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        // Three rows are shown from the defaults, whatever the number of defaults the JSON holds.
        assertEquals(3, list.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.titleText)).getText().toString());
        }
        // No default app is installed and every stored priority starts equal (version 0), so the
        // first three defaults show in their order.
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 3; i++) expected.add(defaults.get(i).getTitle());
        assertEquals(expected, shown);
    }

    @Test
    public void aRemotePromoListOfTwoShowsBoth() {
        List<PromoApp> defaults = new Gson().fromJson(AdConfig.getPromoAppsJson(),
                new TypeToken<ArrayList<PromoApp>>() { }.getType());
        // Stored under the key the app reads as its remote promo config, and committed before the
        // menu starts, so the two entries replace the defaults.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("vcon1_app_promo_config", new Gson().toJson(defaults.subList(0, 2))).commit();
        OptionSelectorActivity menu = startMenu();
        RecyclerView list = menu.findViewById(R.id.promo_app_frag).findViewById(R.id.promoRecyclerView);
        // Two stored entries give two rows, fewer than the three shown from the defaults.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
