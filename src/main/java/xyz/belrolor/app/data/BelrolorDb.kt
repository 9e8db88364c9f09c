/*
 * Declares the Room database over four cached row tables; Room generates the implementation, and
 * each abstract method returns the DAO for one table.
 */
package xyz.belrolor.app.data

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Local read-through cache database.
 */
@Database(
    entities = [
        ContentCacheRow::class,
        ReadRow::class,
        InboxRow::class,
        BookmarkRow::class,
    ],
    version = 8,
    exportSchema = false,
)
/**
 * Any change to the four entities needs the version above raised, because Room checks the stored
 * schema against it when the database opens.
 */
abstract class BelrolorDb : RoomDatabase() {
    abstract fun contentDao(): ContentDao
    abstract fun readDao(): ReadDao
    abstract fun inboxDao(): InboxDao
    abstract fun bookmarkDao(): BookmarkDao

    companion object {
        const val DB_NAME = "belrolor-cache"
        const val KEEP = 500
        const val INBOX_KEEP = 300
        const val READ_KEEP = 1000
    }
}
