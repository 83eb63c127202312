// Stand-in for com.draranor.adhelper.util.AdType (the ad helper library, which no registry serves): the ad format
// reported to the app's ad listeners.
package com.draranor.adhelper.util;

public enum AdType {
    INTERSTITIAL_AD
}
