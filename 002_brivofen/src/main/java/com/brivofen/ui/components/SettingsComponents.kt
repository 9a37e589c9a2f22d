package com.brivofen.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.tvFocusableRow
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.Alert02
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.Delete02
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.InformationCircle

/** Width of the outline border on a [SettingsBadgeStyle.New] badge. */
private val BADGE_OUTLINE_WIDTH = 1.dp

/** Size of a clickable action icon hosted *inside* a row (delete, copy, …). */
val settingsRowActionSize = 40.dp

/**
 * Full width of the trailing action slot on settings rows, so row text
 * columns can start at the same x-coordinate with or without a visible
 * action icon.
 */
val settingsRowActionSlot = 48.dp

/**
 * Leading inset for [SettingsDivider] on a settings group whose rows have a
 * leading icon, so the divider starts under the title *text* rather than
 * under the icon.
 */
val SettingsDividerIconInset = 56.dp

/**
 * A material-3 section header for the settings screen.
 *
 * Uses the headlineMedium typography in bold, and is marked as a heading for
 * accessibility.
 */
@Composable
fun SettingsSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
) {
    // The heading semantics go on the whole padded text. Titles longer than two lines are
    // ellipsized.
    Text(
        text = title,
        modifier =
            modifier.semantics { heading() }.padding(
                start = VpnSpacing.lg,
                end = VpnSpacing.lg,
                top = VpnSpacing.xxxl,
                bottom = VpnSpacing.sm,
            ),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A full-width column that groups related settings rows.
 */
@Composable
fun SettingsGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is applied after the caller's modifier. Rows stack with no spacing or dividers
    // added here.
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        content()
    }
}

/**
 * A settings list item with a Switch trailing widget.
 * The whole row toggles the switch; title and description are dimmed when disabled.
 *
 * @param title The item title
 * @param description Description/second-line text
 * @param isChecked Whether the switch is on
 * @param onCheckedChange Callback for switch changes
 * @param enabled Whether the item is interactive
 * @param modifier Optional Modifier for customization
 *
 * Colors: onSurface (title), onSurfaceVariant (description text)
 */
@Composable
fun SettingsToggleItem(
    title: String,
    description: String,
    isChecked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val disabledAlpha = 0.5f
    // The same 0.5 alpha dims both texts when disabled. The switch gets enabled and handles its
    // own disabled look.
    val alpha = if (enabled) 1f else disabledAlpha
    val titleColor = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha)
    val descriptionColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha)
    // Keyed on isChecked and onCheckedChange so the row's click lambda keeps the same identity
    // across recompositions until either changes. A row tap reports the flipped value, e.g. true
    // when isChecked is false, which is what the switch itself reports.
    val toggle = remember(isChecked, onCheckedChange) { { onCheckedChange(!isChecked) } }
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .tvFocusableRow()
                .clickable(enabled = enabled, onClick = toggle)
                .padding(VpnSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty description becomes null, so no subtitle line or its top padding is drawn.
        // Int.MAX_VALUE lets the description wrap without ever clipping.
        SettingsRowLabel(
            title = title,
            subtitle = description.takeIf { it.isNotEmpty() },
            titleColor = titleColor,
            subtitleColor = descriptionColor,
            subtitleMaxLines = Int.MAX_VALUE,
            modifier = Modifier.weight(1f),
        )

        Spacer(Modifier.width(VpnSpacing.md))

        // Gets onCheckedChange directly, so both a row tap and a switch tap end in the same
        // callback with the new state.
        VpnSwitch(
            checked = isChecked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
        )
    }
}

/**
 * Parameters for [SettingsClickableRow]. Only [title] and [onClick] are
 * required; every other field has a default.
 *
 * @param title The item title
 * @param subtitle Optional subtitle
 * @param textColor Optional text/icon color override. `Color.Unspecified`
 *   falls back to the theme's onSurface colour — pass a resolved colour
 *   (e.g. error/warning) for the "danger"/"warning" variants.
 * @param onClick Click handler
 * @param badge Optional small text label rendered next to the title.
 * @param badgeStyle How [badge] is styled.
 * @param icon Optional leading icon
 * @param showChevron If true shows a trailing chevron
 */
data class ClickableRowParams(
    val title: String,
    val subtitle: String? = null,
    val textColor: Color = Color.Unspecified,
    val onClick: () -> Unit,
    val badge: String? = null,
    val badgeStyle: SettingsBadgeStyle? = SettingsBadgeStyle.Filled,
    val icon: ImageVector? = null,
    val showChevron: Boolean = false,
)

