// Stand-in for org.draranor.cross_promo.helpers.CrossPromoType (the cross-promotion ad library, which no registry
// serves): the cross-promo ad formats the app names.
package org.draranor.cross_promo.helpers;

public enum CrossPromoType {
    CROSS_BANNER_AD,
    CROSS_NATIVE_AD,
    CROSS_INTERSTITIAL_AD
}
