/*
 * Builds settings screens in Jetpack Compose from a small set of shared pieces, all sized and
 * spaced by the dimension constants declared at the top. A screen starts with SettingsPage or
 * SettingsFormPage, which give it a vertically scrolling column. Inside it, SettingsGroup draws an
 * optional caption and then a SettingsCard, stacking the given rows with a SettingsDivider between
 * each pair. The rows are SettingsRow, SettingsChoiceRow and SettingsSwitchRow, and they can carry
 * small parts such as SettingsIconBadge, SettingsValue and SettingsChevron. Titles and subtitles
 * in rows and group captions are passed through settingsCopy with getCurrentLang() before display.
 */
package xyz.belrolor.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import xyz.belrolor.app.i18n.getCurrentLang
import xyz.belrolor.app.ui.common.rememberHapticOnTick
import xyz.belrolor.app.ui.common.rememberHapticTick
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.TextStep
import xyz.belrolor.app.ui.theme.cardGrayDark
import xyz.belrolor.app.ui.theme.cardGrayLight
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset
import xyz.belrolor.app.ui.theme.dividerColor
import xyz.belrolor.app.ui.theme.isLightSurface

/**
 * Reuses the theme's page side margin, so settings pages keep the same horizontal edge as other
 * screens built on Spacing.
 */
val SettingsPageSide = Spacing.pageSide

val SettingsGroupGap = 28.dp

val SettingsGroupTitleGap = 10.dp

val SettingsRowPadH = 14.dp

val SettingsRowPadV = 12.dp

/**
 * Applied through heightIn before the vertical padding, so it bounds the outer height: with 12dp
 * padding top and bottom, the content area is at least 52 - 24 = 28dp tall.
 */
val SettingsRowMinHeight = 52.dp

/**
 * Shared by SettingsIconBadge and the radio box in SettingsChoiceRow, so text in rows with a badge
 * and text in choice rows start at the same x offset.
 */
val SettingsIconTile = 29.16.dp

val SettingsIconGlyph = 16.2.dp

val SettingsIconPlateMixLight = 0.26f

val SettingsIconPlateMixDark = 0.32f

val SettingsIconPlateContrast = 3.0

val SettingsIconGap = 12.dp

val SettingsChevronSize = 18.dp

val SettingsCardRadius = 18.dp

val SettingsTileRadius = 10.dp

val SettingsHairline = 0.5.dp

val SettingsAccountAvatar = 56.dp

val SettingsAccountLetterAvatar = 44.8.dp

val SettingsAccountGlyph = TextStep.header

val SettingsAccountStackGap = 10.dp

val SettingsOpticalInset = 2.dp

const val SettingsValueDimAlpha = 0.4f

const val SettingsChevronDimAlpha = 0.55f

@Composable
fun SettingsPage(
    content: @Composable ColumnScope.() -> Unit,
) {
    // The horizontal padding is applied after verticalScroll, so it pads the scrolled content
    // rather than the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = SettingsPageSide),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Content sits between spacers of pageTopInset() and capsuleBarBottomInset() height, so
        // the first and last items can scroll clear of those insets.
        Spacer(modifier = Modifier.height(pageTopInset()))
        content()
        Spacer(modifier = Modifier.height(capsuleBarBottomInset()))
    }
}

@Composable
fun SettingsFormPage(
    content: @Composable ColumnScope.() -> Unit,
) {
    // Same layout as SettingsPage, with imePadding added inside the scroll, so the keyboard's
    // height becomes extra bottom space and fields near the end can be scrolled above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = SettingsPageSide),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(pageTopInset()))
        content()
        Spacer(modifier = Modifier.height(capsuleBarBottomInset()))
    }
}

@Composable
fun SettingsGroup(title: String = "", vararg rows: @Composable () -> Unit) {
    // With no title, a spacer of the same gap replaces the caption's top padding, so groups stay
    // evenly spaced whether or not they have a caption.
    if (title.isNotEmpty()) {
        Text(
            text = settingsCopy(title, getCurrentLang()),
            modifier = Modifier.padding(top = SettingsGroupGap, bottom = SettingsGroupTitleGap),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    } else {
        Spacer(modifier = Modifier.height(SettingsGroupGap))
    }
    SettingsCard {
        // A divider goes only between rows: with three rows, lastIndex is 2, so dividers follow
        // indices 0 and 1, giving two. With no rows the card is empty, and with one row it has no
        // divider.
        rows.forEachIndexed { index, row ->
            row()
            if (index < rows.lastIndex) {
                SettingsDivider()
            }
        }
    }
}

@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // The card fill is chosen from the background's lightness rather than from the card's own
    // color, so it follows the light or dark scheme in use.
    val isLight = scheme.background.isLightSurface()
    val fill = if (isLight) cardGrayLight else cardGrayDark
    Surface(
        shape = RoundedCornerShape(SettingsCardRadius),
        color = fill,
        border = BorderStroke(SettingsHairline, dividerColor()),
    ) {
        Column {
            content()
        }
    }
}

@Composable
fun SettingsDivider() {
    // The start inset equals the rows' horizontal padding, so the line begins where row content
    // begins and leaves the card's left edge open.
    HorizontalDivider(
        modifier = Modifier.padding(start = SettingsRowPadH),
        thickness = SettingsHairline,
        color = dividerColor(),
    )
}

