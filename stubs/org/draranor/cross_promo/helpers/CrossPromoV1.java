// Stand-in for org.draranor.cross_promo.helpers.CrossPromoV1 (the cross-promotion ad library, which no registry
// serves): inflates the ad layout it is given; it has no creatives, so binding a product fills nothing in.
package org.draranor.cross_promo.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import promo.ads.model.AdProduct;

public class CrossPromoV1 {
    private final CrossPromoType type;

    public CrossPromoV1(@NonNull CrossPromoType type) {
        this.type = type;
    }

    @NonNull
    public View createAdView(@NonNull Context context, @LayoutRes int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null, false);
    }

    public void bindProduct(@NonNull View adView, @NonNull AdProduct product) {
        // No creatives (icon, title, store link) exist here, so the view is left as inflated.
    }

    public void destroy() {
    }
}
