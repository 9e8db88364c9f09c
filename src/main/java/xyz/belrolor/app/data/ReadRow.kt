package xyz.belrolor.app.data

import kotlin.time.Clock

/** A read-history row: the slug and when it was read, defaulting to now. */
data class ReadRow(val slug: String, val readAtEpoch: Long = Clock.System.now().toEpochMilliseconds())
