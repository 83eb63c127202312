// Stand-in for the store's product details that com.draranor.billing.model.BillingProduct carries (the billing
// library over Play Billing, which no registry serves): what a purchase flow is launched with.
package com.draranor.billing.model;

import androidx.annotation.NonNull;

public class ProductDetails {
    private final String productId;

    public ProductDetails(@NonNull String productId) {
        this.productId = productId;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }
}
