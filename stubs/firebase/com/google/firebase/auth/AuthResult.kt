// Stand-in for Firebase Auth's sign-in result (com.google.firebase.auth): the real sign-in service can't be had here.
package com.google.firebase.auth

/** Result of a stand-in sign-in. */
class AuthResult(val user: FirebaseUser?)
