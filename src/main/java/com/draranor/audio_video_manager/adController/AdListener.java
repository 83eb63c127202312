package com.draranor.audio_video_manager.adController;

import com.draranor.adhelper.util.AdType;

import org.draranor.cross_promo.helpers.CrossPromoType;

/**
 * Outcome of a full-screen ad asked for through AdManager. Every method has an empty default, so
 * a listener overrides only what it needs.
 */
public interface AdListener {
    default void onAdShown(AdType adType) {
    }

    default void onAdClosed(AdType adType) {
    }

    /**
     * No ad was shown (none loaded, or showing failed).
     */
    default void onAdFailedToShow(AdType adType) {
    }

    default void onCrossPromoShown(CrossPromoType crossPromoType) {
    }

    default void onCrossPromoClosed(CrossPromoType crossPromoType) {
    }

    default void onCrossPromoFailed(CrossPromoType crossPromoType) {
    }
}
