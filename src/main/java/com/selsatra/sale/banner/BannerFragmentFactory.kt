/*
 * Builds banner fragments whose arguments carry the serialized payload and the template's ordinal.
 */
package com.selsatra.sale.banner

import android.os.Bundle

internal object BannerFragmentFactory {
    fun newInstance(payload: BannerPayload, templateType: BannerTemplate): BannerFragment {
        val bundle = Bundle().apply {
            putSerializable("key.payload", payload)
            // Stores only the ordinal, so reordering the enum constants changes what saved
            // arguments mean.
            putInt("key.temp.type", templateType.ordinal)
        }
        return BannerFragment().apply {
            arguments = bundle
        }
    }
}
