/*
 * Builds the settings screen and picks one of three account layouts from its inputs: a non-null
 * sign-in callback means a signed-out restored guest, otherwise the scoped flag selects the
 * paired-device layout, otherwise the owner layout. The chosen state decides whether the profile
 * header, referral entry and logout/delete block appear, and which private account group is drawn.
 * The preference and support groups are the same in all three layouts. Every navigation and
 * account action comes in as a callback, so the only local state is the delete-dialog flag here
 * and, inside the account-number row, the revealed number and the clipboard status. The
 * account-number row fetches the full number through a suspend callback, both to reveal it and to
 * copy it.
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
import androidx.compose.ui.Modifier
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.SecretRowParams
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.components.SettingsInfoItem
import com.brivofen.ui.components.SettingsSecretRow
import com.brivofen.ui.components.SettingsSectionHeader
import com.brivofen.ui.components.settingsRowActionSize
import com.brivofen.ui.components.settingsRowActionSlot
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.rememberClipboardCopier
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.visibility
import com.brivofen.ui.icons.visibilityOff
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
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * isDeletingAccount and deleteAccountError are used only by the delete dialog. onLogout is shared:
 * the owner's Logout row and the scoped End pairing row both call it.
 */
@Composable
fun UnifiedSettingsScreen(
    isScoped: Boolean,
    ownerUserId: Long?,
    accountNumberMasked: String? = null,
    revealAccountNumber: (suspend () -> String)? = null,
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
    // Non-null when signed out (restored guest): shows the signed-out account group
    // with a Sign-in row instead of the owner or scoped group.
    onSignIn: (() -> Unit)? = null,
    // Referral entry rendered directly under the profile hero on the owner surface.
    referralSection: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The flag is plain remember state, so it resets when the screen leaves composition. It lives
    // at this level so the dialog, drawn last in the Box, sits above the whole scaffold.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // The order of the checks matters because onSignIn is tested first. For example, isScoped =
    // true with a non-null onSignIn still gives SIGNED_OUT_RESTORED, so the scoped flag is only
    // consulted when no sign-in callback is passed.
    val accountState = when {
        onSignIn != null -> SettingsAccountState.SIGNED_OUT_RESTORED
        isScoped -> SettingsAccountState.SCOPED
        else -> SettingsAccountState.OWNER
    }

    Box(modifier.fillMaxSize()) {
        ScreenScaffold(
            title = stringResource(Res.string.settings_title),
        ) { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Only the owner gets the profile hero and the referral slot. A null
                // referralSection draws nothing and leaves no gap.
                if (accountState == SettingsAccountState.OWNER) {
                    ProfileHeader(
                        onSubscription = onSubscription,
                    )
                    referralSection?.invoke()
                }

                SettingsSectionHeader(stringResource(Res.string.settings_account))
                // Each state draws its own group, and each group opens its own SettingsGroup, so
                // the single section header above serves all three.
                when (accountState) {
                    SettingsAccountState.OWNER ->
                        OwnerAccountGroup(
                            accountNumberMasked = accountNumberMasked,
                            revealAccountNumber = revealAccountNumber,
                            onOpenFamilyDevices = onOpenFamilyDevices,
                        )

                    // In the scoped state the End pairing row is wired to onLogout. The owner-only
                    // logout block further down is skipped, so that row is the only place a scoped
                    // user reaches onLogout.
                    SettingsAccountState.SCOPED ->
                        ScopedAccountGroup(
                            ownerUserId = ownerUserId,
                            onOpenFamilyDevices = onOpenFamilyDevices,
                            onEndPairing = onLogout,
                        )

                    // This branch is reached only when onSignIn is non-null. The empty fallback is
                    // there only because the compiler cannot carry that null check through
                    // accountState.
                    SettingsAccountState.SIGNED_OUT_RESTORED ->
                        SignedOutAccountGroup(
                            onSignIn = onSignIn ?: {},
                            onOpenFamilyDevices = onOpenFamilyDevices,
                        )
                }

                SettingsSectionHeader(stringResource(Res.string.settings_section_preferences))
                SettingsGroup {
                    // On TV, the rows use the TV-specific descriptions.
                    val isTv = LocalIsTv.current
                    // Both rows read the same isTv value, so the VPN and App descriptions always
                    // switch together.
                    SettingsClickableRow(
                        item =
                            ClickableRowParams(
                                text = stringResource(Res.string.settings_vpn),
                                onClick = onNavigateToVpnSettings,
                                description =
                                    if (isTv) {
                                        stringResource(Res.string.settings_vpn_desc_tv)
                                    } else {
                                        stringResource(Res.string.settings_vpn_desc)
                                    },
                            ),
                    )
                    // Dividers go only between rows, never after the last one, and the other
                    // groups follow the same pattern.
                    SettingsDivider()
                    SettingsClickableRow(
                        item =
                            ClickableRowParams(
                                text = stringResource(Res.string.settings_app),
                                onClick = onNavigateToAppSettings,
                                description =
                                    if (isTv) {
                                        stringResource(Res.string.settings_app_desc_tv)
                                    } else {
                                        stringResource(Res.string.settings_app_desc)
                                    },
                            ),
                    )
                }

                SettingsSectionHeader(stringResource(Res.string.settings_section_support))
                SettingsGroup {
                    SettingsClickableRow(
                        item =
                            ClickableRowParams(
                                text = stringResource(Res.string.settings_support),
                                onClick = onNavigateToSupport,
                                description = stringResource(Res.string.settings_support_desc),
                            ),
                    )
                }

                // Logout and Delete account are shown only for the owner. The scoped state ends
                // pairing from its own account row, and the signed-out state shows neither action.
                if (accountState == SettingsAccountState.OWNER) {
                    // The extra xxxl gap sets the account actions apart from the navigation groups
                    // above.
                    Spacer(Modifier.height(VpnSpacing.xxxl))
                    SettingsGroup {
                        // Logout, and Delete account behind a confirm dialog.
                        SettingsClickableRow(
                            item =
                                ClickableRowParams(
                                    text = stringResource(Res.string.settings_logout),
                                    onClick = onLogout,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    showChevron = false,
                                ),
                        )
                        // Account deletion isn't offered on TV.
                        if (!LocalIsTv.current) {
                            SettingsDivider()
                            // Tapping this row only raises the confirmation flag; onDeleteAccount
                            // is never called directly from the row.
                            SettingsClickableRow(
                                item =
                                    ClickableRowParams(
                                        text = stringResource(Res.string.profile_delete_account),
                                        onClick = { showDeleteDialog = true },
                                        color = MaterialTheme.colorScheme.onErrorContainer,
                                        showChevron = false,
                                    ),
                            )
                        }
                    }
                }

                // Scroll past the floating dock so the last rows aren't hidden behind it.
                Spacer(Modifier.height(com.brivofen.ui.components.dockClearance()))
            }
        }

        // onConfirm passes onDeleteAccount a success callback that clears the flag. The dialog
        // therefore stays open, fed with isDeletingAccount and deleteAccountError, until the
        // caller reports success. Dismissing closes it and calls onClearDeleteAccountError, so the
        // next time the dialog opens it shows no stale message.
        if (showDeleteDialog) {
            DeleteAccountDialog(
                onConfirm = { onDeleteAccount { showDeleteDialog = false } },
                onDismiss = {
                    showDeleteDialog = false
                    onClearDeleteAccountError()
                },
                isDeleting = isDeletingAccount,
                error = deleteAccountError,
            )
        }
    }
}

