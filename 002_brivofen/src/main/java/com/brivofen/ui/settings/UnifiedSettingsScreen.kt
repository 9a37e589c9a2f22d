/*
 * Renders the settings screen for three account states and picks the state from which optional
 * arguments the caller supplies. The scrolling column shows, in order: an owner-only profile
 * header, an Account group chosen by state, Preferences and Support groups that are the same for
 * every state, and an owner-only group with sign out and delete account. A local flag opens the
 * delete-account confirmation dialog, which is composed in the same Box after the scaffold. The
 * account-number row keeps the fetched full number in its own local state. It fetches the number
 * in a coroutine, shows it, and copies it on tap.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.SecretRowParams
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.components.SettingsInfoItem
import com.brivofen.ui.components.SettingsSectionHeader
import com.brivofen.ui.components.SettingsSecretRow
import com.brivofen.ui.components.dockClearance
import com.brivofen.ui.components.settingsRowActionSize
import com.brivofen.ui.components.settingsRowActionSlot
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.rememberClipboardCopier
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Visibility
import com.brivofen.ui.icons.VisibilityOff
import com.brivofen.ui.profile.ProfileHeader
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_auth_copied
import com.brivofen.ui.resources.auth_sign_in
import com.brivofen.ui.resources.end_pairing
import com.brivofen.ui.resources.profile_delete_account
import com.brivofen.ui.resources.settings_account
import com.brivofen.ui.resources.settings_account_number
import com.brivofen.ui.resources.settings_account_number_hide
import com.brivofen.ui.resources.settings_account_number_reveal
import com.brivofen.ui.resources.settings_app
import com.brivofen.ui.resources.settings_app_desc
import com.brivofen.ui.resources.settings_app_desc_tv
import com.brivofen.ui.resources.settings_family_devices
import com.brivofen.ui.resources.settings_family_devices_desc
import com.brivofen.ui.resources.settings_logout
import com.brivofen.ui.resources.settings_section_preferences
import com.brivofen.ui.resources.settings_section_support
import com.brivofen.ui.resources.settings_sign_in_desc
import com.brivofen.ui.resources.settings_signed_out_note
import com.brivofen.ui.resources.settings_support
import com.brivofen.ui.resources.settings_support_desc
import com.brivofen.ui.resources.settings_title
import com.brivofen.ui.resources.settings_vpn
import com.brivofen.ui.resources.settings_vpn_desc
import com.brivofen.ui.resources.settings_vpn_desc_tv
import com.brivofen.ui.scoped.pairedAccountLabel

/**
 * One settings surface for every account state. Composes the same rows in the
 * same order for every state.
 *
 * The Account group and the trailing destructive group are the ONLY places
 * account state diverges:
 *  - [SettingsAccountState.OWNER]: trial/referral header, account number,
 *    Configuration, Family devices, sign out, delete account.
 *  - [SettingsAccountState.SCOPED]: a read-only "Paired account" info row
 *    instead of the profile header, Family devices, end pairing.
 *  - [SettingsAccountState.SIGNED_OUT_RESTORED]: a "you're signed out" note,
 *    Sign in, Configuration and Family devices; no destructive group renders.
 */
