/*
 * Shows the event illustration, cropped to fill the caller's modifier, with the variant chosen
 * from the background colour.
 */
package xyz.belrolor.app.ui.common

import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import xyz.belrolor.app.ui.theme.isLightSurface

/**
 * 资讯缩略图：按「底场明暗」取对应的插画变体，不靠主题开关。
 */
@Composable
fun EventThumb(eventType: String, modifier: Modifier = Modifier) {
    // Dark is derived from the actual background colour, so any non-light background gets the dark
    // art.
    val dark = !MaterialTheme.colorScheme.background.isLightSurface()
    Image(
        painter = painterResource(EventArt.of(eventType, dark)),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}
