package com.brivofen.ui.multihop.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import com.brivofen.data.CountryLocalization
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.data.server.CountryAvailability
import com.brivofen.ui.components.VpnSearchBar
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.icons.ArrowLeft01
import com.brivofen.ui.icons.Cancel01
import com.brivofen.ui.icons.Global
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.multihop.WizardStep
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.cd_back
import com.brivofen.ui.resources.cd_close
import com.brivofen.ui.resources.multihop_step_entry_desc
import com.brivofen.ui.resources.multihop_step_entry_title
import com.brivofen.ui.resources.multihop_step_exit_title
import com.brivofen.ui.resources.multihop_step_progress
import com.brivofen.ui.resources.search_placeholder
import com.brivofen.ui.servers.components.CircularFlag
import com.brivofen.util.countryCodeToFlag

/**
 * This sets both the number of progress bars and the "of N" value in the step text.
 */
private const val TOTAL_STEPS = 2

private const val GLOBE_ACCENT_ALPHA = 0.2f

/**
 * The 44dp tile inside the 56dp box leaves 6dp on every side. The 28dp badge, placed in a corner
 * of the box, overlaps the tile, and the notch is cut around it.
 */
private val WizardIconBox = 56.dp
private val WizardIconTile = 44.dp
private val WizardEntryBadge = 28.dp

// ── Wizard sheet ──────────────────────────────────────────────────────────────

// Fixed height: avoids jumps when step (entry/exit) or dynamic search results change height.
// Sheet occupies 92% of the available height.
private const val SHEET_FRACTION = 0.92f

