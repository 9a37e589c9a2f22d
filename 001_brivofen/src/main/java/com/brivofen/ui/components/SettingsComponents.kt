/*
 * Compose building blocks for settings screens: section headers, a full-width group column,
 * toggle, clickable, value, entry and info rows, callouts, badges and dividers. Most rows put
 * SettingsRowLabel under Modifier.weight(1f). The label then takes whatever width is left, and
 * trailing switches, values, chevrons or buttons keep their natural size. Spacing, radii, icon
 * sizes and colors come from the design-system values, so rows built from different functions line
 * up. SettingsDividerIconInset lets a divider start at the text column of rows that begin with an
 * icon. Interactive rows apply tvFocusableRow before clickable, so the focus and click target is
 * the whole padded row.
 */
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

import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tvFocusableRow
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.Alert02
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.Delete02
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.InformationCircle

/** Square size of a trailing action button in settings rows. */
internal val SettingsRowActionSize: Dp = 40.dp

/** Width reserved for a trailing action slot in settings rows. */
internal val SettingsRowActionSlot: Dp = 48.dp

/**
 * Inset that aligns a divider with a settings row's text column when the row starts with an [Icon].
 */
val SettingsDividerIconInset: Dp = 56.dp

/**
 * Outline thickness, used only when a badge is drawn in the New style.
 */
private val BADGE_OUTLINE_WIDTH = 1.dp

/**
 * The large top padding separates one section from the next. Titles wrap to at most two lines and
 * are then ellipsized.
 */
@Composable
fun SettingsSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = title,
        modifier =
            modifier
                .semantics {
                    // Marking the text as a heading lets accessibility services jump between
                    // sections. semantics comes before padding, so the semantics node covers the
                    // padded area.
                    heading()
                }.padding(
                    start = VpnSpacing.lg,
                    top = VpnSpacing.xxxl,
                    end = VpnSpacing.lg,
                    bottom = VpnSpacing.sm,
                ),
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Only stretches a Column to full width and adds no spacing or dividers, so callers place
 * SettingsDivider between rows themselves.
 */
@Composable
fun SettingsGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth(), content = content)
}

/**
 * The row click and the switch both report a new value, but neither stores it: the row sends
 * !isChecked, so the caller must feed the updated value back. For example, if isChecked stays
 * false, every tap sends true again. When enabled is false, the row click and the switch are both
 * disabled and the text is dimmed.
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
    // Half alpha is applied to both title and subtitle colors so a disabled row reads as inactive.
    val contentAlpha = if (enabled) 1f else 0.5f
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .tvFocusableRow()
                .clickable(enabled = enabled) { onCheckedChange(!isChecked) }
                .padding(vertical = VpnSpacing.lg, horizontal = VpnSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty description becomes null, so no subtitle Text or its top padding is laid out. A
        // non-empty description is never truncated because the line limit is Int.MAX_VALUE.
        SettingsRowLabel(
            title = title,
            subtitle = description.ifEmpty { null },
            titleColor = MaterialTheme.colorScheme.onSurface.copy(alpha = contentAlpha),
            subtitleColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = contentAlpha),
            subtitleMaxLines = Int.MAX_VALUE,
            modifier = Modifier.weight(1f),
        )
        Spacer(modifier = Modifier.width(VpnSpacing.md))
        // The switch receives onCheckedChange directly, so tapping it directly and tapping the row
        // end in the same callback.
        VpnSwitch(
            checked = isChecked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
        )
    }
}

/**
 * An unspecified textColor falls back to the theme: onSurface for the title and onSurfaceVariant
 * for the icon. A specified color tints both title and icon alike, while the subtitle and chevron
 * keep onSurfaceVariant.
 */
@Composable
fun SettingsClickableRow(
    params: ClickableRowParams,
    modifier: Modifier = Modifier,
) {
    // takeOrElse returns textColor when it is specified and otherwise evaluates the lambda.
    val effectiveTextColor =
        params.textColor.takeOrElse { MaterialTheme.colorScheme.onSurface }
    val effectiveIconTint =
        params.textColor.takeOrElse { MaterialTheme.colorScheme.onSurfaceVariant }
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .tvFocusableRow()
                .clickable(onClick = params.onClick)
                .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon the label starts at the row's start padding. With one, the text column
        // moves right by the icon and spacer, which is the case SettingsDividerIconInset is meant
        // for.
        if (params.icon != null) {
            Icon(
                imageVector = params.icon,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.lg),
                tint = effectiveIconTint,
            )
            Spacer(modifier = Modifier.width(VpnSpacing.lg))
        }
        SettingsRowLabel(
            title = params.title,
            subtitle = params.subtitle,
            titleColor = effectiveTextColor,
            subtitleColor = MaterialTheme.colorScheme.onSurfaceVariant,
            badge = params.badge,
            badgeStyle = params.badgeStyle,
            modifier = Modifier.weight(1f),
        )
        // The spacer sits inside the condition so rows without a chevron get no trailing gap.
        if (params.showChevron) {
            Spacer(modifier = Modifier.width(VpnSpacing.sm))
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
 * The row itself is not clickable; only the value text is, and only when onValueClick is set. The
 * smaller end padding lets trailing action buttons sit close to the edge.
 */
@Composable
fun SettingsSecretRow(
    params: SecretRowParams,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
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
        Spacer(modifier = Modifier.width(VpnSpacing.sm))
        // Tabular figures ("tnum") give every digit the same width, so changing numbers don't
        // shift the text. Auto-size steps from 14sp down to 11sp in 1sp steps to keep the value on
        // one line.
        Text(
            text = params.value,
            style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
            maxLines = 1,
            modifier =
                if (params.onValueClick != null) {
                    Modifier
                        .tvFocusableRow()
                        .clickable(onClick = params.onValueClick)
                } else {
                    Modifier
                },
            autoSize =
                TextAutoSize.StepBased(
                    minFontSize = 11.sp,
                    maxFontSize = 14.sp,
                    stepSize = 1.sp,
                ),
        )
        // Actions are placed after the value in the same RowScope; callers size them, for example
        // with SettingsRowActionSize.
        actions()
    }
}

