/*
 * Computes whole percent off: a discounted 75 against an original 100 gives 100 - 75 = 25.
 */
package com.selsatra.sale.banner

internal fun percentOff(discounted: Float, original: Float): Int {
    return 100 - ((discounted / original) * 100).toInt()
}
