package com.draranor.audio_video_manager.module;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.draranor.audio_video_manager._enum.User;
import com.draranor.video_converter_compressor.R;

import app.dialogutils.AppHelper;
import app.dialogutils.DialogCallback;

/**
 * Base of the main menu: storage permission and the shared screen parts come from
 * StoragePermissionActivity; this adds the first-run check, the purchase screen, the restart
 * prompt after a purchase and the premium-state hook.
 */
public abstract class BaseActivity extends StoragePermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every change of the user type (purchase, restore, ad-free) reaches the hook.
        User.instance.observe(this, type -> onPremiumStateChanged());
    }

    protected void onPremiumStateChanged() {
    }

    /**
     * True once per install, on the first start: the consent step is still to be run then.
     */
    protected boolean isPendingCheck() {
        SharedPreferences prefs = getSharedPreferences("permissionStatus", MODE_PRIVATE);
        boolean pending = !prefs.getBoolean("consent_checked", false);
        if (pending) prefs.edit().putBoolean("consent_checked", true).apply();
        return pending;
    }

    protected void showPaymentMethod(String source, int mode) {
        AppHelper.showPurchaseModule(this, source, mode);
    }

    /**
     * After a purchase: restarting the app applies the premium state to every screen.
     */
    protected void showRestartDialog() {
        AppHelper.showMessageDialog(this, getString(R.string.attention), getString(R.string.restart_app_msg),
                true, new DialogCallback() {
                    @Override
                    public void onPositive() {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        if (intent == null) {
                            recreate();
                            return;
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
    }
}
