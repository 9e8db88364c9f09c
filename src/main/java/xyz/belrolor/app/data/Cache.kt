package xyz.belrolor.app.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Explicit, non-destructive Room migrations.
 *
 * MIGRATION_1_2: add the `push_inbox` table (with its indices) and the `contentVersion` column on
 * `content_cache`, without touching the existing `content_cache` rows.
 */
val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Room validates the schema after migrate() and fails on any mismatch. The columns, types
        // and nullability here must therefore match the entity exactly.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS push_inbox (
                slug TEXT NOT NULL PRIMARY KEY,
                contentId INTEGER NOT NULL,
                col TEXT NOT NULL,
                title TEXT NOT NULL,
                gate TEXT NOT NULL,
                coins TEXT NOT NULL,
                publishedAtEpoch INTEGER NOT NULL,
                receivedAtEpoch INTEGER NOT NULL,
                seen INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // The index names follow Room's index_<table>_<column> pattern, so the validated schema
        // lines up with the declared indices.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_push_inbox_seen ON push_inbox(seen)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_push_inbox_receivedAtEpoch ON push_inbox(receivedAtEpoch)")
        // Existing rows get contentVersion = 1.
        db.execSQL("ALTER TABLE content_cache ADD COLUMN contentVersion INTEGER NOT NULL DEFAULT 1")
    }
}

/**
 * MIGRATION_2_3: add the `bookmark` table and the local read-state `read_mark` table WITHOUT touching
 * the existing `content_cache` / `push_inbox` rows.
 */
val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS bookmark (
                slug TEXT NOT NULL PRIMARY KEY,
                contentId INTEGER NOT NULL,
                col TEXT NOT NULL,
                eventType TEXT NOT NULL,
                title TEXT NOT NULL,
                summary TEXT NOT NULL,
                coins TEXT NOT NULL,
                gate TEXT NOT NULL,
                sourceName TEXT NOT NULL,
                sourceUrl TEXT NOT NULL,
                publishedAt TEXT NOT NULL,
                publishedAtEpoch INTEGER NOT NULL,
                savedAtEpoch INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS index_bookmark_savedAtEpoch ON bookmark(savedAtEpoch)")
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS read_mark (
                slug TEXT NOT NULL PRIMARY KEY,
                readAtEpoch INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS index_read_mark_readAtEpoch ON read_mark(readAtEpoch)")
    }
}

/**
 * MIGRATION_3_4: add `coverUrl` to the `content_cache` + `bookmark` rows. Non-destructive: rows written
 * before this step land with coverUrl = ''.
 */
val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite rejects ADD COLUMN ... NOT NULL without a non-null default. The '' default is
        // what lets populated tables take the new column.
        db.execSQL("ALTER TABLE content_cache ADD COLUMN coverUrl TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE bookmark ADD COLUMN coverUrl TEXT NOT NULL DEFAULT ''")
    }
}

/**
 * MIGRATION_4_5: add `tags` to the `content_cache` rows, stored as a comma-separated sibling of `coins`
 * (the same `encodeTokens` form). Existing rows get `tags = ''`.
 */
val MIGRATION_4_5: Migration = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE content_cache ADD COLUMN tags TEXT NOT NULL DEFAULT ''")
    }
}

/**
 * MIGRATION_5_6: add `summary` to the `push_inbox` rows and backfill it from `content_cache` by joining
 * on `slug`; rows with no cache match keep `''`. Non-destructive.
 */
val MIGRATION_5_6: Migration = object : Migration(5, 6) {
    // Without the WHERE EXISTS guard, the scalar subquery yields NULL for inbox rows with no
    // cached slug. Writing NULL into the NOT NULL summary column would abort the migration, so
    // unmatched rows are left out and keep ''.
    override fun migrate(db: SupportSQLiteDatabase) {
        // The '' default satisfies ADD COLUMN's non-null-needs-default constraint on populated rows.
        db.execSQL("ALTER TABLE push_inbox ADD COLUMN summary TEXT NOT NULL DEFAULT ''")
        // Best-effort backfill from content_cache: copy slug's cached summary into existing Inbox rows.
        db.execSQL(
            """
            UPDATE push_inbox SET summary =
                (SELECT c.summary FROM content_cache c WHERE c.slug = push_inbox.slug)
            WHERE EXISTS (SELECT 1 FROM content_cache c WHERE c.slug = push_inbox.slug)
            """.trimIndent(),
        )
    }
}

/**
 * MIGRATION_6_7: add `imageUrl` to the `content_cache` + `bookmark` rows. Mirrors [MIGRATION_3_4]:
 * additive, non-destructive — pre-existing rows land with `imageUrl = ''`.
 */
val MIGRATION_6_7: Migration = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The same NOT NULL plus DEFAULT rule as MIGRATION_3_4 applies to both tables.
        db.execSQL("ALTER TABLE content_cache ADD COLUMN imageUrl TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE bookmark ADD COLUMN imageUrl TEXT NOT NULL DEFAULT ''")
    }
}