/**
 * List row for a user-added entry with a trailing remove action.
 */
@Composable
fun SettingsEntryRow(
    title: String,
    contentDescription: String,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding matches SettingsSecretRow, with a small end inset next to the remove button.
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
            title = title,
            subtitle = null,
            titleColor = MaterialTheme.colorScheme.onSurface,
            subtitleColor = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        Spacer(modifier = Modifier.width(VpnSpacing.sm))
        // The icon's contentDescription is the only accessible label for the remove action, since
        // the row title is not attached to the button.
        IconButton(
            onClick = onRemove,
            modifier = Modifier.size(SettingsRowActionSize),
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
 * A read-only row with no click or focus handling. The title takes the remaining width and the
 * value is right-aligned beside it.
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
            Spacer(modifier = Modifier.width(VpnSpacing.lg))
        }
        // Auto-size tries sizes from 16sp down to 13sp and uses the largest that fits within two
        // lines before ellipsizing.
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.Normal,
            autoSize =
                TextAutoSize.StepBased(
                    minFontSize = 13.sp,
                    maxFontSize = 16.sp,
                    stepSize = 1.sp,
                ),
        )
        // An empty value skips both the spacer and the text, so the title can use the full row
        // width.
        if (value.isNotEmpty()) {
            Spacer(modifier = Modifier.width(VpnSpacing.sm))
            Text(
                text = value,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
                autoSize =
                    TextAutoSize.StepBased(
                        minFontSize = 10.sp,
                        maxFontSize = 14.sp,
                        stepSize = 1.sp,
                    ),
            )
        }
    }
}

/**
 * The icon is decorative (null description), so screen readers announce only the text. The neutral
 * surfaceVariant container sets it apart from SettingsAlertCallout.
 */
@Composable
fun SettingsInfoCallout(
    text: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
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
            Spacer(modifier = Modifier.width(VpnSpacing.md))
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Same layout as SettingsInfoCallout, but errorContainer with onErrorContainer content marks it as
 * a warning.
 */
@Composable
fun SettingsAlertCallout(
    text: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = VpnRadius.calloutShape,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Row(
            modifier = Modifier.padding(VpnSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = HugeIcons.Alert02,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.onErrorContainer,
            )
            Spacer(modifier = Modifier.width(VpnSpacing.md))
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
}

/**
 * Only SettingsBadgeStyle.New changes the look; Filled and null both render the filled primary
 * badge.
 */
@Composable
fun SettingsBadge(
    text: String,
    modifier: Modifier = Modifier,
    style: SettingsBadgeStyle? = SettingsBadgeStyle.Filled,
) {
    // New draws a transparent badge with an accentInk outline and text in smaller semibold type.
    // The other styles draw a primary fill with onPrimary text.
    val isNew = style == SettingsBadgeStyle.New
    Surface(
        modifier = modifier,
        shape = VpnRadius.badgeShape,
        color = if (isNew) Color.Transparent else MaterialTheme.colorScheme.primary,
        border = if (isNew) BorderStroke(BADGE_OUTLINE_WIDTH, vpnColors().accentInk) else null,
    ) {
        Text(
            text = text,
            style = if (isNew) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
            color = if (isNew) vpnColors().accentInk else MaterialTheme.colorScheme.onPrimary,
            fontWeight = if (isNew) FontWeight.SemiBold else null,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.xxs),
        )
    }
}

/**
 * The default inset equals the rows' start padding. Pass SettingsDividerIconInset under icon rows.
 * Padding only the start shortens the line from the left and leaves it flush with the right edge.
 */
@Composable
fun SettingsDivider(
    modifier: Modifier = Modifier,
    inset: Dp = VpnSpacing.lg,
) {
    HorizontalDivider(
        modifier = modifier.padding(start = inset),
        color = vpnColors().divider,
    )
}

/**
 * Shared label column: a title row with an optional badge, then an optional subtitle. Badge and
 * badgeStyle only matter when badge is non-null.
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
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f, fill = false) lets a short title take just its own width, so the badge
            // stays beside it. A long title is capped at the remaining width, so the badge is
            // never pushed out.
            Text(
                text = title,
                modifier = Modifier.weight(1f, fill = false),
                style = MaterialTheme.typography.titleMedium,
                color = titleColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Normal,
                autoSize =
                    TextAutoSize.StepBased(
                        minFontSize = 13.sp,
                        maxFontSize = 16.sp,
                        stepSize = 1.sp,
                    ),
            )
            // Because the row aligns to the top, this padding nudges the badge down to the title's
            // first line. New badges get xxs and filled badges half of xxs.
            if (badge != null) {
                Spacer(modifier = Modifier.width(VpnSpacing.sm))
                SettingsBadge(
                    text = badge,
                    style = badgeStyle,
                    modifier =
                        Modifier.padding(
                            top = if (badgeStyle == SettingsBadgeStyle.New) VpnSpacing.xxs else VpnSpacing.xxs / 2,
                        ),
                )
            }
        }
        // A null subtitle skips both the text and its top padding, so single-line rows keep their
        // height.
        if (subtitle != null) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = VpnSpacing.xxs),
                style = MaterialTheme.typography.bodyMedium,
                color = subtitleColor,
                maxLines = subtitleMaxLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
