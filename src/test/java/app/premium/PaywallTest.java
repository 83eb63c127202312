/*
 * Drives the two paywall screens reached from OptionSelectorActivity: the drawer's purchase page
 * and the toolbar's remove-ads dialog. Both run against a product list given to BillingClient
 * before the activity is built. Each test opens a screen through the menu, reads the price text of
 * every list row and then buys. No purchase is recorded, so afterwards the user type, AppHelper's
 * purchase and ad-free checks and, for the dialog, the ad banner must all still show a free user.
 * Fixed amounts of main-looper time are idled after each step so that posted work and fragment
 * transactions run.
 */
package app.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.billing.model.BillingProduct;
import com.draranor.video_converter_compressor.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialogutils.AppHelper;
import billing.core.BillingClient;

/**
 * The paywall pages as the main menu opens them, with products listed by the store: the billing
 * stand-in stays unpaid, so a purchase attempt leaves the user free.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    private Application app;
    private OptionSelectorActivity menu;

    /**
     * The price string is derived from the micros. For example, 49_990_000 micros gives 49_990_000
     * / 1e6 = 49.99, so the string is "USD 49.99". The remaining constructor arguments are left at
     * zero or null.
     */
    private static BillingProduct product(String id, long micros) {
        return new BillingProduct(id, "USD " + micros / 1e6, micros, "USD", 0L, 0, null);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Written before the activity is built, so the menu finds consent already checked when it
        // starts.
        app.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE)
                .edit().putBoolean("consent_checked", true).commit();
        // Listed before the activity is built, so the products are there from its first start. The
        // two ad-remover ids are the only ones the remove-ads dialog is expected to show.
        BillingClient.listTestProducts(Arrays.asList(
                product("lifetime_pack", 49_990_000L),
                product("yearly_pack_with_trial", 29_990_000L),
                product("monthly_pack_with_trial", 6_990_000L),
                product("monthly_pack_without_trial", 5_990_000L),
                product("yearly_pack_with_introductory_price", 39_990_000L),
                product("weekly_pack_with_trial_2", 2_990_000L),
                product("lifetime_sale_product_2", 19_990_000L),
                product("com.draranor.audio_video_manager_ad_remover_only_for_one_year", 9_990_000L),
                product("com.draranor.audio_video_manager_ad_remover_for_one_month", 1_990_000L)));
        menu = Robolectric.buildActivity(OptionSelectorActivity.class,
                new Intent(app, OptionSelectorActivity.class)).setup().get();
        // Two seconds of looper time let the startup's delayed work settle before any test touches
        // the drawer or the toolbar.
        idle(2000);
    }

    @After
    public void tearDown() {
        // The product list, the recorded purchases and the user type are all static, so each is
        // reset here to keep them from leaking into the next test. The idle then drains callbacks
        // these resets may post.
        BillingClient.listTestProducts(new ArrayList<BillingProduct>());
        BillingClient.clearTestPurchases();
        User.instance.setType(User.Type.FREE);
        idle(1100);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Scrolls first because a RecyclerView only binds rows near what is shown, so
     * findViewHolderForAdapterPosition returns null for a row that was never laid out. The 50 ms
     * idle lets the layout pass run.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the price_view text of each row in adapter order, so the expected arrays follow the
     * adapter's order rather than sorting by price.
     */
    private static List<String> prices(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(((TextView) row(list, i).findViewById(R.id.price_view)).getText().toString());
        }
        return shown;
    }

    private void assertStillFree() {
        assertEquals(User.Type.FREE, User.instance.getType());
        assertFalse(AppHelper.isPurchaseOrTrialActive(menu));
        assertFalse(AppHelper.isAdFree(menu));
    }

    /** Drawer "purchase" with the remote screen variant 1 and 2: the listed packs, then "buy". */
    @Test
    public void purchasePageListsTheStoresPacksAndBuyingLeavesTheUserFree() {
        // Ads are on: only the trial packs, the lifetime pack and (variant 1) the intro-priced
        // yearly pack instead of the yearly trial; no remove-ads or sale products.
        String[][] expected = {
                {"2.99", "6.99", "39.99", "49.99"},
                {"2.99", "6.99", "29.99", "49.99"}};
        // Each pass stores the variant in the default preferences and idles 1100 ms before opening
        // the page, so the menu opens the page for the new value.
        for (int variant = 1; variant <= 2; variant++) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt("vcon1_purchase_screen_variant", variant).commit();
            idle(1100);
            NavigationView nav = menu.findViewById(R.id.nav_view);
            assertTrue(nav.getMenu().performIdentifierAction(R.id.action_open_purchase, 0));
            idle(500);
            Fragment paywall = menu.getSupportFragmentManager().findFragmentByTag("PURCHASE_MODULE");
            assertEquals(variant == 1 ? InAppPurchaseFragment.class : InAppPurchaseFragment2.class,
                    paywall.getClass());
            View page = paywall.getView();
            RecyclerView list = page.findViewById(R.id.product_list);
            // The retry button must be gone while the list holds the store's products.
            assertEquals(View.GONE, page.findViewById(R.id.retry_btn).getVisibility());
            assertEquals(Arrays.asList(expected[variant - 1]), prices(list));

            // The user picks the monthly pack and buys: the store takes no payment.
            row(list, 1).performClick();
            idle(100);
            assertTrue(((CompoundButton) row(list, 1).findViewById(R.id.rb_check)).isChecked());
            assertFalse(((CompoundButton) row(list, 0).findViewById(R.id.rb_check)).isChecked());
            View buy = page.findViewById(R.id.btn_purchase);
            assertTrue(buy.isEnabled());
            buy.performClick();
            idle(500);
            // Pressing buy removes the page from the fragment manager even though nothing was
            // bought.
            assertNull(menu.getSupportFragmentManager().findFragmentByTag("PURCHASE_MODULE"));
            assertStillFree();
        }
    }

    @Test
    public void removeAdsDialogListsOnlyAdRemoversAndBuyingLeavesTheAdsOn() {
        idle(1100);
        Menu options = ((Toolbar) menu.findViewById(R.id.toolBar)).getMenu();
        options.performIdentifierAction(R.id.action_buy_remove_ad, 0);
        idle(500);
        RemoveAdPurchaseDialog dialog = (RemoveAdPurchaseDialog) menu.getSupportFragmentManager()
                .findFragmentByTag("REMOVE_AD_PURCHASE_MODULE");
        RecyclerView list = dialog.getView().findViewById(R.id.product_list);
        // Only the two ad-remover products appear, the yearly one at 9.99 before the monthly one
        // at 1.99. None of the packs from the purchase page are listed.
        assertEquals(Arrays.asList("9.99", "1.99"), prices(list));

        // In this dialog a tap on a row starts the purchase by itself, with no separate buy
        // button. The dialog then closes, ads stay enabled and the bottom banner stays visible.
        row(list, 0).performClick();
        idle(500);
        assertFalse(dialog.isAdded());
        assertStillFree();
        assertTrue(AppHelper.isAdsEnabled(menu));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ad_holder_bottom).getVisibility());
    }
}
