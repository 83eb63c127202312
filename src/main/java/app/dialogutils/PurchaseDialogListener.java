/*
 * Finishes the pre-purchase dialog once it is showing, using the values AppHelper.showPrePurchase
 * captured. onShow looks up the layout's views, shows the share hint and button only when a share
 * reward is offered, and sets the title, the purchase or free-trial label and any message. When
 * watching an ad is off, it also swaps the icon and hides the watch-ad text and button. The
 * purchase and share buttons get listener classes holding this object, while watch-ad and close
 * call the reward callback, if any, and then dismiss.
 */
package app.dialogutils;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.cardview.widget.CardView;

import app.listeners.RewardCallback;

import com.draranor.video_converter_compressor.R;

class PurchaseDialogListener implements DialogInterface.OnShowListener {
    final String titleText;
    final boolean showShareReward;
    final boolean trialEnabled;
    final boolean showWatchAd;
    final String purchaseKey;
    final RewardCallback rewardCallback;
    final String message;
    final AppCompatActivity activity;
    final int sharePoints;
    final AlertDialog dialog;

    PurchaseDialogListener(String message, boolean showShareReward, AppCompatActivity activity, int sharePoints, String titleText, boolean trialEnabled, boolean showWatchAd, String purchaseKey, AlertDialog dialog, RewardCallback rewardCallback) {
        this.message = message;
        this.showShareReward = showShareReward;
        this.activity = activity;
        this.sharePoints = sharePoints;
        this.titleText = titleText;
        this.trialEnabled = trialEnabled;
        this.showWatchAd = showWatchAd;
        this.purchaseKey = purchaseKey;
        this.dialog = dialog;
        this.rewardCallback = rewardCallback;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The cast requires the AlertDialog that showPrePurchase builds. All the view lookups rely
        // on that dialog's layout holding these ids.
        AppCompatDialog d = (AlertDialog) dialogInterface;

        ImageView ivAccessDenied = d.findViewById(R.id.iv_access_denied);
        CardView posBtn = d.findViewById(R.id.btn_purchase);
        TextView posBtnTxt = d.findViewById(R.id.pos_btn_text);
        CardView watchAdBtn = d.findViewById(R.id.btn_watch_ad);
        ImageView negBtn = d.findViewById(R.id.btn_cancel);
        CardView shareBtn = d.findViewById(R.id.btn_share_app);

        TextView title = d.findViewById(R.id.tv_title);
        TextView primaryMessage = d.findViewById(R.id.tv_primary_text);
        TextView secondaryMessage = d.findViewById(R.id.tv_secondary_text);
        TextView shareText = d.findViewById(R.id.tv_share_hint);

        String message = this.message;
        int shareBtnVisibility;
        if (showShareReward) {
            // The share points fill both placeholders in the reward message, so 5 points gives the
            // same 5 in both places.
            shareText.setText(activity.getString(R.string.app_share_reward_message, sharePoints, sharePoints));
            shareBtnVisibility = View.VISIBLE;
        } else {
            shareBtnVisibility = View.GONE;
        }
        shareText.setVisibility(shareBtnVisibility);
        shareBtn.setVisibility(shareBtnVisibility);
        title.setText(titleText);
        posBtnTxt.setText(trialEnabled ? activity.getString(R.string.free_trial) : activity.getString(R.string.purchase));
        int watchAdVisibility = View.VISIBLE;
        // A null or empty message leaves the primary text as the layout defines it.
        if (message != null && !message.isEmpty()) {
            primaryMessage.setText(message);
            primaryMessage.setVisibility(View.VISIBLE);
        }
        if (showWatchAd) {
            ivAccessDenied.setImageResource(R.drawable.ic_watch_ad_new);
        } else {
            ivAccessDenied.setImageResource(R.drawable.ic_access_denied_gradient_64);
            watchAdVisibility = View.GONE;
        }
        // The secondary text shares the watch-ad button's visibility, so the two are always shown
        // or hidden together.
        secondaryMessage.setVisibility(watchAdVisibility);
        watchAdBtn.setVisibility(watchAdVisibility);

        posBtn.setOnClickListener(new PurchaseButtonListener(this));

        watchAdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rewardCallback != null) {
                    rewardCallback.onWatchAd();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        negBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rewardCallback != null) {
                    rewardCallback.onCancel();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        shareBtn.setOnClickListener(new ShareRewardListener(this));
    }
}
