package com.selsatra.sale.banner

/**
 * Which banner layout a [BannerFragment] shows. Stored by ordinal in the fragment arguments.
 */
enum class BannerTemplate {
    TEMPLATE_1,
    TEMPLATE_2,
    TEMPLATE_3
}
