/*
 * Keeps the app's preferences, notification settings, search history, screen filters and login
 * session in one preferences DataStore. Each setting is read through a Flow over the store's data
 * stream and written by a suspend setter that calls edit, which applies its changes as one update.
 * The key fields are shared by both sides. Most flows are separate flow types given the raw data
 * stream and this store, so they can reach the internal keys. Grouped writes, such as quiet hours
 * or the session, go into a single edit so they land together.
 */
package xyz.belrolor.app.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.theme.FontSizeOption

/** The one preferences DataStore of the app. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** Persists user preferences and the login session in DataStore. */
class SettingsStore(private val context: Context) {

  // These names are what is persisted on disk, so renaming one leaves earlier stored values unread
  // under the old name. The keys are internal so the flow types built below can look them up
  // through the store they receive.
  internal val keyTheme = stringPreferencesKey("theme_mode")
  internal val keyFont = stringPreferencesKey("font_size")
  internal val keyLang = stringPreferencesKey("app_lang")
  internal val keyHaptics = booleanPreferencesKey("haptics_on")
  internal val keySkipUpdate = intPreferencesKey("skip_update_code")
  internal val keyDeregistered = booleanPreferencesKey("push_deregistered")
  internal val keyQuietEnabled = booleanPreferencesKey("quiet_enabled")
  internal val keyQuietStart = intPreferencesKey("quiet_start")
  internal val keyQuietEnd = intPreferencesKey("quiet_end")
  internal val keySilentNotify = booleanPreferencesKey("silent_notify")
  internal val keyNotifAsked = booleanPreferencesKey("notif_asked")
  internal val keySearchHistory = stringPreferencesKey("search_history")
  internal val keySessionToken = stringPreferencesKey("session_token")
  internal val keySessionUid = stringPreferencesKey("session_uid")
  internal val keySessionEmail = stringPreferencesKey("session_email")
  internal val keySessionDisplayName = stringPreferencesKey("session_display_name")
  internal val keySessionExpiresAt = stringPreferencesKey("session_expires_at")
  // Private, because only the flows mapped inline in this class read them.
  private val keyFocusCoin = stringPreferencesKey("focus_coin")
  private val keyFocusType = stringPreferencesKey("focus_type")
  private val keyPinnedCoins = stringPreferencesKey("pinned_coins")

  // Each of these flows wraps the same data stream and is handed this store, which gives it access
  // to the internal keys above.
  val themeMode: Flow<ThemeMode> = ThemeModeFlow(context.dataStore.data, this)
  val fontSize: Flow<FontSizeOption> = FontSizeFlow(context.dataStore.data, this)
  val lang: Flow<AppLang> = LangFlow(context.dataStore.data, this)
  val haptics: Flow<Boolean> = HapticsFlow(context.dataStore.data, this)
  val ignoredUpdate: Flow<Int> = SkipUpdateFlow(context.dataStore.data, this)
  val pushDeregistered: Flow<Boolean> =
    DeregisteredFlow(context.dataStore.data, this)
  val quietHours: Flow<QuietHours> = QuietHoursFlow(context.dataStore.data, this)
  val silentNotify: Flow<Boolean> =
    SilentNotifyFlow(context.dataStore.data, this)
  val notifAsked: Flow<Boolean> =
    NotifAskedFlow(context.dataStore.data, this)
  val sessionToken: Flow<String> = SessionTokenFlow(context.dataStore.data, this)
  val sessionInfo: Flow<SessionInfo> = SessionInfoFlow(context.dataStore.data, this)
  val searchHistory: Flow<List<String>> = SearchHistoryFlow(context.dataStore.data, this)
  /** Focus filters of FilterScreen; "" = no filter. */
  val focusCoin: Flow<String> = context.dataStore.data.map { it[keyFocusCoin].orEmpty() }
  val focusType: Flow<String> = context.dataStore.data.map { it[keyFocusType].orEmpty() }
  /** Coins picked in ChannelManager, in tap order; empty = the server's default list. */
  val pinnedCoins: Flow<List<String>> = context.dataStore.data.map {
    // The list is stored as one comma-joined string. A missing key gives an empty list. Empty
    // pieces are dropped, so "btc,,eth" reads back as [btc, eth] and a stored "" reads as an empty
    // list.
    it[keyPinnedCoins]?.split(",")?.filter { c -> c.isNotEmpty() }.orEmpty()
  }

