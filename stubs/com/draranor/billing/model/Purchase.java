// Stand-in for com.draranor.billing.model.Purchase (the billing library over Play Billing, which no registry
// serves): one owned product.
package com.draranor.billing.model;

import androidx.annotation.NonNull;

public class Purchase {
    private final String sku;

    public Purchase(@NonNull String sku) {
        this.sku = sku;
    }

    @NonNull
    public String getSku() {
        return sku;
    }
}
