// Stand-in for Firebase Auth's email-link settings (com.google.firebase.auth): the real sign-in service can't be had here.
package com.google.firebase.auth

/** Settings of an email sign-in link. */
class ActionCodeSettings private constructor(
    val url: String,
    val handleCodeInApp: Boolean,
    val androidPackageName: String?,
) {
    class Builder internal constructor() {
        private var url = ""
        private var handleCodeInApp = false
        private var androidPackageName: String? = null

        fun setUrl(url: String): Builder = apply { this.url = url }
        fun setHandleCodeInApp(status: Boolean): Builder = apply { handleCodeInApp = status }
        /**
         * Ignores installIfNotAvailable and minimumVersion, which the real builder keeps.
         */
        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?): Builder =
            apply { androidPackageName = packageName }
        fun build(): ActionCodeSettings = ActionCodeSettings(url, handleCodeInApp, androidPackageName)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
