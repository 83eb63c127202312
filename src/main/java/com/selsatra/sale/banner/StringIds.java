/*
 * Groups three compile-time int constants for string IDs under one final class.
 */
package com.selsatra.sale.banner;

/**
 * String resource IDs.
 */
public final class StringIds {
    public static final int stringFooter = 2131886386;
    public static final int stringPrimary = 2131886921;
    public static final int stringSecondary = 2131887001;
}
