/*
 * Splash screen that shows an animated loader, waits one second, then moves to the next screen.
 * onCreate initializes Firebase if needed, logs the screen and loads the loader drawable with
 * Glide. It finishes at once when the activity is not the task root. Otherwise it posts
 * openNextScreen to a Handler and sets the session count to -1. openNextScreen checks
 * AppConstants.isAdsEnabled: if set, it shows the update page in the content view. If not, it
 * starts BatchListActivity when batch processing is active, or OptionSelectorActivity otherwise,
 * and finishes.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.video_converter_compressor.R;

import app.update.UpdateFragment;
import app.dialogutils.AppConstants;
import app.dialogutils.AppHelper;
import app.dialogutils.AppPrefs;
import app.dialogutils.ScreenNavStats;

public class WelcomeActivity extends AppCompatActivity implements UpdateFragment.UpdateListener {
    private ImageView loaderView;

    Handler handler;
    /**
     * This is the delay in milliseconds before openNextScreen runs after onCreate.
     */
    private int splashDelayMillis = 1000;


    private void initState() {

    }


    private void openNextScreen() {

        if (AppConstants.isAdsEnabled) {
            // The update page goes into android.R.id.content and this activity is not finished, so
            // the user stays on this screen.
            AppHelper.showForceUpdatePage(this, android.R.id.content);
        } else {
            // An active batch takes priority over the normal start screen. The extra tells
            // BatchListActivity it was not opened from a notification. The return stops the second
            // startActivity from running.
            if (AppPrefs.isBatchProcessingActive(this)) {
                Intent intent = new Intent(this, BatchListActivity.class);
                intent.putExtra("startFromNotification", false);
                startActivity(intent);
                finish();
                return;
            }
            startActivity(new Intent(this, OptionSelectorActivity.class));
            finish();
        }

    }


    private void unlockOrientation() {
        try {
            // Stores -1 as the session count, and any exception from the preference write is
            // ignored.
            AppPrefs.setSessionCount(this, -1);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpdateClicked(String url) {
        // Opens the URL passed in by UpdateFragment when its update action is clicked.
        AppHelper.openUrl(this, url);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only when ads are enabled. Otherwise it is ignored, and the
        // posted openNextScreen still decides where to go.
        if (AppConstants.isAdsEnabled)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase is initialized only when no app instance exists yet, so later launches reuse
        // the existing one.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        ScreenNavStats.logScreenNavigation(this, "WelcomeActivity");
        FirebaseCrashlytics.getInstance().setCustomKey("CURRENT_ACTIVITY", "WelcomeActivity");
        setContentView(R.layout.activity_welcome);
        loaderView = findViewById(R.id.iv_loader);
        Glide.with(loaderView).asDrawable().load(R.drawable.loader).fitCenter().into(loaderView);

        AppConstants.isStopped = false;
        // A non-root instance finishes before the delayed navigation is posted, so it never starts
        // another screen.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // Handler() binds to the looper of the thread running onCreate, the main thread, so
        // openNextScreen runs on the UI thread after splashDelayMillis, which is 1000 ms.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                openNextScreen();

            }
        }, splashDelayMillis);

        unlockOrientation();

        initState();
    }


    @Override
    protected void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(this, "WelcomeActivity");
    }


}