@Composable
internal fun UnifiedSettingsScreen(
    isScoped: Boolean,
    ownerUserId: Long?,
    accountNumberMasked: String? = null,
    revealAccountNumber: (suspend () -> String?)? = null,
    isDeletingAccount: Boolean,
    deleteAccountError: String?,
    onLogout: () -> Unit,
    onDeleteAccount: (onSuccess: () -> Unit) -> Unit,
    onClearDeleteAccountError: () -> Unit,
    onSubscription: (() -> Unit)?,
    onNavigateToAppSettings: () -> Unit,
    onNavigateToVpnSettings: () -> Unit,
    onNavigateToSupport: () -> Unit,
    onOpenFamilyDevices: () -> Unit,
    onSignIn: (() -> Unit)? = null,
    trialSection: (@Composable (Modifier) -> Unit)? = null,
    referralSection: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Set to true only by the delete row's click. It is cleared either by the success callback
    // handed to onDeleteAccount or by dismissing the dialog, so a failed delete leaves the dialog
    // open.
    var showDeleteDialog by remember { mutableStateOf(false) }

    // A sign-in callback marks a signed-out restored session and wins over the
    // scoped flag; otherwise the session is scoped or the owner's.
    val accountState = when {
        // The order of checks matters: with onSignIn non-null and isScoped true, the state is
        // still SIGNED_OUT_RESTORED, not SCOPED.
        onSignIn != null -> SettingsAccountState.SIGNED_OUT_RESTORED
        isScoped -> SettingsAccountState.SCOPED
        else -> SettingsAccountState.OWNER
    }
    // The Box hosts both the scaffold and the delete dialog further down, so the dialog is
    // composed as a sibling drawn over the settings content.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // The scaffold hands back content padding, and the column applies it before its vertical
    // scroll so scrolled rows stay clear of the title bar.
    ScreenScaffold(title = stringResource(Res.string.settings_title)) { padding ->
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState()),
            ) {
                // Profile card only for the owner; scoped shows its own
                // paired-account label in the Account group instead.
                if (accountState == SettingsAccountState.OWNER) {
                    // onSubscription may be null and is passed through unchanged; the trial slot
                    // receives a Modifier from ProfileHeader.
                    ProfileHeader(
                        onSubscription = onSubscription,
                        trial = trialSection,
                    )
                    // The referral section renders directly under the profile header, and only
                    // when the caller provides one.
                    referralSection?.invoke()
                }

                SettingsSectionHeader(stringResource(Res.string.settings_account))
                // Exactly one Account group composes per state, under the same shared section
                // header.
                when (accountState) {
                    SettingsAccountState.OWNER ->
                        OwnerAccountGroup(accountNumberMasked, revealAccountNumber, onOpenFamilyDevices)
                    SettingsAccountState.SCOPED ->
                        ScopedAccountGroup(ownerUserId, onOpenFamilyDevices, onLogout)
                    // accountState is SIGNED_OUT_RESTORED only when onSignIn is non-null, so the
                    // empty fallback only satisfies the non-null parameter type and never replaces
                    // a real callback.
                    SettingsAccountState.SIGNED_OUT_RESTORED ->
                            SignedOutAccountGroup(onSignIn ?: {}, onOpenFamilyDevices)
                }

                SettingsSectionHeader(stringResource(Res.string.settings_section_preferences))
                SettingsGroup {
                    // Read once for the whole group and used to pick both the VPN and the app
                    // subtitle.
                    val isTv = LocalIsTv.current
                    SettingsClickableRow(
                        ClickableRowParams(
                            label = stringResource(Res.string.settings_vpn),
                            onClick = onNavigateToVpnSettings,
                            subtitle = if (isTv) {
                                stringResource(Res.string.settings_vpn_desc_tv)
                            } else {
                                stringResource(Res.string.settings_vpn_desc)
                            },
                        ),
                    )
                    SettingsDivider()
                    SettingsClickableRow(
                        ClickableRowParams(
                            label = stringResource(Res.string.settings_app),
                            onClick = onNavigateToAppSettings,
                            subtitle = if (isTv) {
                                stringResource(Res.string.settings_app_desc_tv)
                            } else {
                                stringResource(Res.string.settings_app_desc)
                            },
                        ),
                    )
                }

                // Support is identical for all three states.
                SettingsSectionHeader(stringResource(Res.string.settings_section_support))
                SettingsGroup {
                    SettingsClickableRow(
                        ClickableRowParams(
                            label = stringResource(Res.string.settings_support),
                            onClick = onNavigateToSupport,
                            subtitle = stringResource(Res.string.settings_support_desc),
                        ),
                    )
                }

                // Destructive group only for the owner. SCOPED's exit is the
                // end-pairing row above; SIGNED_OUT_RESTORED has no session
                // to leave.
                if (accountState == SettingsAccountState.OWNER) {
                    // Extra vertical gap that sets the sign-out and delete rows apart from the
                    // navigation groups above.
                    Spacer(Modifier.height(VpnSpacing.xxxl))
                    SettingsGroup {
                        SettingsClickableRow(
                            ClickableRowParams(
                                label = stringResource(Res.string.settings_logout),
                                onClick = onLogout,
                                labelColor = MaterialTheme.colorScheme.onSurface,
                                showChevron = false,
                            ),
                        )
                        // Delete account is not offered on TV, so a TV owner sees only the
                        // sign-out row in this group and no divider.
                        if (!LocalIsTv.current) {
                            SettingsDivider()
                            val deleteAccountLabel = stringResource(Res.string.profile_delete_account)
                            // Remembered without keys: the lambda writes through the
                            // showDeleteDialog state object, which is the same object on every
                            // recomposition, so it never goes stale.
                            val onDeleteClick = remember { { showDeleteDialog = true } }
                            SettingsClickableRow(
                                ClickableRowParams(
                                    label = deleteAccountLabel,
                                    labelColor = MaterialTheme.colorScheme.onErrorContainer,
                                    onClick = onDeleteClick,
                                    showChevron = false,
                                ),
                            )
                        }
                    }
                }

                // Clear the floating bottom dock on every route.
                Spacer(Modifier.height(dockClearance()))
            }
    }

    // Composed outside the scrolling column, so the dialog is unaffected by scroll position.
    if (showDeleteDialog) {
        // Re-created only when onDeleteAccount changes. The screen closes the dialog only through
        // the onSuccess callback it passes in, so while deleting or after an error the dialog
        // stays up.
        val onDeleteConfirm = remember(onDeleteAccount) { { onDeleteAccount { showDeleteDialog = false } } }
        val onDismiss =
            remember(onClearDeleteAccountError) {
                {
                    // Closing also clears the view-model error, so reopening the dialog does not
                    // show a stale message.
                    showDeleteDialog = false
                    onClearDeleteAccountError()
                }
            }
        // isDeleting and error come straight from the caller, so the dialog reflects progress and
        // failure without local copies.
        DeleteAccountDialog(
            onConfirm = onDeleteConfirm,
            onDismiss = onDismiss,
            isDeleting = isDeletingAccount,
            error = deleteAccountError,
        )
    }
    }
}

