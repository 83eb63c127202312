/*
 * Supplies the product id lists the billing library reads through BillingConfig, and turns the
 * purchases it reports into the app's user type, stored flags and push topic subscriptions.
 * initBilling registers this object with BillingClient and queries owned purchases. The result
 * goes through onPurchases to processPurchases, which either resets the user to free or applies
 * each purchase in turn. applyPurchase picks a type per purchase, and applyUserType writes it to
 * the shared User.instance, AppHelper preferences and PushTopics.
 */
package app.billing;

import android.content.Context;

import com.draranor.audio_video_manager._enum.User;
import com.draranor.billing.model.Purchase;

import app.ads.AdPrefs;
import app.dialogutils.AppHelper;
import app.push.PushTopics;
import billing.core.BillingClient;
import billing.core.BillingConfig;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements BillingConfig {
    private static BillingManager instance;
    private static final Object instanceLock = new Object();

    private BillingManager() {

    }

    /**
     * The type, subscribed-user flag and hint flag change only while the user is FREE or AD_FREE,
     * so AD_FREE can rise to SUBSCRIBED but SUBSCRIBED is never lowered here. Push topics are
     * switched on every call whatever the current type, so across a purchase list the last call
     * decides them.
     */
    private void applyUserType(Context context, User.Type userType) {
        // a subscribed user keeps the current type and flags
        if (User.instance.getType() == User.Type.FREE ||
                User.instance.getType() == User.Type.AD_FREE) {
            User.instance.setType(userType);
            boolean isSubscribed = userType == User.Type.SUBSCRIBED;
            AppHelper.setSubscribedUser(context, isSubscribed);
            AppHelper.setShowHint(context, userType == User.Type.AD_FREE);
        }

        if (userType == User.Type.SUBSCRIBED) {
            AppHelper.setShowPremiumPrompt(context, false);
            PushTopics.subscribePro();
            PushTopics.unsubscribeFree();
            PushTopics.unsubscribeAdFree();
        } else if (userType == User.Type.AD_FREE) {
            PushTopics.subscribeAdFree();
            PushTopics.unsubscribeFree();
            PushTopics.unsubscribePro();
        }
    }

    @Override
    public List<String> getSubscriptionSkus() {
        // Both SKU getters build a new list on each call, so a caller may alter the returned list
        // without affecting later calls.
        return buildSubscriptionSkus();
    }

    @Override
    public List<String> getLifetimeSkus() {
        return buildLifetimeSkus();
    }

    private List<String> buildLifetimeSkus(){
        List<String> productIdList = new ArrayList<>();
        productIdList.add("lifetime_pack");
        productIdList.add("com.draranor.audio_video_manager_lifetime_product_for_ad_free");

        productIdList.add("com.draranor.audio_video_manager_ad_remover_only_for_lifetime");
        productIdList.add("special_price_for_lifetime");

        productIdList.add("lifetime_sale_product_1");
        productIdList.add("lifetime_sale_product_2");
        productIdList.add("lifetime_sale_product_3");


        return productIdList;
    }

    private List<String> buildSubscriptionSkus() {
        List<String> productIdList = new ArrayList<>();

        productIdList.add("monthly_pack_with_trial");
        productIdList.add("yearly_pack_without_trial");

        productIdList.add("monthly_pack_without_trial");
        productIdList.add("yearly_pack_with_trial");
        productIdList.add("yearly_pack_with_introductory_price");


        productIdList.add("com.draranor.audio_video_manager_ad_remover_for_one_month");
        productIdList.add("com.draranor.audio_video_manager_ad_remover_only_for_one_year");
        productIdList.add("weekly_pack_without_trial");
        productIdList.add("weekly_pack_with_trial_2");
        return productIdList;
    }

    /**
     * The lock is taken on every call, not only the first, so creation happens once even when
     * threads race.
     */
    public static BillingManager getInstance() {
        synchronized (instanceLock) {
            if (null == instance) {
                instance = new BillingManager();
            }
        }

        return instance;
    }

    @Override
    public String getPublicKey() {
        return "BILLING_PUBLIC_KEY_PLACEHOLDER";
    }

    /**
     * If fetching the shared client throws IllegalStateException, the catch initializes billing
     * with the application context, so no activity is held, and then asks again.
     */
    public BillingClient getBillingClient(Context context) {
        try {
            return BillingClient.Companion.getInstance();
        } catch (IllegalStateException e) {
            initBilling(context.getApplicationContext());
            return BillingClient.Companion.getInstance();
        }
    }

    /**
     * An empty list also gives true, though processPurchases returns before reaching this with
     * one.
     */
    private boolean allAdFree(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (!AppHelper.isPriteDorProduct(purchase.getSku())) {
                return false;
            }
        }

        return true;
    }

    private void onPurchases(Context context, List<Purchase> purchases) {
        processPurchases(context, purchases);
    }

    /**
     * Subscription SKUs also set the stored subscription flag, and the lifetime ad-remover id also
     * sets the PriteDor flag. Any other SKU becomes AD_FREE or SUBSCRIBED by isPriteDorProduct
     * without touching either flag. Each call also stores this purchase's plan name, so the last
     * purchase in the list is written last.
     */
    private void applyPurchase(Context context, Purchase purchase) {
        if (AppHelper.isSubscriptionSku(purchase.getSku())) {
            markSubscribed(context);
            applyUserType(context, User.Type.SUBSCRIBED);
        } else if (purchase.getSku().equals("com.draranor.audio_video_manager_ad_remover_only_for_lifetime")) {
            applyUserType(context, User.Type.AD_FREE);
            markAdFree(context);
        } else {
            User.Type type = AppHelper.isPriteDorProduct(purchase.getSku()) ?
                    User.Type.AD_FREE :
                    User.Type.SUBSCRIBED;
            applyUserType(context, type);
        }
        AdPrefs.getInstance().setPurchasedPlan(context, getPlanName(purchase));
    }

    /**
     * A null purchase, or an id without a case, gives "unknown".
     */
    private String getPlanName(Purchase purchase) {
        if (purchase == null) return "unknown";
        switch (purchase.getSku()) {
            case "yearly_pack_with_trial" :
                return "yearly_premium_with_trial";

            case "yearly_pack_without_trial" :
                return "yearly_premium_without_trial";

            case "yearly_pack_with_introductory_price" :
                return "yearly_premium_with_introductory_price";

            case "monthly_pack_with_trial" :
                return "monthly_premium_with_trial";

            case "monthly_pack_without_trial" :
                return "monthly_premium_without_trial";

            case "lifetime_pack" :
                return "lifetime_premium";

            case "com.draranor.audio_video_manager_lifetime_product_for_ad_free" :
                return "lifetime_premium_for_ad_free";

            case "com.draranor.audio_video_manager_ad_remover_only_for_lifetime" :
                return "lifetime_ad_remover";

            case "com.draranor.audio_video_manager_ad_remover_for_one_month" :
                return "monthly_ad_remover";

            case "com.draranor.audio_video_manager_ad_remover_for_six_months" :
                return "six_month_premium";

            case "com.draranor.audio_video_manager_ad_remover_only_for_one_year" :
                return "yearly_ad_remover";

            case "weekly_pack_without_trial" :
                return "weekly_premium_without_trial";

            case "weekly_pack_with_trial_2" :
                return "weekly_premium_with_trial";

            case "special_price_for_lifetime" :
                return "lifetime_premium_special_price";

            case "lifetime_sale_product_1" :
                return "lifetime_premium_platinum_discount";
            case "lifetime_sale_product_2" :
                return "lifetime_premium_gold_discount";
            case "lifetime_sale_product_3" :
                return "lifetime_premium_silver_discount";

            default: return "unknown";
        }
    }

    /**
     * A null or empty list resets the user to free and stops. When every purchase is a PriteDor
     * product, the reset runs first. For example, a SUBSCRIBED user holding only an ad-remover
     * purchase becomes FREE, unless a premium override is set, and applyUserType then sets
     * AD_FREE. Without the reset, the user would stay SUBSCRIBED.
     */
    private void processPurchases(Context context, List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            resetPurchases(context);
            return;
        }

        if (allAdFree(purchases)) {
            resetPurchases(context);
        }

        for (Purchase purchase : purchases) {
            applyPurchase(context, purchase);
        }
    }

    /**
     * Flags are cleared only when the user is SUBSCRIBED or AD_FREE, and a premium override keeps
     * the type but still clears the flags. Push topics move to the free topic on every call.
     */
    private void resetPurchases(Context context) {
        if (User.instance.getType() == User.Type.SUBSCRIBED
                || User.instance.getType() == User.Type.AD_FREE) {
            if (!AppHelper.hasPremiumOverride(context)) {
                User.instance.setType(User.Type.FREE);
            }
            AppHelper.setHasSubscription(context, false);
            AppHelper.setHasPriteDor(context, false);
            AppHelper.setSubscribedUser(context, false);
            AppHelper.setShowHint(context, false);
        }
        PushTopics.subscribeFree();
        PushTopics.unsubscribePro();
        PushTopics.unsubscribeAdFree();
    }

    private void markAdFree(Context context) {
        AppHelper.setHasPriteDor(context, true);
    }

    private void markSubscribed(Context context) {
        AppHelper.setHasSubscription(context, true);
    }

    /**
     * The purchase query result arrives in a listener and is handed to onPurchases. Any exception
     * while getting the client or starting the query is swallowed, so the stored user state stays
     * as it was.
     */
    public void initBilling(Context context) {
        BillingClient.Companion.init(context, this);
        BillingClient billingClient;
        try {
            billingClient = getInstance().getBillingClient(context);
            billingClient.queryPurchases().addOnResultListener(purchases -> {
                onPurchases(context, purchases);
            });
        } catch (Exception ignored) {

        }
    }
}
