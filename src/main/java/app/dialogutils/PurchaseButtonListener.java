/*
 * Handles the pre-purchase dialog's purchase button. It opens the purchase module in mode 1 when
 * trial is enabled and mode 2 otherwise, logs the confirm event for the dialog's message, and
 * dismisses the dialog.
 */
package app.dialogutils;

import android.view.View;

class PurchaseButtonListener implements View.OnClickListener {
    final PurchaseDialogListener outer;

    PurchaseButtonListener(PurchaseDialogListener purchaseDialogListener) {
        outer = purchaseDialogListener;
    }

    @Override
    public void onClick(View view) {
        AppHelper.showPurchaseModule(outer.activity, outer.purchaseKey, outer.trialEnabled ? 1 : 2);
        AppHelper.logPurchaseEvent(outer.activity, outer.message, true);
        if (outer.dialog != null) {
            outer.dialog.dismiss();
        }
    }
}
