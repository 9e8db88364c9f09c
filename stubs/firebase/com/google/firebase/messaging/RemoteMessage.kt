// Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging): the real push service can't be had here.
package com.google.firebase.messaging

/** A data message: its key/value payload. */
class RemoteMessage(val data: Map<String, String>)
