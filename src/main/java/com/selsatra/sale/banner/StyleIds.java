/*
 * Groups two compile-time int constants for style IDs, body and title.
 */
package com.selsatra.sale.banner;

/**
 * Style resource IDs.
 */
public final class StyleIds {
    public static final int styleBody = 2131952764;
    public static final int styleTitle = 2131952765;
}
