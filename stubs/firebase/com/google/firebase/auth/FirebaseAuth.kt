// Stand-in for Firebase Auth (com.google.firebase.auth): the real sign-in service can't be had here.
// Sign-ins complete locally and yield a readable ID token "stub:<uid>:<email>", which the
// replacement API server (POST /v1/auth/firebase) turns into a session.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/** Stand-in for the auth entry point. */
class FirebaseAuth private constructor() {

    /** Google (or any OAuth provider) sign-in: always the fixed test user. */
    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> =
        Tasks.forResult(AuthResult(FirebaseUser(GOOGLE_TEST_UID, GOOGLE_TEST_EMAIL)))

    /** No mail is sent here; a badly formed address fails as the real service would. */
    fun sendSignInLinkToEmail(email: String, settings: ActionCodeSettings): Task<Void> =
        if (!email.isValidEmail()) Tasks.forException(invalidEmail())
        else Tasks.forResult(null)

    /** Completes an email-link sign-in for [email]. */
    fun signInWithEmailLink(email: String, link: String): Task<AuthResult> =
        if (!email.isValidEmail()) Tasks.forException(invalidEmail())
        else Tasks.forResult(AuthResult(FirebaseUser(emailUid(email), email.trim())))

    companion object {
        /** The fixed test user of the Google sign-in stand-in. */
        const val GOOGLE_TEST_UID = "u-google"
        const val GOOGLE_TEST_EMAIL = "reader@mail.example"

        private val instance = FirebaseAuth()

        // Needs no FirebaseApp, whereas Firebase's getInstance throws when the default app was
        // never initialised.
        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** A stable uid per email address (case-insensitive). */
        private fun emailUid(email: String): String =
            "email-" + UUID.nameUUIDFromBytes(email.trim().lowercase().toByteArray()).toString().replace("-", "")

        private fun String.isValidEmail(): Boolean = Regex("^[^@\\s:]+@[^@\\s:]+\\.[^@\\s:]+$").matches(trim())

        private fun invalidEmail() =
            FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
    }
}
