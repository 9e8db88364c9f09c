package xyz.belrolor.app.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import xyz.belrolor.app.ui.common.LogoAnimationAspect
import xyz.belrolor.app.ui.theme.bluePrimaryLight
import xyz.belrolor.app.ui.theme.glowNewsSecondary

/** Vertical position of the centred logo (fraction of screen height). */
const val SplashLogoCenterFy = 0.40f

private val SplashBlueTop = Color(0xFF0A6AFE)
private val SplashBlueUpper = Color(0xFF0959D6)
private val SplashBlueLower = Color(0xFF0847A8)
private val SplashBlueDeep = Color(0xFF072F73)

/**
 * Stops must rise from 0 to 1. They span the full screen height.
 */
val SplashStops = listOf(
    0.00f to SplashBlueTop,
    0.38f to SplashBlueUpper,
    0.70f to SplashBlueLower,
    1.00f to SplashBlueDeep,
)

/**
 * Splash / launch screen: the blue gradient background with the looping Lottie
 * logo centred horizontally near the top.
 */
@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset("logo_animation.json"))
    // Read inside the progress lambda, so each frame redraws without recomposing.
    val progress by animateLottieCompositionAsState(composition, iterations = LottieConstants.IterateForever)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(*SplashStops.toTypedArray()))
            .splashGlow(),
        // Centred horizontally; the vertical position comes from the top padding.
        contentAlignment = Alignment.TopCenter,
    ) {
        // Height derived from the logo's fixed width-to-height ratio.
        val height = SplashLogoWidth / LogoAnimationAspect
        // Example: with maxHeight 800.dp, height ≈ 53.7.dp, so the top padding is 320 − 26.8 ≈
        // 293.2.dp. Padding cannot be negative, so maxHeight must be at least about 67.dp.
        LottieAnimation(
            composition = composition,
            progress = { progress },
            // Sit the logo's centre at ~40% of the screen height.
            modifier = Modifier
                .padding(top = maxHeight * SplashLogoCenterFy - height / 2)
                .width(SplashLogoWidth)
                .height(height),
        )
    }
}

val SplashLogoWidth = 150.dp

/** Radial light pools layered over the blue gradient. */
data class SplashGlow(
    val color: Color,
    val peakAlpha: Float,
    val centerFx: Float,
    val centerFy: Float,
    val radiusOfHeight: Float,
    // (stop position, relative intensity) pairs; mapped onto the glow colour.
    val falloff: List<Pair<Float, Float>>,
)

/**
 * For the top-left pool, alpha at stop 0.42 is 0.40 × 0.55 = 0.22.
 */
val SplashGlows = listOf(
    // Light blue pool near the top-left.
    SplashGlow(
        color = bluePrimaryLight, centerFx = 0.16f, centerFy = 0.02f,
        radiusOfHeight = 0.9f, peakAlpha = 0.40f,
        falloff = listOf(0f to 1f, 0.42f to 0.55f, 0.78f to 0.16f, 1f to 0f),
    ),
    // Secondary glow on the right edge.
    SplashGlow(
        color = glowNewsSecondary, centerFx = 0.94f, centerFy = 0.44f,
        radiusOfHeight = 0.52f, peakAlpha = 0.40f,
        falloff = listOf(0f to 1f, 0.45f to 0.52f, 1f to 0f),
    ),
)

/**
 * The radius scales with height only, so each pool stays circular whatever the width. Chained
 * after background, this draws over the gradient and under the logo.
 */
fun Modifier.splashGlow(): Modifier = drawBehind {
    /**
     * Later entries paint over earlier ones.
     */
    for (glow in SplashGlows) {
        // The rect covers the whole screen. The last falloff intensity is 0, so the gradient is
        // fully transparent at the radius and beyond.
        drawRect(
            brush = Brush.radialGradient(
                *glow.falloff
                    .map { (stop, intensity) ->
                        stop to glow.color.copy(alpha = glow.peakAlpha * intensity)
                    }
                    .toTypedArray(),
                center = Offset(size.width * glow.centerFx, size.height * glow.centerFy),
                radius = size.height * glow.radiusOfHeight,
            ),
        )
    }
}
