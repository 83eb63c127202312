// Stand-in for com.draranor.billing.model.BillingProduct (the billing library over Play Billing, which no registry
// serves): a product as the store lists it, with the getters the app reads (several names for the same value, as
// the callers use them). The stand-in BillingClient reaches no store, so it lists none.
package com.draranor.billing.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BillingProduct {
    private final String productId;
    private final String formattedPrice;
    private final long priceMicros;
    private final String currency;
    private final long introPriceMicros;
    private final int introCycleCount;
    private final String billingPeriod;
    private final ProductDetails productDetails;
    private boolean selected;

    public BillingProduct(@NonNull String productId, String formattedPrice, long priceMicros, String currency,
                          long introPriceMicros, int introCycleCount, @Nullable String billingPeriod) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
        this.priceMicros = priceMicros;
        this.currency = currency;
        this.introPriceMicros = introPriceMicros;
        this.introCycleCount = introCycleCount;
        this.billingPeriod = billingPeriod;
        this.productDetails = new ProductDetails(productId);
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @NonNull
    public String getSku() {
        return productId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public long getPriceAmountMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCurrencyCode() {
        return currency;
    }

    public String getCurrencySymbol() {
        return currency;
    }

    public long getIntroPriceMicros() {
        return introPriceMicros;
    }

    public long getIntroductoryPriceMicros() {
        return introPriceMicros;
    }

    public long getIntroductoryPriceAmountMicros() {
        return introPriceMicros;
    }

    public int getIntroCycleCount() {
        return introCycleCount;
    }

    public int getIntroductoryPriceCycles() {
        return introCycleCount;
    }

    public String getPrice() {
        return formattedPrice;
    }

    public String getPriceText() {
        return formattedPrice;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    @Nullable
    public String getBillingPeriod() {
        return billingPeriod;
    }

    @NonNull
    public ProductDetails getProductDetails() {
        return productDetails;
    }
}
