/*
 * Places a spinner in the middle of a full-width box, padded above and below by the medium spacing
 * step.
 */
package xyz.belrolor.app.ui.discover

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import xyz.belrolor.app.ui.theme.Spacing

/** Footer spinner of a list while the next page loads. */
@Composable
fun ListLoadingMoreIndicator() {
    // fillMaxWidth lets contentAlignment centre the spinner horizontally across the list instead
    // of hugging its start edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.md),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator() }
}
