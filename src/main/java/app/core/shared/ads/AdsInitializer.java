package app.core.shared.ads;

import android.content.Context;

import com.draranor.audio_video_manager.adController.AdInitializationState;
import com.google.android.gms.ads.MobileAds;

/**
 * Starts the ads SDK once (screens that can be opened without the home screen, e.g. from a
 * notification) and records when it is ready.
 */
public class AdsInitializer {

    public static void initialize(Context context) {
        if (AdInitializationState.INSTANCE.isInitialized()) return;
        MobileAds.initialize(context, status -> AdInitializationState.INSTANCE.setInitialized(true));
    }
}