/** OWNER Account group: account number + Configuration + Family devices. */
@Composable
private fun OwnerAccountGroup(
    accountNumberMasked: String?,
    revealAccountNumber: (suspend () -> String?)?,
    onOpenFamilyDevices: () -> Unit,
) {
    // The account-number row and its divider appear together only when a masked number exists.
    // Without it, Configuration becomes the first row and there is no leading divider.
    SettingsGroup {
        if (accountNumberMasked != null) {
            AccountNumberRow(
                masked = accountNumberMasked,
                revealAccountNumber = revealAccountNumber,
            )
            SettingsDivider()
        }
        ConfigurationRow()
        SettingsDivider()
        SettingsClickableRow(
            ClickableRowParams(
                label = stringResource(Res.string.settings_family_devices),
                subtitle = stringResource(Res.string.settings_family_devices_desc),
                onClick = onOpenFamilyDevices,
            ),
        )
    }
}

/** SCOPED Account group: paired-account label + Family devices + end pairing. */
@Composable
private fun ScopedAccountGroup(
    ownerUserId: Long?,
    onOpenFamilyDevices: () -> Unit,
    onEndPairing: () -> Unit,
) {
    // This group has no account-number or Configuration rows, unlike the owner and signed-out
    // groups.
    SettingsGroup {
        // Read-only paired-account info (nothing to edit) + the only exit:
        // end pairing.
        SettingsInfoItem(label = pairedAccountLabel(ownerUserId), value = "")
        SettingsDivider()
        SettingsClickableRow(
            ClickableRowParams(
                label = stringResource(Res.string.settings_family_devices),
                subtitle = stringResource(Res.string.settings_family_devices_desc),
                onClick = onOpenFamilyDevices,
            ),
        )
        SettingsDivider()
        // This row calls the onLogout passed in by UnifiedSettingsScreen; for a scoped session,
        // ending the pairing is its sign-out path.
        SettingsClickableRow(
            ClickableRowParams(
                label = stringResource(Res.string.end_pairing),
                onClick = onEndPairing,
                labelColor = MaterialTheme.colorScheme.onSurface,
                showChevron = false,
            ),
        )
    }
}

/**
 * SIGNED_OUT_RESTORED Account group: a "you're signed out" callout +
 * Sign in, then Configuration and Family devices as for OWNER.
 */
