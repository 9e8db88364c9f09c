// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the real push service can't be had here.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

/** Stand-in for the FCM entry point: hands out a stable per-install token. */
class FirebaseMessaging private constructor(private val context: Context) {

    /** The FCM token: made once per install and kept in the app's private prefs. */
    val token: Task<String>
        get() = Tasks.forResult(synchronized(FirebaseMessaging::class.java) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The token is made locally and is already complete, whereas FCM's getToken fetches a
            // registration token from the service.
            prefs.getString(KEY_TOKEN, null) ?: ("fcm-stub-" + UUID.randomUUID().toString().replace("-", ""))
                .also { prefs.edit().putString(KEY_TOKEN, it).commit() }
        })

    companion object {
        private const val PREFS = "firebase_messaging_stub"
        private const val KEY_TOKEN = "fcm_token"

        /** Throws like the real one when FirebaseApp.initializeApp was never called. */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}
