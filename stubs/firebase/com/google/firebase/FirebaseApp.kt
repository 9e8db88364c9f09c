// Stand-in for Firebase (com.google.firebase): the real sign-in / messaging service can't be had here.
// Plain local class with only the members the app calls.
package com.google.firebase

import android.content.Context

/** Stand-in for the Firebase app handle: it only keeps the application context. */
class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile private var default: FirebaseApp? = null

        /**
         * Initialises and returns the default app; once per application (a new Application, as in
         * each Robolectric test, gets a new default app).
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            val app = context.applicationContext ?: context
            // Firebase returns null without its options resource; this stub always returns an app.
            default?.takeIf { it.applicationContext === app } ?: FirebaseApp(app).also { default = it }
        }

        /** The default app; throws like the real one when initializeApp was never called. */
        @JvmStatic
        fun getInstance(): FirebaseApp =
            default ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
    }
}