@Composable
private fun SignedOutAccountGroup(
    onSignIn: () -> Unit,
    onOpenFamilyDevices: () -> Unit,
) {
    // The callout sits above and outside the group card, padded to line up with the group's
    // horizontal inset.
    SettingsInfoCallout(
        text = stringResource(Res.string.settings_signed_out_note),
        modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
    )
    SettingsGroup {
        SettingsClickableRow(
            ClickableRowParams(
                label = stringResource(Res.string.auth_sign_in),
                subtitle = stringResource(Res.string.settings_sign_in_desc),
                onClick = onSignIn,
            ),
        )
        SettingsDivider()
        ConfigurationRow()
        SettingsDivider()
        SettingsClickableRow(
            ClickableRowParams(
                label = stringResource(Res.string.settings_family_devices),
                subtitle = stringResource(Res.string.settings_family_devices_desc),
                onClick = onOpenFamilyDevices,
            ),
        )
    }
}

/**
 * Shows the masked account number. Tapping the row fetches the full number (or reuses one already
 * fetched), shows it and copies it. The eye button only toggles between masked and full without
 * copying. With no revealAccountNumber, neither action exists and the row only shows the masked
 * value.
 */
@Composable
private fun AccountNumberRow(
    masked: String,
    revealAccountNumber: (suspend () -> String?)?,
) {
    // Null means masked. Holds the full number after a successful fetch, until the eye hides it
    // again.
    var revealed by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val copier = rememberClipboardCopier()
    val label = stringResource(Res.string.settings_account_number)
    // Displayed value, by priority: the "copied" text while the copier reports copied, otherwise
    // the revealed number, otherwise the masked one.
    SettingsSecretRow(
        SecretRowParams(
            label = label,
            valueText = if (copier.copied) stringResource(Res.string.account_auth_copied) else revealed ?: masked,
            onClick =
                revealAccountNumber
                    // Remembered on scope, the reveal lambda and the copier so
                    // the click lambda keeps its identity across recompositions.
                    ?.let { reveal ->
                        remember(scope, reveal, copier) {
                            {
                                scope.launch {
                                    // A number already revealed is reused, so a second tap copies
                                    // again without fetching. If the fetch returns null, nothing
                                    // is shown or copied.
                                    val full = revealed ?: reveal()
                                    if (full != null) {
                                        revealed = full
                                        // The number is revealed before it is copied, so when the
                                        // copied state ends the row shows the full number, not the
                                        // mask.
                                        copier.copy(full)
                                    }
                                }
                            }
                        }
                    },
        ),
    ) {
        // Eye only when there's a number source to reveal from.
        if (revealAccountNumber != null) {
            // The icon and its description follow revealed: "hide" while the full number shows,
            // "reveal" while masked.
            RevealEyeButton(
                revealed = revealed != null,
                contentDescription =
                    stringResource(
                        if (revealed != null) {
                            Res.string.settings_account_number_hide
                        } else {
                            Res.string.settings_account_number_reveal
                        },
                    ),
                onToggle =
                    remember(scope, revealAccountNumber) {
                        {
                            // Hiding only clears local state and never calls the fetch. Showing
                            // always fetches, since at that point there is no cached value to
                            // reuse.
                            if (revealed != null) {
                                revealed = null
                            } else {
                                scope.launch {
                                    val full = revealAccountNumber()
                                    // A null result keeps the row masked, so a failed fetch leaves
                                    // the eye in its reveal state.
                                    if (full != null) revealed = full
                                }
                            }
                        }
                    },
            )
        } else {
            // No eye — hold the trailing-slot width so the row lines up with
            // its siblings.
            Spacer(Modifier.width(settingsRowActionSlot))
        }
    }
}

/** Show/hide toggle for a settings private-info row. */
@Composable
internal fun RevealEyeButton(
    revealed: Boolean,
    contentDescription: String,
    onToggle: () -> Unit,
) {
    // The icon shows the current state (crossed-out eye while revealed), and the button box uses
    // the shared row action size so it fills the trailing slot.
    IconButton(onClick = onToggle, modifier = Modifier.size(settingsRowActionSize)) {
        Icon(
            imageVector = if (revealed) HugeIcons.VisibilityOff else HugeIcons.Visibility,
            contentDescription = contentDescription,
            modifier = Modifier.size(VpnIconSize.md),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
