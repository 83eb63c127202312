package com.draranor.audio_video_manager.adController;

/**
 * Whether the ads SDK has finished initializing (set by the home screen's MobileAds callback).
 */
public final class AdInitializationState {
    public static final AdInitializationState INSTANCE = new AdInitializationState();

    private volatile boolean initialized;

    private AdInitializationState() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
