package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Purchase-funnel context kept for analytics: which prompt (key) opened the purchase screen, in
 * which mode, what the screen listed and whether a purchase was started, and the plan bought.
 * Values set without a Context are stored by prepare(Context).
 */
public class AdPrefs {

    private static final String PREFS_NAME = "ad_prefs";
    private static AdPrefs instance;

    private String purchaseKey;
    private boolean purchaseClicked;
    private boolean showAllProductsClicked;
    private boolean showOnlyTrial;

    public static synchronized AdPrefs getInstance() {
        if (instance == null) instance = new AdPrefs();
        return instance;
    }

    private AdPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setPurchaseKey(String purchaseKey) {
        this.purchaseKey = purchaseKey;
    }

    public void setTrialMode(Context context, boolean trialMode) {
        prefs(context).edit().putBoolean("trial_mode", trialMode).apply();
    }

    public void setPurchaseClicked(boolean purchaseClicked) {
        this.purchaseClicked = purchaseClicked;
    }

    public void setShowAllProductsClicked(boolean showAllProductsClicked) {
        this.showAllProductsClicked = showAllProductsClicked;
    }

    public void setShowOnlyTrial(boolean showOnlyTrial) {
        this.showOnlyTrial = showOnlyTrial;
    }

    public void setPurchasedPlan(Context context, String plan) {
        prefs(context).edit().putString("purchased_plan", plan).apply();
    }

    /**
     * Stores the values set so far.
     */
    public void prepare(Context context) {
        prefs(context).edit()
                .putString("purchase_key", purchaseKey)
                .putBoolean("purchase_clicked", purchaseClicked)
                .putBoolean("show_all_products_clicked", showAllProductsClicked)
                .putBoolean("show_only_trial", showOnlyTrial)
                .apply();
    }
}
