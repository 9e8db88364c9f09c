package xyz.belrolor.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlin.time.Clock

/**
 * A received push notification stored locally for the in-app inbox list.
 * Holds only metadata (slug/col/title/gate/coins), no body.
 */
@Entity(
  tableName = "push_inbox",
  indices = [Index(value = ["seen"]), Index(value = ["receivedAtEpoch"])],
)
data class InboxRow(
  @PrimaryKey val slug: String,
  val contentId: Long,
  val col: String,
  val title: String,
  val summary: String = "",
  val gate: String,
  val coins: String,
  val publishedAtEpoch: Long,
  /** Local receive time. Used to order/prune the inbox, independent of when the post was published. */
  val receivedAtEpoch: Long = Clock.System.now().toEpochMilliseconds(),
  val seen: Boolean = false,
)
