package com.welvaria.pushnotification

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Push set-up of the app: remembers the app's version code (messages name the minimum version
 * they are for) and keeps the topic subscriptions through Firebase Messaging.
 */
class PushNotificationManager private constructor() {
    companion object {
        private var appContext: Context? = null
        private var appVersionCode: Int = 0

        fun initialize(context: Context, versionCode: Int) {
            appContext = context.applicationContext
            appVersionCode = versionCode
        }

        fun getAppVersionCode(): Int = appVersionCode

        fun subscribeToTopic(topic: String) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
        }

        fun unsubscribeFromTopic(topic: String) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        }
    }
}
