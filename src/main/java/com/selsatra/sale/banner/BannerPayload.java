package com.selsatra.sale.banner;

import androidx.annotation.NonNull;

import com.draranor.billing.model.ProductDetails;

import java.io.Serializable;

/**
 * One sale offer: the product on sale, its title, the regular and the sale price (whole units),
 * the currency code and the minutes the offer still runs. Passed to the banner and the dialog
 * through fragment arguments, so it is Serializable; the store's product details are not and stay
 * with this instance only.
 */
public class BannerPayload implements Serializable {

    private final String productId;
    private final String title;
    private final float originalPrice;
    private final float salePrice;
    private final String currencyCode;
    private final long remainingMinutes;
    private final String billingPeriod;
    private final transient ProductDetails productDetails;

    public BannerPayload(String productId, String title, float originalPrice, float salePrice,
                         String currencyCode, long remainingMinutes, ProductDetails productDetails) {
        this.productId = productId;
        this.title = title;
        this.originalPrice = originalPrice;
        this.salePrice = salePrice;
        this.currencyCode = currencyCode;
        this.remainingMinutes = remainingMinutes;
        this.billingPeriod = null;
        this.productDetails = productDetails;
    }

    public BannerPayload(String productId, String title, float originalPrice, float salePrice,
                         String currencyCode, long remainingMinutes, String billingPeriod) {
        this.productId = productId;
        this.title = title;
        this.originalPrice = originalPrice;
        this.salePrice = salePrice;
        this.currencyCode = currencyCode;
        this.remainingMinutes = remainingMinutes;
        this.billingPeriod = billingPeriod;
        this.productDetails = null;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public float getOriginalPrice() {
        return originalPrice;
    }

    public float getSalePrice() {
        return salePrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getRemainingMinutes() {
        return remainingMinutes;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }

    /**
     * Null for a payload built with a billing period, or one restored from saved arguments.
     */
    public ProductDetails getProductDetails() {
        return productDetails;
    }

    @NonNull
    @Override
    public String toString() {
        return "BannerPayload{productId=" + productId + ", title=" + title
                + ", originalPrice=" + originalPrice + ", salePrice=" + salePrice
                + ", currencyCode=" + currencyCode + ", remainingMinutes=" + remainingMinutes
                + ", billingPeriod=" + billingPeriod + "}";
    }
}