@Composable
fun MultiHopWizardSheet(
    step: WizardStep,
    countries: List<CountryAvailability>,
    pendingEntry: String?,
    onDismiss: () -> Unit,
    onBack: () -> Unit,
    onSelectEntry: (String) -> Unit,
    onSelectExit: (String) -> Unit,
    onLockedCountry: () -> Unit,
) {
    // Returning before `remember` takes the query state out of composition. Reopening the sheet
    // therefore always starts with an empty search.
    if (step == WizardStep.None) return

    // Search query is reset when hosted in a sheet: each new sheet is a "fresh start".
    var query by remember { mutableStateOf("") }
    val reduced = LocalReducedMotion.current

    // None has already returned, so the else branch is always Exit. The index is 1-based to match
    // the "1 of 2" text and the bar fill test.
    val stepIndex = if (step == WizardStep.Entry) 1 else 2
    // Exclude the chosen entry country from the exit list (exit != entry).
    // The query is matched against both the country code and the localized name.
    val filteredCountries =
        remember(countries, step, pendingEntry, query) {
            // Only the Exit step drops the chosen entry country. On Entry nothing is excluded.
            val baseExcluded = if (step == WizardStep.Exit) pendingEntry else null
            countries
                .asSequence()
                .filter { it.countryCode != baseExcluded }
                .filter {
                    // A blank or whitespace-only query shows every country. A non-blank query is
                    // matched untrimmed, so surrounding spaces take part in the match.
                    query.isBlank() ||
                        it.countryCode.contains(query, ignoreCase = true) ||
                        CountryLocalization
                            .localized(it.countryCode)
                            .contains(query, ignoreCase = true)
                }.toList()
        }

    // The sheet surface is drawn by the design-system BottomSheetContainer.
    com.brivofen.ui.components.BottomSheetContainer(
        onDismiss = onDismiss,
    ) {
        // The fixed fraction keeps the sheet height constant while the step or the result count
        // changes. The list below absorbs the difference.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(SHEET_FRACTION),
            horizontalAlignment = Alignment.Start,
        ) {
            val vpnLayout = com.brivofen.ui.designsystem.vpnAdaptive()

            // Header bar (ArrowLeft | bars + step | X) + step intro below it.
            // On compact height the intro icon is hidden.
            WizardHeader(
                stepIndex = stepIndex,
                canGoBack = step == WizardStep.Exit,
                onBack = onBack,
                onClose = onDismiss,
            )
            // The same small gap on every height separates the header from the intro.
            Spacer(Modifier.height(VpnSpacing.sm))
            // Step intro (icon + caption) — swaps on step change:
            // slide + fade, or a plain fade with reduced motion.
            AnimatedContent(
                targetState = step,
                transitionSpec = {
                    if (reduced) {
                        (fadeIn(fadeSpec(280, reduced)) togetherWith
                            fadeOut(fadeSpec(160, reduced)))
                            .using(SizeTransform(clip = false) { _, _ -> snap() })
                    } else {
                        // Equal or increasing ordinal counts as forward. Forward content enters
                        // from +width/6 and the old content leaves to −width/6; going back mirrors
                        // this. For a 360px-wide intro that is a 60px shift.
                        val dir = if (targetState.ordinal >= initialState.ordinal) 1 else -1
                        val slide = tween<androidx.compose.ui.unit.IntOffset>(
                            280,
                            0,
                            AnimationConstants.Easings.inOut,
                        )
                        (
                            (slideInHorizontally(slide) { width -> dir * width / 6 } +
                                fadeIn(tween(280, 0, AnimationConstants.Easings.out))) togetherWith
                                (fadeOut(tween(160, 0, AnimationConstants.Easings.out)) +
                                    slideOutHorizontally(slide) { width -> -dir * width / 6 })
                        ).using(SizeTransform(clip = false))
                    }
                },
                label = "wizard-step",
            ) { s ->
                WizardIntro(step = s, pendingEntry = pendingEntry)
            }

            // Compact height gets the smaller gap here and below the search bar. The intro icon is
            // also hidden there, to free vertical space.
            Spacer(Modifier.height(if (vpnLayout.isCompactHeight) VpnSpacing.sm else VpnSpacing.lg))
            VpnSearchBar(
                query = query,
                onQueryChange = { query = it },
                placeholder = stringResource(Res.string.search_placeholder),
                modifier = Modifier.padding(horizontal = VpnScreenPadding.horizontal()),
            )
            // Smaller gap between search and the list on compact height.
            Spacer(Modifier.height(if (vpnLayout.isCompactHeight) VpnSpacing.sm else VpnSpacing.lg))

            // The weight gives the list whatever height remains, so it scrolls inside the fixed
            // sheet instead of growing it.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = VpnSpacing.xxl),
            ) {
                // On Exit, pendingEntry is already excluded from filteredCountries.
                item {
                }
                // Country codes serve as item keys and must be unique. LazyColumn throws on
                // duplicate keys.
                itemsIndexed(
                    items = filteredCountries,
                    key = { _, country -> country.countryCode },
                ) { index, country ->
                    CountryRow(
                        index = index,
                        country = country,
                        filteredCountries = filteredCountries,
                        onLockedCountry = onLockedCountry,
                        step = step,
                        onSelectEntry = onSelectEntry,
                        onSelectExit = onSelectExit,
                    )
                }
            }
        }
    }
}

/** One country of the wizard list; a divider follows every row but the last. */
@Composable
private fun CountryRow(
    index: Int,
    country: CountryAvailability,
    filteredCountries: List<CountryAvailability>,
    onLockedCountry: () -> Unit,
    step: WizardStep,
    onSelectEntry: (String) -> Unit,
    onSelectExit: (String) -> Unit,
) {
    val select = remember(country, onLockedCountry, step, onSelectEntry, onSelectExit) {
        CountrySelectAction(country, onLockedCountry, step, onSelectEntry, onSelectExit)
    }
    CountryPickerRow(
        countryCode = country.countryCode,
        onClick = select,
        showDivider = index < filteredCountries.lastIndex,
    )
}

/**
 * Full header bar of the wizard sheet: back (on Exit) | wizard progress bars
 * (1 of 2 … 2 of 2) | X, all in one row.
 */
