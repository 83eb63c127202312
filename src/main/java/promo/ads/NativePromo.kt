/*
 * Shows a cross-promotion native ad in a container, choosing at random among three layouts and
 * among the helper's products. show places the view in the container before binding a product.
 * destroy releases the lazily created promo object.
 */
package promo.ads

import android.content.Context
import android.view.ViewGroup
import kotlin.random.Random
import org.draranor.cross_promo.helpers.CrossPromoHelper
import org.draranor.cross_promo.helpers.CrossPromoType
import org.draranor.cross_promo.helpers.CrossPromoV1
import promo.ads.model.AdProduct

class NativePromo {

    @get:JvmName("promoLazy") private val promo by lazy { CrossPromoV1(CrossPromoType.CROSS_NATIVE_AD) }

    private fun getPromo(): CrossPromoV1 {
        return promo
    }

    private val layoutIds = listOf(
        R.layout.lay_qr_native_ad_3,
        R.layout.lay_photo_native_ad_7,
        R.layout.lay_pdf_native_ad_9
    )

    private fun pickLayoutId(): Int {
        // nextInt keeps the index in 0 to 2, so an index of 2 picks the third layout.
        val index = Random.nextInt(layoutIds.size)
        return layoutIds[index]
    }

    fun show(context: Context, container: ViewGroup) {

        val products = CrossPromoHelper.canShowAd(context)
        if (!products) return
        val promo = getPromo()

        // Pick a random layout dynamically each time show() is called
        val adView = promo.createAdView(context, pickLayoutId())
        // Existing children are removed so that only the newest ad view stays in the container.
        container.removeAllViews()
        container.addView(adView)

        val appContext = context.applicationContext

        promo.bindProduct(adView, this@NativePromo.loadProduct(appContext))
    }

    private fun loadProduct(context: Context): AdProduct {
        val products = CrossPromoHelper.getProducts(context)
        if (products.isEmpty()) {
            throw IllegalStateException("No products found in assets")
        }
        // Each call picks independently, so repeated calls can bind the same product.
        return products[Random.nextInt(products.size)]
    }

    fun destroy() {
        getPromo().destroy()
    }

}
