/*
 * Maps each settings row or action to the Material filled icon drawn beside it, so a screen can
 * choose an icon by enum name rather than by referring to an icon vector. Each constant stores its
 * ImageVector in `glyph`, which is the only data an entry carries. Most names match the areas
 * named in the settings copy (Push, Data, Offline, ClearCache, Terms, and so on). A row's label
 * and its icon are linked only by this naming, not by any shared type.
 */
package xyz.belrolor.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhonelinkSetup
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Support
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The order of the declarations sets `ordinal` and the order of `entries` and `values()`, so
 * adding or moving a constant changes those values for every constant after it.
 */
enum class SettingsIcon(val glyph: ImageVector) {
    /**
     * Push uses the outlined envelope, while Mail further down uses the @ glyph, which keeps the
     * two rows visually distinct.
     */
    Push(Icons.Filled.MailOutline),
    Bookmark(Icons.Filled.Bookmark),
    Reading(Icons.Filled.BarChart),
    ApplyColumn(Icons.Filled.EditNote),
    Preferences(Icons.Filled.Tune),
    Data(Icons.Filled.Storage),
    Help(Icons.Filled.Support),
    About(Icons.Filled.Info),
    Update(Icons.Filled.SystemUpdate),
    Account(Icons.Filled.Person),
    Logout(Icons.Filled.Logout),
    Quiet(Icons.Filled.Nightlight),
    Time(Icons.Filled.Schedule),
    Vibrate(Icons.Filled.Vibration),
    Device(Icons.Filled.PhonelinkSetup),
    Offline(Icons.Filled.Article),
    Inbox(Icons.Filled.Inbox),
    MarkRead(Icons.Filled.DoneAll),
    ClearCache(Icons.Filled.DeleteSweep),
    Mail(Icons.Filled.AlternateEmail),
    Terms(Icons.Filled.Description),
    Privacy(Icons.Filled.Policy),
    Feedback(Icons.Filled.Feedback),
    ShareApp(Icons.Filled.Share),
    Website(Icons.Filled.Language),
    NewsSite(Icons.Filled.MenuBook)
}