@Composable
private fun WizardHeader(
    stepIndex: Int,
    canGoBack: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    val vpnColors = com.brivofen.ui.designsystem.vpnColors()
    val reduced = LocalReducedMotion.current
    // In RTL the progress fill grows from its leading edge —
    // pivot THERE, or the bar fills backwards.
    val leadingOrigin = if (LocalLayoutDirection.current == LayoutDirection.Rtl) 1f else 0f
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Back (on Entry: an empty 36dp placeholder)
        Box(
            modifier =
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(enabled = canGoBack, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            if (canGoBack) {
                Icon(
                    imageVector = HugeIcons.ArrowLeft01,
                    contentDescription = stringResource(Res.string.cd_back),
                    modifier = Modifier.size(22.dp),
                    // Plain onSurface icon, not an accent element (like X on the right).
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        }

        Spacer(Modifier.width(8.dp))

        // ── Step progress ──────────────────────────────────────────────
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            repeat(TOTAL_STEPS) { idx ->
                // Filled bars are the steps up to and including the current one.
                val fill by animateFloatAsState(
                    targetValue = if (idx < stepIndex) 1f else 0f,
                    animationSpec = tweenOrSnap(320, reduced),
                    label = "wizard-bar-$idx",
                )
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .height(3.dp)
                            .clip(CircleShape)
                            .background(vpnColors.switchTrackOff),
                ) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    // Scaling in the graphics layer animates the fill without
                                    // re-measuring the bar. At 0 the fill is not visible at all.
                                    scaleX = fill
                                    transformOrigin = TransformOrigin(leadingOrigin, 0.5f)
                                }.clip(CircleShape)
                                .background(vpnColors.accent),
                    )
                }
            }
        }

        Spacer(Modifier.width(8.dp))
        // "1 of 2" next to the progress — compact indication of where we are
        Text(
            text = stringResource(Res.string.multihop_step_progress, stepIndex, TOTAL_STEPS),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.width(8.dp))

        // ── Close (X) ────────────────────────────────────────────────────
        Box(
            modifier =
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = HugeIcons.Cancel01,
                contentDescription = stringResource(Res.string.cd_close),
                modifier = Modifier.size(22.dp),
                // Same onSurface tint as the Back button above.
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * Step intro inside the sheet content: icon (globe on Entry, globe +
 * chosen entry country flag badge on Exit) + title + (on Entry — helper line;
 * on Exit — the localized entry country name). The icon is hidden on compact height.
 */
@Composable
private fun WizardIntro(
    step: WizardStep,
    pendingEntry: String?,
) {
    val title =
        when (step) {
            WizardStep.Entry -> stringResource(Res.string.multihop_step_entry_title)
            WizardStep.Exit -> stringResource(Res.string.multihop_step_exit_title)
            // This branch only keeps the `when` exhaustive. The sheet never composes with None.
            WizardStep.None -> ""
        }
    // Entry country is resolved to a localized name.
    val entryName = pendingEntry?.let { rememberLocalizedCountryOnly(it) }
    val vpnLayout = com.brivofen.ui.designsystem.vpnAdaptive()

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = VpnScreenPadding.horizontal(), vertical = 0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // On compact height the globe/flag icon is hidden (height is scarce).
        // Intro text is displayed everywhere.
        if (!vpnLayout.isCompactHeight) {
            WizardIcon(step, pendingEntry)
            Spacer(Modifier.height(VpnSpacing.md))
        }
        // Step title explains what this step is for.
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // Entry — helper line; Exit — the chosen entry country.
        if (step == WizardStep.Entry) {
            Spacer(Modifier.height(VpnSpacing.xs))
            Text(
                text = stringResource(Res.string.multihop_step_entry_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        } else if (entryName != null) {
            Spacer(Modifier.height(VpnSpacing.xs))
            Text(
                text = entryName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Globe icon in a 56dp box (tinted accent tile + accent-ink globe); on Exit, the entry
 * country's flag sits at the bottom start corner, like an avatar badge,
 * so that it's clear which country the path goes through.
 */
@Composable
private fun WizardIcon(
    step: WizardStep,
    pendingEntry: String?,
) {
    val vpnColors = com.brivofen.ui.designsystem.vpnColors()
    // The badge appears only on Exit and only once an entry country is known. Otherwise the tile
    // is drawn without a notch.
    val entryBadge = pendingEntry?.takeIf { step == WizardStep.Exit }
    // For the 28dp badge this gives a 7dp corner. The badge shape and the notch radius use the
    // same value.
    val badgeCorner = WizardEntryBadge * 0.25f
    // The tile gets a notch around the flag badge.
    val badgeGap = notchGapFor(WizardEntryBadge)
    Box(modifier = Modifier.size(WizardIconBox), contentAlignment = Alignment.Center) {
        Box(
            modifier =
                Modifier
                    .size(WizardIconTile)
                    .then(
                        if (entryBadge != null) {
                            // Notch in tile coordinates: a cut enlarged by `badgeGap` around the badge
                            // (tile at center, badge at BottomStart ⇒ in the RIGHT corner on RTL).
                            Modifier.notchedBy(
                                cornerRadius = badgeCorner + badgeGap,
                            ) {
                                // The tile is centred in the box, so its origin sits `inset` from
                                // the box edge: (56 − 44) / 2 = 6dp on each side. The badge rect
                                // is moved by −inset to land in tile coordinates.
                                val inset = (WizardIconBox - WizardIconTile) / 2
                                val badgeStart =
                                    if (layoutDirection == LayoutDirection.Ltr) {
                                        0.dp
                                    } else {
                                        WizardIconBox - WizardEntryBadge
                                    }
                                // In LTR the badge starts at 0dp, so `left` = 0 − 6 − gap and the
                                // cut reaches past the tile's start edge. In RTL the badge starts
                                // at 56 − 28 = 28dp, giving `left` = 28 − 6 − gap = 22dp − gap.
                                val left = (badgeStart - inset - badgeGap).toPx()
                                // The badge is aligned to the bottom, so its top is 56 − 28 = 28dp
                                // in the box. In tile coordinates that is 28 − 6 = 22dp, minus the
                                // gap.
                                val top = (
                                    WizardIconBox - WizardEntryBadge - inset - badgeGap
                                ).toPx()
                                // The cut is the 28dp badge grown by `badgeGap` on every side, so
                                // it is square with side 28dp + 2 × gap.
                                val side = (WizardEntryBadge + badgeGap * 2).toPx()
                                Rect(left, top, left + side, top + side)
                            }
                        } else {
                            Modifier
                        },
                    ).clip(VpnRadius.unifiedShape)
                    .background(vpnColors.accent.copy(alpha = GLOBE_ACCENT_ALPHA))
                    .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = HugeIcons.Global,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = vpnColors.accentInk,
            )
        }
        // The badge is declared after the tile in the same Box, so it draws on top of the tile.
        if (entryBadge != null) {
            // Rounded-square flag badge nested into the notch of the tile.
            CircularFlag(
                flag = countryCodeToFlag(entryBadge),
                modifier = Modifier.align(Alignment.BottomStart),
                width = WizardEntryBadge,
                height = WizardEntryBadge,
                shape = RoundedCornerShape(badgeCorner),
            )
        }
    }
}

// ── Shared items ────────────────────────────────────────────────────────

@Composable
internal fun SectionLabel(text: String) {
    // Section label — titleSmall SemiBold in onSurface.
    Text(
        text = text,
        modifier =
            Modifier.padding(
                start = VpnScreenPadding.sectionHeaderStart(),
                top = VpnSpacing.sm,
                end = VpnScreenPadding.horizontal(),
                bottom = VpnSpacing.sm,
            ),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}
