package xyz.belrolor.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.navBarHairline

/*
 * A boxed capture field: a label, a necessity mark, an optional right-aligned counter,
 * and a `surfaceContainer` body with a hairline rim (primary-tinted while focused).
 */

/** Inner padding from the field edge to the text (token `space.md`). */
val FieldInnerV = Spacing.md
val FieldInnerH = Spacing.md

/** Gap between the label row and the field box (token `space.xs`). */
val FieldLabelGap = Spacing.xs

/** Gap between the separate label · necessity · counter parts (token `space.xs`). */
val FieldLabelPartGap = Spacing.xs

/** Resting / focused rim hairline width. */
val FieldRimWidth = 0.5.dp
val FieldFocusRimWidth = 1.dp

/** Focused rim is the primary colour at this alpha. */
const val FieldFocusRimAlpha = 0.7f

@Composable
fun fieldFill(): Color = MaterialTheme.colorScheme.surfaceContainer

/**
 * The focused rim also gets `FieldFocusRimWidth` at the border call.
 */
@Composable
fun fieldRim(focused: Boolean): Color =
    if (focused) MaterialTheme.colorScheme.primary.copy(alpha = FieldFocusRimAlpha) else navBarHairline()

@Composable
fun InputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    necessity: String,
    placeholder: String,
    minLines: Int,
    maxLines: Int,
    singleLine: Boolean,
    maxLength: Int?,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    // Remembered so the same source is shared with BasicTextField across recompositions; `focused`
    // reads the field's own focus from it.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // One shape drives clip, fill and rim so their corners line up.
    val corner = MaterialTheme.shapes.small

    Column(modifier = modifier.fillMaxWidth()) {
        // Label row: label · necessity, counter pushed to the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(FieldLabelPartGap),
        ) {
            // Capped at one line; the necessity text is not capped.
            Text(
                text = label,
                style = MaterialTheme.typography.bodySmall,
                color = cs.onSurface,
                maxLines = 1,
            )
            Text(
                text = necessity,
                style = MaterialTheme.typography.bodySmall,
                color = cs.onSurfaceVariant,
            )
            // Takes all leftover width, pushing the counter to the right edge; `spacedBy` still
            // adds a gap on each side of it.
            Spacer(Modifier.weight(1f))
            // A null limit hides the counter; the weighted spacer still fills the row.
            maxLength?.let {
                // Display only: `value.length` counts UTF-16 chars and nothing here trims input,
                // so "12/10" is possible.
                Text(
                    text = "${value.length}/$it",
                    style = MaterialTheme.typography.labelSmall,
                    color = cs.outline,
                )
            }
        }
        Spacer(Modifier.height(FieldLabelGap))

        // The boxed capture field.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            interactionSource = interaction,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = cs.onSurface),
            cursorBrush = SolidColor(cs.primary),
            modifier = Modifier
                .fillMaxWidth()
                .clip(corner)
                .background(fieldFill(), corner)
                .border(
                    width = if (focused) FieldFocusRimWidth else FieldRimWidth,
                    color = fieldRim(focused),
                    shape = corner,
                )
                .padding(horizontal = FieldInnerH, vertical = FieldInnerV),
            decorationBox = { inner ->
                // The placeholder `Text` always stays in the decoration, at least one text line tall.
                // While the field is empty it uses the secondary text tone; once there is input it is
                // made transparent so only the user's text shows.
                val lineHeight = with(LocalDensity.current) {
                    // Line height is in sp, so it goes through density; this keeps an empty field
                    // one text line tall.
                    MaterialTheme.typography.bodyMedium.lineHeight.toDp()
                }
                Box(modifier = Modifier.fillMaxWidth().heightIn(min = lineHeight), contentAlignment = Alignment.CenterStart) {
                    // A single space stands in for an empty placeholder so this Text still
                    // measures one line.
                    Text(
                        text = if (placeholder.isEmpty()) " " else placeholder,
                        color = if (value.isEmpty()) cs.onSurfaceVariant else Color.Transparent,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                    )
                    // Drawn after the placeholder in the same Box, so typed text sits on top of it
                    // at the same start position.
                    inner()
                }
            },
        )
    }
}
