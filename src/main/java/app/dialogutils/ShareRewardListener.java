/*
 * Grants the app-share reward when the pre-purchase dialog's share button is pressed. It logs an
 * event and stamps the share time in AppConstants and preferences, which showPrePurchase checks
 * before offering the reward again within a day. It then adds the reward points to the visible
 * task count, dismisses the dialog and opens the invite share sheet.
 */
package app.dialogutils;

import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

class ShareRewardListener implements View.OnClickListener {
    final PurchaseDialogListener outer;

    ShareRewardListener(PurchaseDialogListener purchaseDialogListener) {
        outer = purchaseDialogListener;
    }

    @Override
    public void onClick(View view) {
        Bundle params = new Bundle();
        FirebaseAnalytics.getInstance(outer.activity).logEvent("REWARDED_APP_SHARE", params);
        AppConstants.lastCheckTime = System.currentTimeMillis();
        int currentVisibleTaskCount = AppConstants.getVisibleTaskCount();
        // The points are added on click, before the share sheet opens and whether or not the user
        // completes a share.
        AppConstants.setVisibleTaskCount(currentVisibleTaskCount +
                outer.sharePoints, true, outer.activity);
        AppPrefs.setLastAppShareRewardTime(outer.activity, AppConstants.lastCheckTime);
        if (outer.dialog != null) {
            outer.dialog.dismiss();
        }
        AppHelper.shareAppInvite(outer.activity, "social", "app-share-reward");
    }
}
