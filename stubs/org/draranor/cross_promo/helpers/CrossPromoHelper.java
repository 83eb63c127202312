// Stand-in for org.draranor.cross_promo.helpers.CrossPromoHelper (the cross-promotion ad library, which no registry
// serves). It has no promoted products, so there is never an ad to show (no fill).
package org.draranor.cross_promo.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import promo.ads.model.AdProduct;

public class CrossPromoHelper {
    private CrossPromoHelper() {
    }

    /**
     * True only when there is a product to promote; here there never is.
     */
    public static boolean canShowAd(@NonNull Context context) {
        return !getProducts(context).isEmpty();
    }

    @NonNull
    public static List<AdProduct> getProducts(@NonNull Context context) {
        return Collections.emptyList();
    }
}
