package com.welvaria.pushnotification

/**
 * One push message as read by PushPayloadParser: its content (all optional) and the channel,
 * priority and campaign it is shown with.
 */
data class PushNotificationData(
    val title: String?,
    val shortDescription: String?,
    val longDescription: String?,
    val largeIconUrl: String?,
    val featuredImageUrl: String?,
    val packageName: String?,
    val deepLinkUrl: String?,
    val minimumAppVersionCode: String?,
    val channelId: String,
    val channelName: String,
    val channelDescription: String,
    val channelImportance: String,
    val utmCampaign: String,
)
