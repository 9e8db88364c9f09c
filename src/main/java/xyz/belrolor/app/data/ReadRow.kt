package xyz.belrolor.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlin.time.Clock

/** A read-history row: the slug and when it was read, defaulting to now. */
@Entity(tableName = "read_mark", indices = [Index(value = ["readAtEpoch"])])
data class ReadRow(@PrimaryKey val slug: String, val readAtEpoch: Long = Clock.System.now().toEpochMilliseconds())