@Composable
fun SettingsRow(
    title: String,
    subtitle: String = "",
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    haptic: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    // The haptic tick is obtained unconditionally to keep composable calls stable, and is only
    // invoked on click when haptic is true.
    val tick = rememberHapticTick()
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = SettingsRowMinHeight)
        .padding(horizontal = SettingsRowPadH, vertical = SettingsRowPadV)
    // Without onClick the row gets no clickable modifier, so it gives no ripple and no touch
    // handling. The tick fires before onClick.
    val clickMod = if (onClick != null) {
        Modifier.clickable {
            if (haptic) tick()
            onClick()
        }
    } else {
        Modifier
    }

    Row(
        modifier = rowModifier.then(clickMod),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            leading()
            Spacer(modifier = Modifier.width(SettingsIconGap))
        }
        // Weight 1f makes the text column take all leftover width, which pushes the trailing
        // content to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = settingsCopy(title, getCurrentLang()),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (subtitle.isNotEmpty()) {
                Spacer(modifier = Modifier.height(SettingsOpticalInset))
                Text(
                    text = settingsCopy(subtitle, getCurrentLang()),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The gap spacer and trailing content only appear when trailing is given, so a row without
        // one has no dangling space.
        if (trailing != null) {
            Spacer(modifier = Modifier.width(SettingsIconGap))
            Row(verticalAlignment = Alignment.CenterVertically) {
                trailing()
            }
        }
    }
}

@Composable
fun SettingsValue(text: String, enabled: Boolean = true) {
    // Disabled values use onSurface at 0.4 alpha instead of primary, so they read as inactive
    // without a different hue.
    val color = if (enabled) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurface.copy(alpha = SettingsValueDimAlpha)
    }
    Text(text = text, color = color, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun SettingsNote(text: String) {
    // Note and lead text are shown as given, without passing through settingsCopy, so callers
    // supply the final string.
    Text(
        text = text,
        modifier = Modifier.padding(
            start = SettingsOpticalInset,
            top = SettingsGroupTitleGap,
            end = SettingsOpticalInset,
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
fun SettingsLead(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = SettingsOpticalInset),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
fun SettingsChevron() {
    // The auto-mirrored arrow flips in right-to-left layouts. A null contentDescription keeps the
    // chevron out of accessibility output, since the row's title describes the action.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(SettingsChevronSize),
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = SettingsChevronDimAlpha),
    )
}

@Composable
fun SettingsIconBadge(icon: SettingsIcon, modifier: Modifier = Modifier) {
    // The glyph is centered in the tile, leaving (29.16 - 16.2) / 2 = 6.48dp on each side.
    Box(
        modifier = modifier.size(SettingsIconTile),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon.glyph,
            contentDescription = null,
            modifier = Modifier.size(SettingsIconGlyph),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
fun SettingsChoiceRow(
    title: String,
    subtitle: String = "",
    value: String = "",
    selected: Boolean,
    onClick: () -> Unit,
) {
    val tick = rememberHapticTick()
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = SettingsRowMinHeight)
        .padding(horizontal = SettingsRowPadH, vertical = SettingsRowPadV)
    // The tick always fires here: unlike SettingsRow, a choice row has no haptic switch.
    Row(
        modifier = rowModifier.clickable {
            tick()
            onClick()
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio sits in a box the size of an icon tile, so choice titles line up with rows
        // that lead with a SettingsIconBadge.
        Box(
            modifier = Modifier.size(SettingsIconTile),
            contentAlignment = Alignment.Center,
        ) {
            // The whole row handles the click; the radio only shows the state.
            RadioButton(
                selected = selected,
                onClick = null,
                modifier = Modifier.size(SettingsIconTile),
            )
        }
        Spacer(modifier = Modifier.width(SettingsIconGap))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = settingsCopy(title, getCurrentLang()),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (subtitle.isNotEmpty()) {
                Spacer(modifier = Modifier.height(SettingsOpticalInset))
                Text(
                    text = settingsCopy(subtitle, getCurrentLang()),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // A non-empty value is drawn with SettingsValue in its enabled, primary color at the row's
        // end.
        if (value.isNotEmpty()) {
            Spacer(modifier = Modifier.width(SettingsIconGap))
            SettingsValue(value)
        }
    }
}

@Composable
fun SettingsSwitchRow(
    title: String,
    subtitle: String = "",
    leading: (@Composable () -> Unit)? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val onTick = rememberHapticOnTick()
    // haptic = false stops SettingsRow's own tick, so the only feedback is the onTick call below.
    // Passing onCheckedChange = null to the Switch leaves the whole row as the one click target.
    // For example, with checked false, next is true, onTick fires and onCheckedChange(true) runs.
    // With checked true, next is false and only onCheckedChange(false) runs.
    SettingsRow(
        title = title,
        subtitle = subtitle,
        leading = leading,
        trailing = {
            Switch(
                checked = checked,
                onCheckedChange = null,
            )
        },
        haptic = false,
        onClick = {
            // Haptic feedback only when switching on.
            val next = !checked
            if (!checked) onTick()
            onCheckedChange(next)
        },
    )
}
