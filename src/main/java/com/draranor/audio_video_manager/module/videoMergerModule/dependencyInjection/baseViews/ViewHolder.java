/*
 * Stores a root view set by subclasses and finds child views by id inside it. findView needs
 * setRootView to be called first.
 */
package com.draranor.audio_video_manager.module.videoMergerModule.dependencyInjection.baseViews;

import android.view.View;

public abstract class ViewHolder {
    private View rootView;
    protected <T extends View> T findView(int id) {
        return getRootView().findViewById(id);
    }

    public View getRootView() {
        return rootView;
    }

    protected void setRootView(View rootView) {
        this.rootView = rootView;
    }
}
