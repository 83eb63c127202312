/*
 * Receives banner events: a selection with its template, a display, a dismissal and progress
 * updates.
 */
package com.selsatra.sale.banner

interface BannerCallback {
    fun onBannerSelected(action: BannerTemplate, data: BannerPayload)
    fun onBannerShown(payload: BannerPayload)
    fun onBannerDismissed(payload: BannerPayload)
    fun onBannerProgress(payload: BannerPayload, progress: Int)
}