/**
 * MIGRATION_7_8: add `lang` to `content_cache` so each synced item carries its locale. Additive +
 * non-destructive: existing rows get `lang = ''`.
 */
val MIGRATION_7_8: Migration = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE content_cache ADD COLUMN lang TEXT NOT NULL DEFAULT ''")
    }
}

/**
 * Pure prune selection (no DAO involved). Given the CACHED rows, the synced cols, and the keep count,
 * return the slugs that fall outside the [keep] newest rows by publishedAt.
 *
 * [cols] is the comma-separated col list. When it decodes to at least one token, only rows whose col is
 * in it are eligible for eviction; when it is empty, every row is eligible.
 */
fun pruneVictims(rows: List<ContentCacheRow>, cols: String, keep: Int): List<String> {
    // An empty cols string makes every cached row eligible. Otherwise only rows whose col is in
    // the list can be evicted, and rows from other cols are always kept.
    val syncedCols = decodeTokens(cols)
    // The newest keep candidates survive and the rest are returned as victims. For example, with 5
    // candidates and keep = 2, the 3 oldest slugs come back. A negative keep is treated as 0, so
    // every candidate is returned. Rows whose publishedAt failed to parse carry epoch 0, so they
    // sort last and are evicted first. Because the sort is stable, rows with equal epochs keep
    // their input order.
    val candidates = if (syncedCols.isEmpty()) rows else rows.filter { it.col in syncedCols }
    return candidates
        .sortedByDescending { it.publishedAtEpoch }
        .drop(keep.coerceAtLeast(0))
        .map { it.slug }
}

/**
 * Only the display fields are mapped. The lang, detailJson and publishedAtEpoch columns are not
 * carried into the ContentItem.
 */
fun ContentCacheRow.toItem(): ContentItem = ContentItem(
    id = contentId,
    slug = slug,
    col = col,
    eventType = eventType,
    title = title,
    summary = summary,
    coins = decodeTokens(coins),
    tags = decodeTokens(tags),
    gate = gate,
    contentVersion = contentVersion,
    sourceName = sourceName,
    sourceUrl = sourceUrl,
    coverUrl = coverUrl,
    imageUrl = imageUrl,
    publishedAt = publishedAt,
)

// `lang` is stored for the locale-aware read path; `detailJson` is optional and null by default.
internal fun ContentItem.toCacheRow(detailJson: String? = null, lang: String = ""): ContentCacheRow = ContentCacheRow(
    slug = slug,
    contentId = id,
    col = col,
    eventType = eventType,
    title = title,
    summary = summary,
    coins = encodeTokens(coins),
    tags = encodeTokens(tags),
    gate = gate,
    sourceName = sourceName,
    sourceUrl = sourceUrl,
    coverUrl = coverUrl,
    imageUrl = imageUrl,
    publishedAt = publishedAt,
    publishedAtEpoch = parseEpoch(publishedAt),
    contentVersion = contentVersion,
    lang = lang,
    detailJson = detailJson,
)

/** ISO-8601 instant → epoch millis; 0 when it cannot be parsed. */
internal fun parseEpoch(iso: String): Long =
    runCatching { Instant.parse(iso).toEpochMilliseconds() }.getOrDefault(0L)

/** Stored bookmark row → ContentItem, via a [BookmarkSnapshot]. */
internal fun BookmarkRow.toItem(): ContentItem = bookmarkItemOf(
    BookmarkSnapshot(
        slug,
        contentId,
        col,
        eventType,
        title,
        summary,
        coins,
        gate,
        sourceName,
        sourceUrl,
        coverUrl,
        imageUrl,
        publishedAt,
        savedAtEpoch,
    ),
)

/**
 * The coins and tags fields are passed through as they are, with no token decoding step as in the
 * cached-row mapping.
 */
internal fun ContentDetail.toItem(): ContentItem = ContentItem(
    id = id,
    slug = slug,
    col = col,
    eventType = eventType,
    title = title,
    summary = summary,
    coins = coins,
    tags = tags,
    gate = gate,
    contentVersion = contentVersion,
    sourceName = sourceName,
    sourceUrl = sourceUrl,
    coverUrl = coverUrl,
    imageUrl = imageUrl,
    publishedAt = publishedAt,
)

/** Save snapshot from the card seed (offline Saved-access). */
internal fun ContentItem.toBookmarkRow(
    savedAtEpoch: Long = Clock.System.now().toEpochMilliseconds(),
): BookmarkRow = BookmarkRow(
    slug = slug,
    contentId = id,
    col = col,
    eventType = eventType,
    title = title,
    summary = summary,
    coins = coins.joinToString(","),
    gate = gate,
    sourceName = sourceName,
    sourceUrl = sourceUrl,
    coverUrl = coverUrl,
    imageUrl = imageUrl,
    publishedAt = publishedAt,
    publishedAtEpoch = parseEpoch(publishedAt),
    savedAtEpoch = savedAtEpoch,
)