/**
 * Owner ACCOUNT group: account number row (when known), Configuration, Family devices.
 * No Sign-in row and no End pairing row.
 */
@Composable
private fun OwnerAccountGroup(
    accountNumberMasked: String?,
    revealAccountNumber: (suspend () -> String)?,
    onOpenFamilyDevices: () -> Unit,
) {
    SettingsGroup {
        // When no masked number is known, the row and its trailing divider are skipped together.
        // The group then starts with Configuration, with no leading divider.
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
            item =
                ClickableRowParams(
                    text = stringResource(Res.string.settings_family_devices),
                    onClick = onOpenFamilyDevices,
                    description = stringResource(Res.string.settings_family_devices_desc),
                ),
        )
    }
}

/**
 * SCOPED ACCOUNT group: paired-account info, Family devices, and the End pairing row.
 * No Sign-in row, no Configuration row.
 */
@Composable
private fun ScopedAccountGroup(
    ownerUserId: Long?,
    onOpenFamilyDevices: () -> Unit,
    onEndPairing: () -> Unit,
) {
    SettingsGroup {
        // The owner id is passed to pairedAccountLabel as is, even when null. This row is
        // informational only and has no click action.
        SettingsInfoItem(
            label = pairedAccountLabel(ownerUserId),
            value = "",
        )
        SettingsDivider()
        SettingsClickableRow(
            item =
                ClickableRowParams(
                    text = stringResource(Res.string.settings_family_devices),
                    onClick = onOpenFamilyDevices,
                    description = stringResource(Res.string.settings_family_devices_desc),
                ),
        )
        SettingsDivider()
        // The row uses the same styling as the owner Logout row, onSurface colour and no chevron,
        // which sets it apart from the navigation rows that show a chevron.
        SettingsClickableRow(
            item =
                ClickableRowParams(
                    text = stringResource(Res.string.end_pairing),
                    onClick = onEndPairing,
                    color = MaterialTheme.colorScheme.onSurface,
                    showChevron = false,
                ),
        )
    }
}

