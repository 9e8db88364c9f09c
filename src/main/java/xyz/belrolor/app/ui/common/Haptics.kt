/*
 * Gives composables a remembered callback that fires one short vibration. rememberHapticTick
 * checks the haptics setting, which is collected as state and defaults to on, while
 * rememberHapticOnTick always vibrates. Both get their vibrator once per context through
 * systemVibrator and call tickHaptic.
 */
package xyz.belrolor.app.ui.common

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import xyz.belrolor.app.container

/** 设置→触感反馈总开关对应的轻触觉工具；开关默认 ON。 */

/** 单次轻触觉的时长（毫秒）。 */
const val HapticTickMs = 24L

/** 依"触感反馈"开关取一个轻触觉回调；调用它即触发（开关关闭时不震）。 */
@Composable
fun rememberHapticTick(): () -> Unit {
    val ctx = LocalContext.current
    // The initial value of true means taps vibrate even before the setting flow first emits.
    val enabled = ctx.container().settings.haptics.collectAsStateWithLifecycle(initialValue = true)
    val vibrator = remember(ctx) { systemVibrator(ctx) }
    // The callback reads enabled.value each time it is called, so turning the setting off takes
    // effect without creating a new lambda.
    return remember(enabled, vibrator) {
        {
            if (enabled.value) vibrator.tickHaptic()
        }
    }
}

/** 无门控版：不看触感开关，调用即震。 */
@Composable
fun rememberHapticOnTick(): () -> Unit {
    val ctx = LocalContext.current
    val vibrator = remember(ctx) { systemVibrator(ctx) }
    // The same lambda is returned across recompositions for as long as the vibrator stays the
    // same.
    return remember(vibrator) { { vibrator.tickHaptic() } }
}

/** 单次轻触；没有振动器时什么都不做。 */
fun Vibrator?.tickHaptic() {
    // The receiver is null when the system service is missing.
    if (this == null || !hasVibrator()) return
    vibrate(VibrationEffect.createOneShot(HapticTickMs, VibrationEffect.DEFAULT_AMPLITUDE))
}

/**
 * The suppression covers the deprecated VIBRATOR_SERVICE path used on API 30 and lower.
 */
@Suppress("DEPRECATION")   // 31+ 走 VibratorManager，30 及以下走旧 Vibrator
private fun systemVibrator(ctx: Context): Vibrator? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        // The safe cast yields null instead of throwing.
        ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
