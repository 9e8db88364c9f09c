// Stand-in for Firebase Auth's token result (com.google.firebase.auth): the real sign-in service can't be had here.
package com.google.firebase.auth

/** Holds the ID token. */
class GetTokenResult(val token: String?)