/**
 * SIGNED-OUT ACCOUNT group: an info note at the top, the Sign-in row, Configuration,
 * and Family devices. No End pairing row.
 */
@Composable
private fun SignedOutAccountGroup(
    onSignIn: () -> Unit,
    onOpenFamilyDevices: () -> Unit,
) {
    // The callout is placed outside the group card, so it carries its own lg horizontal and sm
    // vertical padding.
    SettingsInfoCallout(
        text = stringResource(Res.string.settings_signed_out_note),
        modifier =
            Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
    )
    SettingsGroup {
        SettingsClickableRow(
            item =
                ClickableRowParams(
                    text = stringResource(Res.string.auth_sign_in),
                    onClick = onSignIn,
                    description = stringResource(Res.string.settings_sign_in_desc),
                ),
        )
        SettingsDivider()
        ConfigurationRow()
        SettingsDivider()
        SettingsClickableRow(
            item =
                ClickableRowParams(
                    text = stringResource(Res.string.settings_family_devices),
                    onClick = onOpenFamilyDevices,
                    description = stringResource(Res.string.settings_family_devices_desc),
                ),
        )
    }
}

/**
 * The owner settings "Account number" row, built on [SettingsSecretRow]. It shows the
 * masked number, or the full number once revealed with the eye button; the row action
 * copies the number. Without [revealAccountNumber] the eye is replaced by an empty slot.
 */
@Suppress("LongMethod")
@Composable
private fun AccountNumberRow(
    masked: String,
    revealAccountNumber: (suspend () -> String)?,
) {
    // A null value means the masked form is shown. It holds the full number only after a reveal
    // fetch completes, and is forgotten when the row leaves composition.
    var revealed by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val copier = rememberClipboardCopier()
    val label = stringResource(Res.string.settings_account_number)
    // The displayed text follows a fixed priority: the copied confirmation while copier.copied is
    // true, then the revealed number, then the masked one.
    val value =
        if (copier.copied) {
            stringResource(Res.string.account_auth_copied)
        } else {
            revealed ?: masked
        }
    // onToggle is the copy action and is null whenever revealAccountNumber is null, so without a
    // reveal callback the row offers no copy either.
    SettingsSecretRow(
        item =
            SecretRowParams(
                title = label,
                value = value,
                onToggle = revealAccountNumber?.let { reveal ->
                    {
                        // The copy reuses the revealed number when there is one. Otherwise it
                        // calls reveal() only for the copy and does not store the result. So
                        // copying while masked leaves the row masked, apart from the temporary
                        // copied message.
                        scope.launch {
                            val number = revealed ?: reveal()
                            copier.copy(number)
                        }
                        // The explicit Unit makes the lambda return Unit rather than the Job that
                        // launch returns.
                        Unit
                    }
                },
            ),
    ) {
        // This trailing slot holds the eye button when a reveal callback exists; otherwise it
        // holds an empty spacer.
        if (revealAccountNumber != null) {
            // The icon state and the content description both come from revealed. The description
            // names what the next tap will do: hide while revealed, reveal while masked.
            val isRevealed = revealed != null
            val contentDescription =
                stringResource(
                    if (revealed != null) {
                        Res.string.settings_account_number_hide
                    } else {
                        Res.string.settings_account_number_reveal
                    },
                )
            RevealEyeButton(
                revealed = isRevealed,
                contentDescription = contentDescription,
                onToggle = {
                    if (revealed != null) {
                        // Hiding is local and immediate; it calls nothing and the next reveal
                        // fetches the number again.
                        revealed = null
                    } else {
                        // Revealing is asynchronous, so the eye keeps its open icon until the call
                        // returns and sets revealed. For example: tap while masked, then fetch,
                        // then the full number and struck eye appear; tap again and the row is
                        // masked.
                        scope.launch { revealed = revealAccountNumber() }
                    }
                },
            )
        } else {
            // Without a reveal callback this reserves a trailing slot of settingsRowActionSlot
            // width, where the eye would otherwise sit.
            Spacer(Modifier.width(settingsRowActionSlot))
        }
    }
}

/**
 * The eye toggle at the end of [AccountNumberRow]: a [settingsRowActionSize] icon button
 * showing the struck eye while revealed and the open eye otherwise.
 */
@Composable
internal fun RevealEyeButton(
    revealed: Boolean,
    contentDescription: String,
    onToggle: () -> Unit,
) {
    // The button's touch target is settingsRowActionSize, while the glyph inside it is drawn at
    // VpnIconSize.md.
    IconButton(onClick = onToggle, modifier = Modifier.size(settingsRowActionSize)) {
        Icon(
            imageVector = if (revealed) HugeIcons.visibilityOff else HugeIcons.visibility,
            contentDescription = contentDescription,
            modifier = Modifier.size(VpnIconSize.md),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
