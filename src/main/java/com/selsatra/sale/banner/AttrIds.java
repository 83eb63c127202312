/*
 * Holds two compile-time int constants; attrStart is numerically below attrEnd.
 */
package com.selsatra.sale.banner;

/**
 * Attribute resource IDs.
 */
public final class AttrIds {
    public static final int attrStart = 2130771997;
    public static final int attrEnd = 2130772001;
}
