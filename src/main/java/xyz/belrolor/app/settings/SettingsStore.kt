package xyz.belrolor.app.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.theme.FontSizeOption

/** Persists user preferences and the login session in DataStore. */
class SettingsStore(private val context: Context) {

  private val keyTheme = stringPreferencesKey("theme_mode")
  private val keyFont = stringPreferencesKey("font_size")
  private val keyLang = stringPreferencesKey("app_lang")
  private val keyHaptics = booleanPreferencesKey("haptics_on")
  private val keySkipUpdate = intPreferencesKey("skip_update_code")
  private val keyDeregistered = booleanPreferencesKey("push_deregistered")
  private val keyQuietEnabled = booleanPreferencesKey("quiet_enabled")
  private val keyQuietStart = intPreferencesKey("quiet_start")
  private val keyQuietEnd = intPreferencesKey("quiet_end")
  private val keySilentNotify = booleanPreferencesKey("silent_notify")
  private val keyNotifAsked = booleanPreferencesKey("notif_asked")
  private val keySearchHistory = stringPreferencesKey("search_history")
  private val keySessionToken = stringPreferencesKey("session_token")
  private val keySessionUid = stringPreferencesKey("session_uid")
  private val keySessionEmail = stringPreferencesKey("session_email")
  private val keySessionDisplayName = stringPreferencesKey("session_display_name")
  private val keySessionExpiresAt = stringPreferencesKey("session_expires_at")

  val themeMode: Flow<ThemeMode> = context.dataStore.data.map {
    ThemeMode.fromPersisted(it[keyTheme])
  }
  val fontSize: Flow<FontSizeOption> = context.dataStore.data.map {
    FontSizeOption.fromPersisted(it[keyFont])
  }
  val lang: Flow<AppLang> = context.dataStore.data.map { AppLang.fromCode(it[keyLang]) }
  /**
   * Haptics default to on when never set, unlike the other switches.
   */
  val haptics: Flow<Boolean> = context.dataStore.data.map { it[keyHaptics] ?: true }
  val ignoredUpdate: Flow<Int> = context.dataStore.data.map { it[keySkipUpdate] ?: 0 }
  val pushDeregistered: Flow<Boolean> =
    context.dataStore.data.map { it[keyDeregistered] ?: false }
  val quietHours: Flow<QuietHours> = context.dataStore.data.map {
    // Start and end are minutes of the day, so the defaults put start at 23:00 (1380 = 23 × 60)
    // and end at 07:00 (420 = 7 × 60).
    QuietHours(it[keyQuietEnabled] ?: false, it[keyQuietStart] ?: 1380, it[keyQuietEnd] ?: 420)
  }
  val silentNotify: Flow<Boolean> =
    context.dataStore.data.map { it[keySilentNotify] ?: false }
  val notifAsked: Flow<Boolean> =
    context.dataStore.data.map { it[keyNotifAsked] ?: false }
  val sessionToken: Flow<String?> = context.dataStore.data.map { it[keySessionToken] }
  val sessionInfo: Flow<SessionInfo?> = context.dataStore.data.map {
    // Only a missing token makes this null; missing uid, email, name or expiry read as empty
    // strings.
    it[keySessionToken]?.let { token ->
      SessionInfo(
        token = token,
        uid = it[keySessionUid].orEmpty(),
        email = it[keySessionEmail].orEmpty(),
        displayName = it[keySessionDisplayName].orEmpty(),
        expiresAt = it[keySessionExpiresAt].orEmpty(),
      )
    }
  }
  val searchHistory: Flow<List<String>> = context.dataStore.data.map {
    decodeHistory(it[keySearchHistory])
  }

  suspend fun setThemeMode(mode: ThemeMode) {
    // Stored by enum name, so renaming a constant leaves older stored values for fromPersisted to
    // handle.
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
      it[keyQuietStart] = clampMinute(q.startMin)
      it[keyQuietEnd] = clampMinute(q.endMin)
    }
  }

  suspend fun setSilentNotify(on: Boolean) {
    context.dataStore.edit { it[keySilentNotify] = on }
  }

  /**
   * Reads each flow once at call time and does not keep observing.
   */
  suspend fun pushPrefs(): PushPrefs =
    PushPrefs(quietHours.first(), silentNotify.first(), pushDeregistered.first())

  suspend fun setNotifAsked() {
    context.dataStore.edit { it[keyNotifAsked] = true }
  }

  suspend fun setSession(token: String, uid: String, email: String, displayName: String, expiresAt: String) {
    // One edit writes every session field together, so readers never pair the new token with an
    // older uid or email.
    context.dataStore.edit {
      it[keySessionToken] = token
      it[keySessionUid] = uid
      it[keySessionEmail] = email
      it[keySessionDisplayName] = displayName
      it[keySessionExpiresAt] = expiresAt
    }
  }

  suspend fun clearSession() {
    // Removing the token alone would already make sessionInfo null; the other fields go too so the
    // next session starts empty.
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
      // entries; 10 is the cap passed to nextHistory.
      val history = nextHistory(decodeHistory(it[keySearchHistory]), term, 10)
      it[keySearchHistory] = encodeHistory(history)
    }
  }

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
     * Any non-empty token counts as logged in; expiresAt is not checked here.
     */
    val isLoggedIn: Boolean get() = token.isNotEmpty()
  }
}
