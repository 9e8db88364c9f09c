/*
 * Draws a loading placeholder card with two shimmer bars: a taller, wider one like a title and a
 * shorter one like a meta line. Both bars receive the one phase from rememberSkeletonPhase, so
 * they shimmer in step.
 */
package xyz.belrolor.app.ui.inbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.belrolor.app.ui.common.SkeletonBar
import xyz.belrolor.app.ui.common.rememberSkeletonPhase
import xyz.belrolor.app.ui.theme.LocalCardTokens
import xyz.belrolor.app.ui.theme.Spacing

/** Placeholder card shaped like an inbox row while the first server page loads. */
@Composable
fun ShimmerInboxRow() {
    val tokens = LocalCardTokens.current
    val phase = rememberSkeletonPhase()
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(tokens.cornerRadius),
        colors = CardDefaults.cardColors(containerColor = tokens.container),
    ) {
        Column(Modifier.padding(Spacing.lg)) {
            // The widths 0.86 and 0.52 of the row make the bars read as a long title over a short
            // second line.
            SkeletonBar(phase, widthFraction = 0.86f, height = 16.dp)
            Spacer(Modifier.height(Spacing.sm))
            SkeletonBar(phase, widthFraction = 0.52f, height = 11.dp)
        }
    }
}
