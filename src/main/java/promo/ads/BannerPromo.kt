/*
 * Shows a cross-promotion banner in a container view. show checks that an ad may be shown, builds
 * the view from a random layout, binds a random product and replaces the container's children with
 * it. destroy releases the lazily created promo object that show also uses.
 */
package promo.ads

import android.content.Context
import android.view.ViewGroup
import kotlin.random.Random
import org.draranor.cross_promo.helpers.CrossPromoHelper
import org.draranor.cross_promo.helpers.CrossPromoType
import org.draranor.cross_promo.helpers.CrossPromoV1
import promo.ads.model.AdProduct

class BannerPromo {

    @get:JvmName("promoLazy") private val promo by lazy { CrossPromoV1(CrossPromoType.CROSS_BANNER_AD) }

    private fun getPromo(): CrossPromoV1 {
        return promo
    }

    private val layoutIds = listOf(R.layout.lay_pre_master_native_small)

    private fun pickLayoutId(): Int {
        // With one layout in the list, the index is always 0.
        val index = Random.nextInt(layoutIds.size)
        return layoutIds[index]
    }

    fun show(context: Context, container: ViewGroup) {
        val products = CrossPromoHelper.canShowAd(context)
        if (!products) return

        val promo = getPromo()

        // Pick a random layout dynamically each time show() is called
        val adView = promo.createAdView(context, pickLayoutId())

        val appContext = context.applicationContext

        promo.bindProduct(adView, loadProduct(appContext))

        container.removeAllViews()
        container.addView(adView)
    }

    private fun loadProduct(context: Context): AdProduct {
        val products = CrossPromoHelper.getProducts(context)
        // An empty product list throws, and the exception propagates out of show.
        if (products.isEmpty()) {
            throw IllegalStateException("No products found in assets")
        }
        return products[Random.nextInt(products.size)]
    }

    fun destroy() {
        getPromo().destroy()
    }

}