  suspend fun setThemeMode(mode: ThemeMode) {
    // Stored by enum name, so renaming a constant leaves older stored values for ThemeModeCollector
    // to handle.
    context.dataStore.edit { it[keyTheme] = mode.name }
  }

  suspend fun setFontSize(option: FontSizeOption) {
    context.dataStore.edit { it[keyFont] = option.name }
  }

  suspend fun setLang(lang: AppLang) {
    context.dataStore.edit { it[keyLang] = lang.code }
  }

  suspend fun setHaptics(on: Boolean) {
    context.dataStore.edit { it[keyHaptics] = on }
  }

  suspend fun setIgnoredUpdate(code: Int) {
    context.dataStore.edit { it[keySkipUpdate] = code }
  }

  suspend fun setPushDeregistered(on: Boolean) {
    context.dataStore.edit { it[keyDeregistered] = on }
  }

  suspend fun setQuietHours(q: QuietHours) {
    context.dataStore.edit {
      it[keyQuietEnabled] = q.enabled
      // Both minutes go through clampMinute before they are stored. All three values are written
      // in the same edit, so a reader never sees the new enabled flag paired with the old window.
      it[keyQuietStart] = clampMinute(q.startMin)
      it[keyQuietEnd] = clampMinute(q.endMin)
    }
  }

  suspend fun setSilentNotify(on: Boolean) {
    context.dataStore.edit { it[keySilentNotify] = on }
  }

  suspend fun setFocusCoin(coin: String) {
    context.dataStore.edit { it[keyFocusCoin] = coin }
  }

  suspend fun setFocusType(type: String) {
    context.dataStore.edit { it[keyFocusType] = type }
  }

  suspend fun setPinnedCoins(coins: List<String>) {
    // An empty list is joined to "", and the filter in pinnedCoins turns that back into an empty
    // list, which means the server's default list.
    context.dataStore.edit { it[keyPinnedCoins] = coins.joinToString(",") }
  }

  // Takes the current first value of each of the three flows, one after another, and bundles them
  // for push handling.
  suspend fun pushPrefs(): PushPrefs =
    PushPrefs(quietHours.first(), silentNotify.first(), pushDeregistered.first())

  // Only ever sets the flag to true; nothing in this class sets it back to false.
  suspend fun setNotifAsked() {
    context.dataStore.edit { it[keyNotifAsked] = true }
  }

  // All five session fields are written in one edit, so sessionToken and sessionInfo readers never
  // see one login's token paired with another login's details.
  suspend fun setSession(token: String, uid: String, email: String, displayName: String, expiresAt: String) {
    context.dataStore.edit {
      it[keySessionToken] = token
      it[keySessionUid] = uid
      it[keySessionEmail] = email
      it[keySessionDisplayName] = displayName
      it[keySessionExpiresAt] = expiresAt
    }
  }

  // Removes all five keys in one edit. The session flows then read the keys as absent.
  suspend fun clearSession() {
    context.dataStore.edit {
      it.remove(keySessionToken)
      it.remove(keySessionUid)
      it.remove(keySessionEmail)
      it.remove(keySessionDisplayName)
      it.remove(keySessionExpiresAt)
    }
  }

  suspend fun recordSearch(term: String) {
    context.dataStore.edit {
      // Reading and writing inside one edit keeps concurrent searches from dropping each other's
      // entries; MAX_SEARCH_HISTORY is the cap passed to nextHistory.
      val history = nextHistory(decodeHistory(it[keySearchHistory]), term, MAX_SEARCH_HISTORY)
      it[keySearchHistory] = encodeHistory(history)
    }
  }

  // Removes the whole stored history; the next recordSearch starts again from decodeHistory of a
  // missing value.
  suspend fun clearSearchHistory() {
    context.dataStore.edit { it.remove(keySearchHistory) }
  }

  data class SessionInfo(
    val token: String,
    val uid: String,
    val email: String,
    val displayName: String,
    val expiresAt: String,
  ) {
    /**
     * Login state depends only on a non-empty token; expiresAt is carried along but not checked
     * here.
     */
    val isLoggedIn: Boolean get() = token.isNotEmpty()
  }
}
