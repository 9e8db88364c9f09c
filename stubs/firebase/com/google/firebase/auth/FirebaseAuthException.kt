// Stand-in for Firebase Auth's error (com.google.firebase.auth): the real sign-in service can't be had here.
package com.google.firebase.auth

/** An auth failure with the Firebase error code (e.g. "ERROR_INVALID_EMAIL"). */
open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
