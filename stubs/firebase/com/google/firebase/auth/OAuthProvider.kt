// Stand-in for Firebase Auth's OAuth provider (com.google.firebase.auth): the real sign-in service can't be had here.
package com.google.firebase.auth

/** Names the provider to sign in with (e.g. "google.com"). */
class OAuthProvider private constructor(val providerId: String) {
    class Builder internal constructor(private val providerId: String) {
        fun build(): OAuthProvider = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String): Builder = Builder(providerId)
    }
}
