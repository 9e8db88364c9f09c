// Stand-in for Firebase Auth's user (com.google.firebase.auth): the real sign-in service can't be had here.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A signed-in user of the stand-in. */
class FirebaseUser(val uid: String, val email: String) {
    /** The ID token is the readable string "stub:<uid>:<email>". */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult("stub:$uid:$email"))
}
