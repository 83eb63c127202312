/*
 * Handles a tap on the custom-value button of a BottomListDialog. Subscribers and users already
 * rewarded get the input dialog, guarded by the one-second click lock. Everyone else sees the
 * purchase prompt, with the watch-ad option shown when remote config allows it and a
 * CustomValueAdCallback to carry the reward back.
 */
package app.about;

import android.view.View;

import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.video_converter_compressor.R;

class CustomValueClickListener implements View.OnClickListener {
    final boolean isResolution;
    final BottomListDialog dialog;

    CustomValueClickListener(BottomListDialog dialog, boolean isResolution) {
        this.dialog = dialog;
        this.isResolution = isResolution;
    }

    @Override
    public void onClick(View v) {
        if (dialog.isSubscribed() || dialog.rewardedForCustomOption) {
            if (!dialog.clickLocked) {
                dialog.clickLocked = true;
                dialog.resetClickLock();
                dialog.showCustomValueDialog(isResolution);
            }
        } else {
            dialog.showPurchasePrompt(RemoteConfigManager.getInstance().isCanRewardedFeature(dialog.getContext()), false,
                    true, dialog.getResources().getString(R.string.premium_adding_custom_value_msg), "", isResolution ? "custom_resolution" : "custom_fps", new CustomValueAdCallback(CustomValueClickListener.this));

        }
    }
}
