/*
 * Turns a push's target into an Intent to fire. If a package is named, this is the app's launch
 * intent, or its store listing when the app is not installed. Otherwise it is a view intent for a
 * deep link URL. resolveLaunchIntent picks the case. buildStoreIntent builds the store page, also
 * used when resolving a named package throws.
 */
package com.welvaria.pushnotification

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object LaunchIntentHelper {
    private fun buildStoreIntent(packageManager: PackageManager, packageName: String, utmSource: String, utmCampaign: String): Intent {
        // With source "push" and campaign "promo", this gives
        // "referrer=utm_source%3Dpush%26utm_campaign%3Dpromo".
        val referrerParam = "referrer=" + Uri.encode("utm_source=$utmSource&utm_campaign=$utmCampaign")
        return try {
            // Without a store app to open it, the web store page is used instead.
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName&$referrerParam"))
                .also { if (it.resolveActivity(packageManager) == null) throw ActivityNotFoundException() }
        } catch (exception: ActivityNotFoundException) {
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName&$referrerParam")
            )
        }
    }

    fun resolveLaunchIntent(
        packageManager: PackageManager,
        referrer: String,
        campaign: String,
        packageName: String?,
        deepLinkUrl: String?
    ): Intent? {
        return try {
            when {
                // A package name wins over a deep link, so when both are set the link is ignored.
                // A null launch intent means the app is not installed. The referrer argument
                // becomes utm_source in the store URL.
                packageName != null -> packageManager.getLaunchIntentForPackage(packageName)
                    ?: buildStoreIntent(packageManager, packageName, referrer, campaign)

                // The URL is parsed as given, and no check is made that any activity can handle
                // it.
                deepLinkUrl != null -> Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl))
                else -> null
            }
        } catch (exception: Exception) {
            // After any exception, a named package still gets a store intent, while a
            // deep-link-only push gets null.
            packageName?.let { buildStoreIntent(packageManager, it, referrer, campaign) }
        }
    }
}
