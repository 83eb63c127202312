/*
 * Shows progress for a processing run. It builds a ProcessingView, wires it to the
 * BatchProcessPresenter from ControllerFactory, and forwards lifecycle events, saved state and
 * activity results to that presenter. The activity registers itself as the presenter's listener in
 * onResume and removes itself in onPause. Free users get a delayed banner ad, while paying, trial
 * or ad-free users see the ad-free view instead.
 */
package com.draranor.audio_video_manager.single_processing;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.OptionSelectorActivity;
import com.draranor.audio_video_manager.adController.AdLoader;
import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.common.ControllerFactory;

import app.core.shared.ads.AdsInitializer;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.ScreenNavStats;

public class ProgressActivity extends AppCompatActivity implements BatchProcessPresenter.ProgressListener {
    private ProcessingView progressView;
    BatchProcessPresenter processingController;
    private Handler handler;
    private AdLoader adLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(this, "ProgressActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "ProgressActivity");
        AdsInitializer.initialize(getBaseContext());
        // Stores whether the app is exempt from battery optimizations in a shared AppConstants
        // flag. Below API 23 the flag is left untouched.
        updateBatteryOptimizationState();

        if (RemoteConfigManager.getInstance().isKeepProcessingScreenOn(getActivityContext())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        LayoutInflater layoutInflater = getLayoutInflater();
        progressView = new ProcessingView(layoutInflater);
        Context appContext = getApplicationContext();
        ControllerFactory controllerFactory = new ControllerFactory(appContext);
        processingController = controllerFactory.getProcessingController();
        processingController.attachView(progressView);

        // Shows the ad-free view instead of the ad slot when a purchase or trial is active or the
        // ad-free flag is set. onResume repeats the check using the user type instead.
        if (AppHelper.isPurchaseOrTrialActive(this) || AppHelper.isAdFree(this)) {
            progressView.setAdVisibility(View.GONE);
            progressView.setAdFreeViewVisibility(View.VISIBLE);
        }
        setContentView(progressView.getRootView());
        processingController.onResumeProcess();

        // The no-argument Handler binds to the looper of the main thread. It must exist before
        // loadBannerAd, which posts to it.
        handler = new Handler();

        // adLoader is created before loadBannerAd because the delayed runnable calls it.
        adLoader = new AdLoader(this, (LinearLayout) progressView.getAdHolder(), this);
        loadBannerAd((LinearLayout) progressView.getAdHolder());
        processingController.onStart();


    }

    private void updateBatteryOptimizationState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            String packageName = getPackageName();
            AppConstants.isEnabledByDefault = powerManager.isIgnoringBatteryOptimizations(packageName);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destruction is reported to the presenter as onPause, while onStop below reports
        // onDestroyView.
        processingController.onPause();
    }

    private Context getActivityContext() {
        return this;
    }

    private Handler getHandler() {
        return handler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getActivityContext();
        ScreenNavStats.logScreenNavigation(this, "ProgressActivity");
        processingController.attachListener(this);
        processingController.onResume();

        if (User.instance.getType() != User.Type.FREE) {
            progressView.setAdVisibility(View.GONE);
            progressView.setAdFreeViewVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        processingController.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        processingController.restoreState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This removal pairs with attachListener in onResume.
        processingController.detachListener(this);
        processingController.onPauseView();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void updateDialog(boolean renamed, boolean allDone) {
        // Every branch ends in finish. When all items are done, the option selector starts with
        // CLEAR_TOP, which drops activities above an existing instance. Otherwise it starts only
        // when no trial is active; during a trial, a rename sets the lifetime flag and starts
        // nothing.
        if (allDone) {
            Intent optionSelectorActivityIntent = new Intent(this, OptionSelectorActivity.class);
            optionSelectorActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(optionSelectorActivityIntent);
        } else {
            if (!AppConstants.isTrialActive) {
                startActivity(new Intent(this, OptionSelectorActivity.class));
            }
            else {
                if (renamed) {
                    AppConstants.isLifetimeUser = true;
                }
            }
        }

        finish();

    }

    /**
     * This will load banner ad
     */
    public void loadBannerAd(final LinearLayout adHolder) {

        // Only FREE users load a banner. The 100 ms post runs the load after onCreate has
        // returned, and any exception it throws is printed instead of propagating.
        if (User.instance.getType() == User.Type.FREE) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        adLoader.loadAd();
                    } catch (
                            Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 100);
        }
    }

    @Override
    public void onFinished() {
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(222);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        processingController.onCrossPromoResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        processingController.onDestroyView();
    }
}
