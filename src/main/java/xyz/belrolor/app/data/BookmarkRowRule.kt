package xyz.belrolor.app.data

import kotlinx.serialization.builtins.ListSerializer

/** A ContentDetail flattened to the bookmark shape (pure, stamped by caller). */
fun bookmarkSnapshotOf(detail: ContentDetail, savedAtEpoch: Long): BookmarkSnapshot =
    BookmarkSnapshot(
        slug = detail.slug,
        contentId = detail.id,
        col = detail.col,
        eventType = detail.eventType,
        title = detail.title,
        summary = detail.summary,
        coins = detail.coins.joinToString(","),
        gate = detail.gate,
        sourceName = detail.sourceName,
        sourceUrl = detail.sourceUrl,
        coverUrl = detail.coverUrl,
        imageUrl = detail.imageUrl,
        publishedAt = detail.publishedAt,
        savedAtEpoch = savedAtEpoch,
    )

/** The comma-joined coins string back to its list (blanks dropped). */
fun bookmarkCoinsOf(coins: String): List<String> {
    // Example: " btc, ,eth" gives [btc, eth], and "" gives an empty list. A coin name that itself
    // contains a comma comes back split.
    return coins.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}

/** A bookmark back as a renderable ContentItem. */
fun bookmarkItemOf(snapshot: BookmarkSnapshot): ContentItem {
    return ContentItem(
        id = snapshot.contentId,
        slug = snapshot.slug,
        col = snapshot.col,
        eventType = snapshot.eventType,
        title = snapshot.title,
        summary = snapshot.summary,
        coins = bookmarkCoinsOf(snapshot.coins),
        gate = snapshot.gate,
        sourceName = snapshot.sourceName,
        sourceUrl = snapshot.sourceUrl,
        coverUrl = snapshot.coverUrl,
        imageUrl = snapshot.imageUrl,
        publishedAt = snapshot.publishedAt,
    )
}

/** The shelf order: newest saved first (pure). */
fun bookmarkOrderedBySavedAt(rows: List<BookmarkSnapshot>): List<BookmarkSnapshot> {
    // The sort is stable, so rows with equal save times keep their input order.
    return rows.sortedByDescending { it.savedAtEpoch }
}

/** Toggle membership in a list (pure). */
fun bookmarkToggled(rows: List<BookmarkSnapshot>, snapshot: BookmarkSnapshot): List<BookmarkSnapshot> {
    val saved = rows.any { it.slug == snapshot.slug }
    // Removal drops every row with this slug, duplicates included. A new snapshot is appended at
    // the end, and shelf order comes only from bookmarkOrderedBySavedAt.
    return if (saved) rows.filter { it.slug != snapshot.slug } else rows + snapshot
}

/** Wire encoding for the shelf (pure). */
fun bookmarkRowsEncode(rows: List<BookmarkSnapshot>): String {
    return belrolorJson.encodeToString(
        ListSerializer(BookmarkSnapshot.serializer()),
        rows,
    )
}

/** Decode the shelf; an unreadable payload is an empty list (pure). */
fun bookmarkRowsDecode(text: String): List<BookmarkSnapshot> {
    // Blank text, malformed JSON and a schema mismatch all give an empty list rather than an
    // error.
    return runCatching {
        belrolorJson.decodeFromString(
            ListSerializer(BookmarkSnapshot.serializer()),
            text,
        )
    }.getOrDefault(emptyList())
}

/** Wire encoding for the reading history (pure). */
fun readMarksEncode(marks: List<ReadMarkSnapshot>): String {
    return belrolorJson.encodeToString(ListSerializer(ReadMarkSnapshot.serializer()), marks)
}

/** Decode the history; an unreadable payload is an empty list (pure). */
fun readMarksDecode(text: String): List<ReadMarkSnapshot> {
    return runCatching {
        belrolorJson.decodeFromString(ListSerializer(ReadMarkSnapshot.serializer()), text)
    }.getOrDefault(emptyList())
}

/** A ContentDetail flattened to a reading-history mark, stamped by the caller. */
fun readMarkOf(detail: ContentDetail, atEpoch: Long): ReadMarkSnapshot {
    return ReadMarkSnapshot(
        slug = detail.slug,
        readAtEpoch = atEpoch,
        title = detail.title,
        tags = detail.tags.joinToString(","),
    )
}

/** A bare slug as a reading mark (pure). */
fun readMarkOf(slug: String, atEpoch: Long): ReadMarkSnapshot {
    return ReadMarkSnapshot(slug = slug, readAtEpoch = atEpoch)
}

/** Mark a read: upsert by slug, newest first, capped (pure). */
fun readMarksMarked(
    marks: List<ReadMarkSnapshot>,
    mark: ReadMarkSnapshot,
    keep: Int,
): List<ReadMarkSnapshot> {
    // Any older mark for the same slug is dropped first, so a re-read moves the slug to the top
    // instead of duplicating it. take keeps the newest keep marks, gives an empty list for zero,
    // and throws for a negative value.
    return (marks.filter { it.slug != mark.slug } + mark)
        .sortedByDescending { it.readAtEpoch }
        .take(keep)
}
