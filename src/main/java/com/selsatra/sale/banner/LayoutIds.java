/*
 * Holds four layout IDs; each banner binding's inflate passes its matching one to
 * LayoutInflater.inflate.
 */
package com.selsatra.sale.banner;

/**
 * Layout resource IDs.
 */
public final class LayoutIds {
    public static final int layoutConstraintBanner = 2131558498;
    public static final int layoutFrameBanner = 2131558539;
    public static final int layoutLinearBanner = 2131558540;
    public static final int layoutSwitcherBanner = 2131558541;
}
