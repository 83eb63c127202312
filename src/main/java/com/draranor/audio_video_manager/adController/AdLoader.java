package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Banner / native ad of a screen, placed into the given container. The ad network answers no
 * fill, so nothing is ever added to the container.
 */
public class AdLoader {

    private final Context context;
    private LinearLayout container;
    private Activity activity;

    public AdLoader(Context context, LinearLayout container, Activity activity) {
        this.context = context;
        this.container = container;
        this.activity = activity;
    }

    /**
     * Loads the format the remote config asks for (native or banner).
     */
    public void loadAd() {
        if (RemoteConfigManager.getInstance().isVcon1CanShowNativeAd(context)) {
            loadNative();
        } else {
            loadBanner();
        }
    }

    public void loadBanner() {
        requestAd();
    }

    public void loadNative() {
        requestAd();
    }

    private void requestAd() {
        if (container == null || activity == null || activity.isFinishing()) return;
        // No fill: nothing to put into the container.
    }

    public void destroy() {
        if (container != null) container.removeAllViews();
        container = null;
        activity = null;
    }
}
