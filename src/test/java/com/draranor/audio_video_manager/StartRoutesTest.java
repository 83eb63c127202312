/*
 * Covers start paths other than the plain menu. When the batch flag is set, the splash hands off
 * to the batch list. An /offer data link opens the sale dialog, and a /products link opens the
 * paywall with the products it names. setUp clears the static processing flags, and tearDown
 * empties the test products, purchases and user type, because this state persists between tests.
 * Each test advances the main looper by simulated time with idle, so delayed starts and dialogs
 * run before the assertions.
 */
package com.draranor.audio_video_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.audio_video_manager.activity.WelcomeActivity;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.billing.model.BillingProduct;
import com.selsatra.sale.banner.SaleBannerDialog;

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
import java.util.Arrays;

import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import billing.core.BillingClient;

/**
 * Where the start leads besides the main menu: the batch list while a batch is active, and the
 * sale dialog named by an /offer link.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRoutesTest {

    /** The app starts idle: no job left running by an earlier test. */
    @Before
    public void setUp() {
        AppConstants.isProcessing = false;
        AppConstants.isRunning = false;
        AppConstants.isPaused = false;
    }

    @After
    public void tearDown() {
        // An empty product list keeps the offer test's products from reaching later tests.
        BillingClient.listTestProducts(new ArrayList<BillingProduct>());
        BillingClient.clearTestPurchases();
        User.instance.setType(User.Type.FREE);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void splashOpensTheBatchListWhileABatchIsActive() {
        Application app = RuntimeEnvironment.getApplication();
        // The splash reads this stored flag to choose the batch list over the menu.
        AppPrefs.setBatchProcessingActive(app, true);
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // 1.5 simulated seconds cover the splash's delay before it starts its next screen.
        idle(1500);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(BatchListActivity.class.getName(), next.getComponent().getClassName());
        // With a default of true, this passes only when the extra is present and set to false.
        assertFalse(next.getBooleanExtra("startFromNotification", true));
        assertTrue(splash.isFinishing());
        // Nothing else (the main menu) is started after it.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The flag outlived its batch (nothing saved): the list clears it and goes back to the menu.
        BatchListActivity list = Robolectric.buildActivity(BatchListActivity.class, next).setup().get();
        // Finishing needs wall time as well as looper time, so each round runs 100 ms of looper
        // time and sleeps 20 ms; it stops at 50 rounds, about 5 simulated seconds, or as soon as
        // the list finishes.
        for (int i = 0; i < 50 && !list.isFinishing(); i++) {
            idle(100);
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        assertTrue(list.isFinishing());
        assertFalse(AppPrefs.isBatchProcessingActive(app));
        Intent back = shadowOf(app).getNextStartedActivity();
        // Clearing the stale flag sends the user back to the main menu.
        assertEquals(OptionSelectorActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void offerLinkOpensTheSaleDialogForTheProductItNames() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE)
                .edit().putBoolean("consent_checked", true).commit();
        // The base product costs 10 000 000 micro-units (USD 10.00) and the sale product 5 000 000
        // (USD 5.00); (10 − 5) / 10 gives the "-50%" label checked below.
        BillingClient.listTestProducts(Arrays.asList(
                new BillingProduct("lifetime_pack", "USD 10.00", 10_000_000L, "USD", 0L, 0, null),
                new BillingProduct("lifetime_sale_product_2", "USD 5.00", 5_000_000L, "USD", 0L, 0, null)));
        // The code reads only the path and the query of the link.
        Intent link = new Intent(app, OptionSelectorActivity.class).setData(Uri.parse(
                "/offer?base_product_id=lifetime_pack&discounted_product_id=lifetime_sale_product_2"
                        + "&title=Spring%20sale&duration=60"));
        OptionSelectorActivity menu =
                Robolectric.buildActivity(OptionSelectorActivity.class, link).setup().get();
        idle(2000);

        SaleBannerDialog sale = null;
        // The dialog is found by type among all fragments; if several match, the last one wins.
        for (Fragment f : menu.getSupportFragmentManager().getFragments()) {
            if (f instanceof SaleBannerDialog) sale = (SaleBannerDialog) f;
        }
        assertNotNull("the sale dialog is shown", sale);
        Dialog dialog = sale.getDialog();
        assertTrue(dialog.isShowing());
        // "Spring%20sale" in the link's query decodes to the title "Spring sale".
        assertTrue(hasText(dialog.getWindow().getDecorView(), "Spring sale"));
        assertTrue(hasText(dialog.getWindow().getDecorView(), "-50%"));

        // Buying ends without a purchase: the billing stand-in is unpaid.
        ((androidx.appcompat.app.AlertDialog) dialog)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(User.Type.FREE, User.instance.getType());
        assertFalse(AppHelper.isPurchaseOrTrialActive(menu));
    }

    @Test
    public void productsLinkOpensThePaywallForTheProductsItNames() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE)
                .edit().putBoolean("consent_checked", true).commit();
        Intent link = new Intent(app, OptionSelectorActivity.class).setData(Uri.parse(
                "/products?show=lifetime_pack&show=special_price_for_lifetime"));
        OptionSelectorActivity menu =
                Robolectric.buildActivity(OptionSelectorActivity.class, link).setup().get();
        idle(2000);
        Fragment paywall = menu.getSupportFragmentManager().findFragmentByTag("PURCHASE_MODULE");
        assertNotNull(paywall);
        // The repeated show parameters arrive as an ordered list under KEY_PRODUCT_IDS.
        assertEquals(Arrays.asList("lifetime_pack", "special_price_for_lifetime"),
                paywall.getArguments().getStringArrayList("KEY_PRODUCT_IDS"));
        assertEquals(User.Type.FREE, User.instance.getType());
    }

    /**
     * Depth-first search; contentEquals matches the whole text, not a substring.
     */
    private static boolean hasText(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
