/*
 * Starts the interstitial ad activity for a result, returning true only for an AppCompatActivity
 * when the helper allows an ad.
 */
package promo.ads

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import org.draranor.cross_promo.activity.InterstitialAdActivity
import org.draranor.cross_promo.helpers.CrossPromoHelper

class InterstitialPromo {

    fun showInterstitial(activity: Activity): Boolean {
        if (activity !is AppCompatActivity)
            return false

        val products = CrossPromoHelper.canShowAd(activity)

        if (!products) return false

        val intent = Intent(activity, InterstitialAdActivity::class.java)
        activity.startActivityForResult(intent, 911)
        return true
    }
}
