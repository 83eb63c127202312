/*
 * Builds PushNotificationData from the same payload keys, read either from a Bundle or from a
 * Firebase RemoteMessage's data map. The two methods use the same key names and defaults, so a
 * change to one must be copied to the other. Content fields such as title, icons, package and deep
 * link stay null when missing. Channel id, name, description, priority and campaign fall back to
 * fixed defaults.
 */
package com.welvaria.pushnotification

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage

object PushPayloadParser {
    /**
     * Each value is read with getString, so a key holding a non-String value is treated as
     * missing.
     */
    fun parseBundle(remoteBundle: Bundle): PushNotificationData {
        return PushNotificationData(
            title = remoteBundle.getString("title"),
            shortDescription = remoteBundle.getString("short_desc"),
            longDescription = remoteBundle.getString("long_desc"),
            largeIconUrl = remoteBundle.getString("icon"),
            featuredImageUrl = remoteBundle.getString("feature"),
            packageName = remoteBundle.getString("package"),
            deepLinkUrl = remoteBundle.getString("deep_link_url"),
            minimumAppVersionCode = remoteBundle.getString("minimum_app_version_code"),
            channelId = remoteBundle.getString("channel_id") ?: "push_notification",
            channelName = remoteBundle.getString("channel_name") ?: "Push Notification",
            channelDescription = remoteBundle.getString("channel_description")
                ?: "Shows important notification from server.",
            channelImportance = remoteBundle.getString("priority") ?: "3",
            utmCampaign = remoteBundle.getString("campaign") ?: "push-notification",
        )
    }

    /**
     * The data map holds only string values, and a missing key gives null before any default
     * applies.
     */
    fun parseRemoteMessage(remoteMessage: RemoteMessage): PushNotificationData {
        val messageData = remoteMessage.data

        return PushNotificationData(
            title = messageData["title"],
            shortDescription = messageData["short_desc"],
            longDescription = messageData["long_desc"],
            largeIconUrl = messageData["icon"],
            featuredImageUrl = messageData["feature"],
            packageName = messageData["package"],
            deepLinkUrl = messageData["deep_link_url"],
            minimumAppVersionCode = messageData["minimum_app_version_code"],
            channelId = messageData["channel_id"] ?: "push_notification",
            channelName = messageData["channel_name"] ?: "Push Notification",
            channelDescription = messageData["channel_description"]
                ?: "Shows important notification from server.",
            channelImportance = messageData["priority"] ?: "3",
            utmCampaign = messageData["campaign"] ?: "push-notification"
        )
    }
}