/**
 * A clickable item with optional chevron for navigation or actions.
 * Color parameter allows override via textColor for danger/warning variants.
 *
 * @param params The row content/behaviour ([ClickableRowParams]).
 * @param modifier Optional Modifier for customization
 *
 * Colors: textColor defaults to onSurface; the leading icon defaults to onSurfaceVariant
 */
@Composable
fun SettingsClickableRow(
    params: ClickableRowParams,
    modifier: Modifier = Modifier,
) {
    // Caller-supplied [Color.Unspecified] means "use the theme text colour";
    // a concrete value (error / onSurfaceVariant / …) carries through. The
    // leading icon takes the same override, so "danger" rows get a tinted
    // icon automatically.
    val finalTextColor = params.textColor.takeOrElse { MaterialTheme.colorScheme.onSurface }
    /**
     * When no override is given the icon falls back to onSurfaceVariant, while the title falls
     * back to onSurface. Only a concrete textColor makes them match.
     */
    val finalIconTint = params.textColor.takeOrElse { MaterialTheme.colorScheme.onSurfaceVariant }

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .tvFocusableRow()
                .clickable(onClick = params.onClick)
                .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading icon, vertically aligned with the text block. Gated on
        // null so the row still works as a pure text-+-chevron list item.
        if (params.icon != null) {
            // Decorative: the title text carries the meaning for accessibility.
            Icon(
                imageVector = params.icon,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.lg),
                tint = finalIconTint,
            )
            Spacer(Modifier.width(VpnSpacing.lg))
        }

        // Text block
        SettingsRowLabel(
            title = params.title,
            subtitle = params.subtitle,
            titleColor = finalTextColor,
            subtitleColor = MaterialTheme.colorScheme.onSurfaceVariant,
            badge = params.badge,
            badgeStyle = params.badgeStyle,
            modifier = Modifier.weight(1f),
        )

        // No space is reserved when the chevron is hidden, so the text block runs to the end
        // padding.
        if (params.showChevron) {
            Spacer(Modifier.width(VpnSpacing.sm))
            Icon(
                imageVector = HugeIcons.ArrowRight01,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The [SettingsSecretRow] primitive's static row content — the fields that
 * never change with interactivity. Grouped so the composable itself only
 * carries the slot it needs to vary.
 *
 * @property title The row's primary label.
 * @property subtitle Optional secondary label under [title].
 * @property value The row's main (read-only) value text.
 * @property onValueClick If non-null, makes the value tappable too — e.g.
 *   to copy it on press. Null leaves the value purely informational.
 * @property subtitleMaxLines Max lines for [subtitle]; use `Int.MAX_VALUE`
 *   for text that must never clip.
 */
data class SecretRowParams(
    val title: String,
    val subtitle: String? = null,
    val value: String,
    val onValueClick: (() -> Unit)? = null,
    val subtitleMaxLines: Int = 2,
)

/**
 * A read-only label → value row. Row-end actions (e.g. copy) live in the
 * [actions] slot, mirroring [SettingsEntryRow]'s shape.
 *
 * @param params The static row content ([SecretRowParams]) — title, subtitle,
 *   value, optional value-tap handler, and subtitle line cap.
 * @param modifier Optional Modifier for customization.
 * @param actions Trailing slot for row-end actions.
 */
@Composable
fun SettingsSecretRow(
    params: SecretRowParams,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The end inset is xs rather than lg, matching SettingsEntryRow, so trailing actions sit in
    // the same place in both row shapes.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(
                    start = VpnSpacing.lg,
                    end = VpnSpacing.xs,
                    top = VpnSpacing.lg,
                    bottom = VpnSpacing.lg,
                ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsRowLabel(
            title = params.title,
            subtitle = params.subtitle,
            titleColor = MaterialTheme.colorScheme.onSurface,
            subtitleColor = MaterialTheme.colorScheme.onSurfaceVariant,
            subtitleMaxLines = params.subtitleMaxLines,
            modifier = Modifier.weight(1f),
        )

        // Tabular figures so digits in the value line up.
        Spacer(Modifier.width(VpnSpacing.sm))
        // Not weighted, so the Row measures the value before the weighted label: a long value
        // takes its width first and the label gets what remains. It shrinks from 14sp to 11sp in
        // 1sp steps on one line; past 11sp the default overflow clips it.
        Text(
            text = params.value,
            modifier =
                if (params.onValueClick != null) {
                    // Only a value with onValueClick gets TV focus and a click target; otherwise
                    // it stays plain text and is not announced as clickable.
                    Modifier.tvFocusableRow().clickable(onClick = params.onValueClick)
                } else {
                    Modifier
                },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style =
                MaterialTheme.typography.bodyMedium.copy(
                    fontFeatureSettings = "tnum",
                ),
            autoSize =
                TextAutoSize.StepBased(
                    minFontSize = 11.sp,
                    maxFontSize = 14.sp,
                    stepSize = 1.sp,
                ),
            maxLines = 1,
            textAlign = TextAlign.End,
        )
        // Added right after the value with no spacer, so any gap before the actions is up to the
        // caller.
        actions()
    }
}

/**
 * A row displaying a named entry with an inline remove button.
 *
 * @param title The entry name
 * @param contentDescription Accessibility description for the remove button
 * @param onRemove Callback when the remove button is tapped
 * @param modifier Optional Modifier for customization
 *
 * Colors: onSurface (entry text), onSurfaceVariant (remove icon)
 */
@Composable
fun SettingsEntryRow(
    title: String,
    contentDescription: String,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(start = VpnSpacing.lg, end = VpnSpacing.xs, top = VpnSpacing.lg, bottom = VpnSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The subtitle is always null here, so subtitleColor is never used.
        SettingsRowLabel(
            title = title,
            subtitle = null,
            titleColor = MaterialTheme.colorScheme.onSurface,
            subtitleColor = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )

        Spacer(Modifier.width(VpnSpacing.sm))

        // M3 [IconButton] provides the ripple; `size` matches
        // [settingsRowActionSize].
        IconButton(
            onClick = onRemove,
            modifier = Modifier.size(settingsRowActionSize),
        ) {
            Icon(
                imageVector = HugeIcons.Delete02,
                contentDescription = contentDescription,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * An info-only settings item showing a label and right-aligned value.
 * NOT clickable - use SettingsClickableRow if interaction is needed.
 *
 * @param title The item title
 * @param value The right-aligned value text; hidden when empty
 * @param icon Optional leading icon
 * @param modifier Optional Modifier for customization
 *
 * Colors: onSurface (title), onSurfaceVariant (value)
 */
@Composable
fun SettingsInfoItem(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.lg),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(VpnSpacing.lg))
        }

        // Weighted, so the title gets only the width left after the unweighted value beside it. It
        // shrinks from 16sp to 13sp before ellipsizing after two lines.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Normal,
            autoSize =
                TextAutoSize.StepBased(
                    minFontSize = 13.sp,
                    maxFontSize = 16.sp,
                    stepSize = 1.sp,
                ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )

        // With an empty value both the spacer and the text are skipped, and the weighted title
        // reaches the end padding.
        if (value.isNotEmpty()) {
            Spacer(Modifier.width(VpnSpacing.sm))
            // Measured before the weighted title, so a long value can narrow the title. It shrinks
            // to 10sp on one line, then ellipsizes.
            Text(
                text = value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                // Lower shrink floor than the title above.
                autoSize =
                    TextAutoSize.StepBased(
                        minFontSize = 10.sp,
                        maxFontSize = 14.sp,
                        stepSize = 1.sp,
                    ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
            )
        }
    }
}

/**
 * Info callout component for informational text
 * Colors: surfaceVariant background, onSurfaceVariant icon and text
 */
@Composable
fun SettingsInfoCallout(
    text: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .tileRim(shape = VpnRadius.calloutShape),
        shape = VpnRadius.calloutShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(VpnSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = HugeIcons.InformationCircle,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(VpnSpacing.md))
            // No maxLines: the callout text wraps in full within the width left after the icon.
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Alert callout component for error/warning state information
 * Colors: errorContainer background, onErrorContainer icon and text
 */
@Composable
fun SettingsAlertCallout(
    text: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .tileRim(shape = VpnRadius.calloutShape),
        shape = VpnRadius.calloutShape,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Row(
            modifier = Modifier.padding(VpnSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative: the alert meaning reaches accessibility only through the text.
            Icon(
                imageVector = HugeIcons.Alert02,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.onErrorContainer,
            )
            Spacer(Modifier.width(VpnSpacing.md))
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Visual treatment of a [SettingsBadge].
 *
 * - [Filled]: solid [ColorScheme.primary] chip with [ColorScheme.onPrimary] text.
 *   The default for value-bearing labels.
 * - [New]: small accent-coloured "New" pill for feature highlights.
 *   Transparent fill with a 1dp
 *   [vpnColors()][com.brivofen.ui.designsystem.vpnColors] `accentInk` outline.
 */
enum class SettingsBadgeStyle { Filled, New }

/**
 * A small pill badge rendered inline with the title text.
 *
 * Two visual treatments via [style]:
 * - [SettingsBadgeStyle.Filled] (default): solid primary fill, onPrimary text.
 * - [SettingsBadgeStyle.New]: small, accent-coloured pill —
 *   transparent fill + 1dp accentInk outline, accentInk text.
 *
 * @param text The badge text to display.
 * @param style [SettingsBadgeStyle.Filled] (default) or [SettingsBadgeStyle.New].
 * @param modifier Optional Modifier for customization
 *
 * Colors: primary (Filled) / accentInk (New)
 */
@Composable
fun SettingsBadge(
    text: String,
    modifier: Modifier = Modifier,
    style: SettingsBadgeStyle? = SettingsBadgeStyle.Filled,
) {
    // A null style gets the same look as Filled, because everything except New falls through to
    // the Filled values.
    val isNew = style == SettingsBadgeStyle.New
    // "New" badges render small + SemiBold (labelSmall) so the accent pill
    // reads as a feature flag; other badges use labelMedium at its own weight.
    val textStyle = if (isNew) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium
    // Null leaves labelMedium at its own weight instead of forcing one.
    val textWeight = if (isNew) FontWeight.SemiBold else null
    val textColor = if (isNew) vpnColors().accentInk else MaterialTheme.colorScheme.onPrimary
    val containerColor = if (isNew) Color.Transparent else MaterialTheme.colorScheme.primary
    // Only New gets an outline. Filled relies on its primary fill and has no border.
    val border = if (isNew) BorderStroke(BADGE_OUTLINE_WIDTH, vpnColors().accentInk) else null

    Surface(
        modifier = modifier,
        shape = VpnRadius.badgeShape,
        color = containerColor,
        border = border,
    ) {
        // One line with the default overflow, so a long badge is clipped, not ellipsized.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.xxs),
            color = textColor,
            style = textStyle,
            fontWeight = textWeight,
            maxLines = 1,
        )
    }
}

/**
 * A horizontal divider line using the app's styled vpnColors().divider color.
 * Use between items within a settings group.
 *
 * @param modifier Optional Modifier for customization
 * @param inset Padding from the start edge - defaults to VpnSpacing.lg
 *
 * Color: vpnColors().divider
 */
@Composable
fun SettingsDivider(
    modifier: Modifier = Modifier,
    inset: Dp = VpnSpacing.lg,
) {
    // The inset is applied after the caller's modifier and only at the start; the line always runs
    // to the end edge.
    HorizontalDivider(
        modifier = modifier.padding(start = inset),
        color = vpnColors().divider,
    )
}

/**
 * The shared "leading text stack" (title + optional trailing badge + optional
 * subtitle) used by [SettingsToggleItem], [SettingsClickableRow],
 * [SettingsSecretRow] and [SettingsEntryRow].
 *
 * The title shrinks between 13sp and 16sp and ellipsizes after two lines;
 * the subtitle ellipsizes after [subtitleMaxLines].
 *
 * @param title The row's primary label.
 * @param subtitle Optional secondary label under [title].
 * @param titleColor [title]'s text color.
 * @param subtitleColor [subtitle]'s text color, ignored when [subtitle] is null.
 * @param badge Optional small pill ([SettingsBadge]) next to [title].
 * @param subtitleMaxLines Max lines for [subtitle] before it ellipsizes.
 * @param badgeStyle Style of [badge].
 */
@Composable
fun SettingsRowLabel(
    title: String,
    subtitle: String?,
    titleColor: Color,
    subtitleColor: Color,
    modifier: Modifier = Modifier,
    badge: String? = null,
    subtitleMaxLines: Int = 2,
    badgeStyle: SettingsBadgeStyle? = SettingsBadgeStyle.Filled,
) {
    Column(modifier = modifier) {
        // Top alignment keeps the badge level with the first line of a two-line title rather than
        // centred on the whole block.
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = titleColor,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Normal,
                autoSize =
                    TextAutoSize.StepBased(
                        minFontSize = 13.sp,
                        maxFontSize = 16.sp,
                        stepSize = 1.sp,
                    ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (badge != null) {
                Spacer(modifier = Modifier.width(VpnSpacing.sm))
                // Small top padding lines the badge up with the title's first line.
                val presetTopPaad =
                    if (badgeStyle == SettingsBadgeStyle.New) {
                        VpnSpacing.xxs
                    } else {
                        VpnSpacing.xxs / 2
                    }

                SettingsBadge(
                    text = badge,
                    style = badgeStyle,
                    modifier = Modifier.padding(top = presetTopPaad),
                )
            }
        }
        // A null subtitle draws neither the line nor its top padding.
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = subtitleColor,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = VpnSpacing.xxs),
                maxLines = subtitleMaxLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
