// Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging): the real push service can't be had here.
// A plain android.app.Service: a test calls onMessageReceived / onNewToken directly.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Never calls onMessageReceived itself, whereas FCM's service does so for each push.
 */
open class FirebaseMessagingService : Service() {
    /** A data message arrived. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** The FCM token changed. */
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
