package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs the purchase-prompt funnel (prompt shown, its buttons) to Firebase Analytics.
 */
public class AnalyticsHelper {

    private static AnalyticsHelper instance;

    public static synchronized AnalyticsHelper getInstance() {
        if (instance == null) instance = new AnalyticsHelper();
        return instance;
    }

    private AnalyticsHelper() {
    }

    public void logEvent(Context context, String eventName) {
        logEvent(context, eventName, new Bundle());
    }

    private void logEvent(Context context, String eventName, Bundle params) {
        if (context == null) return;
        FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
    }

    /**
     * A locked feature's prompt was shown; feature names it.
     */
    public void logPromptShown(Context context, String feature) {
        Bundle params = new Bundle();
        params.putString("feature", feature);
        logEvent(context, "prompt_shown", params);
    }

    /**
     * A purchase prompt was shown; placement names the screen or limit that showed it.
     */
    public void logPurchasePromptShown(Context context, String placement) {
        Bundle params = new Bundle();
        params.putString("placement", placement);
        logEvent(context, "purchase_prompt_shown", params);
    }
}
