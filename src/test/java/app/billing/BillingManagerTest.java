package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.draranor.audio_video_manager._enum.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.dialogutils.AppHelper;
import billing.core.BillingClient;

/**
 * The purchase state as the screens read it: User.instance (ads, pro options, pro formats) and the
 * AppHelper flags and quota check, after BillingManager has mapped the billing client's purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        resetBillingClient();
        User.instance.setType(User.Type.FREE);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        BillingClient.clearTestPurchases();
        resetBillingClient();
        User.instance.setType(User.Type.FREE);
    }

    /**
     * Robolectric keeps statics between tests: drop the client (and the listeners holding an
     * earlier test's context) so each test starts it again through BillingManager.
     */
    private static void resetBillingClient() throws Exception {
        Field instance = BillingClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * As the screens reach billing: the client is started lazily and its owned purchases applied.
     */
    private BillingClient startBilling() {
        BillingClient client = BillingManager.getInstance().getBillingClient(context);
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    @Test
    public void unpaidUserStaysFreeWithProGatesShut() {
        BillingClient client = startBilling();
        client.launchPurchaseFlow(null, "yearly_pack_with_trial");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(User.Type.FREE, User.instance.getType());
        assertFalse("subscribed flag", AppHelper.isPurchaseOrTrialActive(context));
        assertFalse("ad-free flag", AppHelper.isAdFree(context));
        assertFalse("lifetime flag", AppHelper.isTrialPurchased(context));
        // free batch quota: the remote default of 2 files
        assertTrue(AppHelper.canProcessWithinQuota(context, 2));
        assertFalse(AppHelper.canProcessWithinQuota(context, 3));
    }

    @Test
    public void purchaseOpensTheGatesOfItsKind() {
        startBilling();

        // a remove-ads SKU: no ads, but no pro features and no larger quota
        BillingClient.recordTestPurchase("com.draranor.audio_video_manager_ad_remover_only_for_one_year");
        assertEquals(User.Type.AD_FREE, User.instance.getType());
        assertTrue(AppHelper.isAdFree(context));
        assertFalse(AppHelper.isPurchaseOrTrialActive(context));
        assertFalse(AppHelper.canProcessWithinQuota(context, 3));

        // a subscription SKU on top: pro
        BillingClient.recordTestPurchase("yearly_pack_with_trial");
        assertEquals(User.Type.SUBSCRIBED, User.instance.getType());
        assertTrue(AppHelper.isPurchaseOrTrialActive(context));
        assertTrue(AppHelper.canProcessWithinQuota(context, 50));

        // the purchases lapse: back to free, gates shut again
        BillingClient.clearTestPurchases();
        assertEquals(User.Type.FREE, User.instance.getType());
        assertFalse(AppHelper.isPurchaseOrTrialActive(context));
        assertFalse(AppHelper.isAdFree(context));
        assertFalse(AppHelper.canProcessWithinQuota(context, 3));
    }

    @Test
    public void purchaseKindFollowsTheSku() {
        startBilling();
        String[][] cases = {
                {"monthly_pack_with_trial", "SUBSCRIBED"},
                {"weekly_pack_without_trial", "SUBSCRIBED"},
                {"lifetime_pack", "SUBSCRIBED"},
                {"lifetime_sale_product_2", "SUBSCRIBED"},
                {"com.draranor.audio_video_manager_ad_remover_for_one_month", "AD_FREE"},
                {"com.draranor.audio_video_manager_ad_remover_only_for_lifetime", "AD_FREE"},
        };
        for (String[] c : cases) {
            BillingClient.recordTestPurchase(c[0]);
            assertEquals(c[0], User.Type.valueOf(c[1]), User.instance.getType());
            assertEquals(c[0], c[1].equals("SUBSCRIBED"), AppHelper.isPurchaseOrTrialActive(context));
            assertEquals(c[0], c[1].equals("AD_FREE"), AppHelper.isAdFree(context));
            BillingClient.clearTestPurchases();
            assertEquals(c[0], User.Type.FREE, User.instance.getType());
        }
    }
}
