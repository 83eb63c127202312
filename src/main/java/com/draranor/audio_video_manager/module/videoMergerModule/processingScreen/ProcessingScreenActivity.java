/*
 * Android screen that shows the processing view and passes its lifecycle, back-press and
 * saved-state callbacks to a ProcessingScreenPresenter. onCreate builds the view and the presenter
 * before any other callback uses them. A remote config setting can also keep the display awake
 * while this screen is shown.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.processingScreen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.draranor.audio_video_manager.adController.RemoteConfigManager;
import com.draranor.audio_video_manager.common.BaseProcessingActivity;
import com.draranor.audio_video_manager.module.merge.MergeCommandBuilder;
import com.draranor.audio_video_manager.module.videoMergerModule.dependencyInjection.ComponentProvider;

import app.dialogutils.ScreenNavStats;

public class ProcessingScreenActivity extends BaseProcessingActivity {

    private ProcessingScreenPresenter presenter;
    private ProcessingView view;

    private void setupPresenter(){
        // The view is inflated with a null parent, so its root is attached only by setContentView
        // below.
        view = new ProcessingView(getLayoutInflater(), null);
        // The presenter gets a new ComponentProvider, a MergeCommandBuilder and a Handler on the
        // main looper for posting work to the UI thread.
        presenter = new ProcessingScreenPresenter(this,
                new ComponentProvider(), new MergeCommandBuilder(), new Handler(Looper.getMainLooper()));
        presenter.setUi(view);
        setContentView(view.getRootView());
    }

    @Override
    protected void onCreateContent() {

    }

    @Override
    public void onBackPressed() {
        presenter.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenNavStats.logScreenNavigation(this, "ProcessingScreenActivity");
        // This must run before presenter.onCreateView and every other presenter call, because
        // presenter stays null until here.
        setupPresenter();
        if (RemoteConfigManager.getInstance().isKeepProcessingScreenOn(this)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        presenter.onCreateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroyView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onStart, so the presenter receives the restored state after it
        // has started.
        presenter.onRestoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenNavStats.logScreenNavigation(this, "ProcessingScreenActivity");
        presenter.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.onSaveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
    }
}
