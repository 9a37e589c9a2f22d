/*
 * Builds a scrollable settings screen whose account section takes one of three layouts, chosen
 * from the caller's arguments: a restored phone that is signed out, a paired scoped device, or an
 * owner account. The top-level composable works out that state on each composition. It then stacks
 * the account, preferences and support groups in a column inside ScreenScaffold, and adds the
 * owner-only header, referral slot, logout row and delete row. Whether the delete-account dialog
 * is showing is local remembered state, and the dialog is drawn over the scaffold. The caller's
 * onDeleteAccount gets a callback that closes the dialog. The account number row keeps any
 * revealed value to itself and fetches it through a suspend hook in a scope tied to the
 * composition.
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
 * Unified settings screen.
 *
 * Owner mode renders the profile header and the referral section (see
 * [com.brivofen.ui.profile.ProfileHeader]).
 */
@Composable
fun UnifiedSettingsScreen(
    isScoped: Boolean,
    ownerUserId: Long?,
    /**
     * Masked account number rendered inline in the Account group; null hides the row.
     */
    accountNumberMasked: String? = null,
    /**
     * Suspend hook that resolves the full account number on reveal tap. Null disables
     * the reveal affordance (row still shows the masked value).
     */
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
    /**
     * Non-null on restored-account phones: the account section then shows the signed-out
     * note, the "sign in" link, the configuration link and the family-devices affordance.
     */
    onSignIn: (() -> Unit)? = null,
    /** Trial premium section slot (rendered for owner accounts only). */
    trialSection: (@Composable (Modifier) -> Unit)? = null,
    /** Referral section slot (rendered for owner accounts only). */
    referralSection: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Only state this screen owns. It survives recomposition, is set by the delete row, and is
    // cleared either by dismissing the dialog or by the success callback passed to
    // onDeleteAccount.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // The branch order decides the state: a non-null onSignIn wins over isScoped. For example,
    // isScoped = true with onSignIn set gives SIGNED_OUT_RESTORED, not SCOPED.
    val accountState =
        when {
            onSignIn != null -> SettingsAccountState.SIGNED_OUT_RESTORED
            isScoped -> SettingsAccountState.SCOPED
            else -> SettingsAccountState.OWNER
        }

    // The Box holds the scaffold and the dialog as siblings, so the dialog is drawn after the
    // scaffold and over it.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The scaffold padding is applied before verticalScroll, so the padding stays outside the
        // scrolled content rather than scrolling away with it.
        ScreenScaffold(title = stringResource(Res.string.settings_title)) { padding ->
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState()),
            ) {
                // Only owner accounts get the profile header and the referral slot; scoped and
                // signed-out states start straight at the account header.
                if (accountState == SettingsAccountState.OWNER) {
                    // Owner only: profile header (upsell tile) + referral box.
                    ProfileHeader(
                        onSubscription = onSubscription,
                        trialOffer = trialSection,
                    )
                    // A null referral slot renders nothing, and nothing takes its space.
                    referralSection?.invoke()
                }

                // The account section's content depends on the account state.
                SettingsSectionHeader(stringResource(Res.string.settings_account))
                // Each state fills the account section with its own group, so the rows in that
                // section never mix across states.
                when (accountState) {
                    SettingsAccountState.OWNER ->
                        OwnerAccountGroup(
                            accountNumberMasked = accountNumberMasked,
                            revealAccountNumber = revealAccountNumber,
                            onOpenFamilyDevices = onOpenFamilyDevices,
                        )
                    SettingsAccountState.SCOPED ->
                        ScopedAccountGroup(
                            ownerUserId = ownerUserId,
                            onOpenFamilyDevices = onOpenFamilyDevices,
                            onEndPairing = onLogout,
                        )
                    // This state is chosen only when onSignIn is non-null, so the empty fallback
                    // never runs; the elvis only supplies the non-null parameter type.
                    SettingsAccountState.SIGNED_OUT_RESTORED ->
                        SignedOutAccountGroup(
                            onSignIn = onSignIn ?: {},
                            onOpenFamilyDevices = onOpenFamilyDevices,
                        )
                }

                SettingsSectionHeader(stringResource(Res.string.settings_section_preferences))
                SettingsGroup {
                    // Read once for the whole group; it picks the TV wording for both the VPN and
                    // app description strings.
                    val isTv = LocalIsTv.current
                    // Leads to VPN settings; only the description text differs between TV and
                    // other devices.
                    SettingsClickableRow(ClickableRowParams(
                        title = stringResource(Res.string.settings_vpn),
                        onClick = onNavigateToVpnSettings,
                        subtitle =
                            if (isTv) {
                                stringResource(Res.string.settings_vpn_desc_tv)
                            } else {
                                stringResource(Res.string.settings_vpn_desc)
                            },
                    ))
                    SettingsDivider()
                    // Same pattern as the VPN row, with a divider between them, leading to app
                    // settings.
                    SettingsClickableRow(ClickableRowParams(
                        title = stringResource(Res.string.settings_app),
                        onClick = onNavigateToAppSettings,
                        subtitle =
                            if (isTv) {
                                stringResource(Res.string.settings_app_desc_tv)
                            } else {
                                stringResource(Res.string.settings_app_desc)
                            },
                    ))
                }
                // The support section shows the same single row in every account state.
                SettingsSectionHeader(stringResource(Res.string.settings_section_support))
                SettingsGroup {
                    SettingsClickableRow(ClickableRowParams(
                        title = stringResource(Res.string.settings_support),
                        onClick = onNavigateToSupport,
                        subtitle = stringResource(Res.string.settings_support_desc),
                    ))
                }
                // Logout and delete appear only for owners. A scoped device reaches the same
                // onLogout through its end-pairing row instead, and a signed-out phone gets
                // neither.
                if (accountState == SettingsAccountState.OWNER) {
                    // Extra space sets the destructive account actions apart from the support
                    // group above.
                    Spacer(Modifier.height(VpnSpacing.xxxl))
                    SettingsGroup {
                        SettingsClickableRow(ClickableRowParams(
                            title = stringResource(Res.string.settings_logout),
                            onClick = onLogout,
                            textColor = MaterialTheme.colorScheme.onSurface,
                        ))
                        // TV has no delete-account row.
                        if (!LocalIsTv.current) {
                            // The divider sits inside the non-TV branch, so on TV the logout row
                            // stands alone with no trailing divider.
                            SettingsDivider()
                            // Tapping only opens the confirmation dialog; nothing is deleted until
                            // the dialog's confirm calls onDeleteAccount.
                            SettingsClickableRow(ClickableRowParams(
                                title = stringResource(Res.string.profile_delete_account),
                                onClick = { showDeleteDialog = true },
                                textColor = MaterialTheme.colorScheme.onErrorContainer,
                            ))
                        }
                    }
                }
                // Ends the scroll content with dockClearance() of empty space, so the last group
                // can scroll up past that height.
                Spacer(Modifier.height(dockClearance()))
            }
        }

        // The deleting flag and error come from the caller, so the dialog shows progress and
        // failures it does not own. If onDeleteAccount never invokes its callback, for example
        // after an error, the dialog stays open. Dismissing closes it and also clears the caller's
        // error, so reopening it does not show a stale message.
        if (showDeleteDialog) {
            DeleteAccountDialog(
                isLoading = isDeletingAccount,
                errorMessage = deleteAccountError,
                onConfirm = { onDeleteAccount { showDeleteDialog = false } },
                onDismiss = {
                    showDeleteDialog = false
                    onClearDeleteAccountError()
                },
            )
        }
    }
}

/** Owner account group: masked inline account number + reveal + copy, configuration link,
 *  restore purchases when a restorable store is available, then family devices. */
@Composable
private fun OwnerAccountGroup(
    accountNumberMasked: String?,
    revealAccountNumber: (suspend () -> String?)?,
    onOpenFamilyDevices: () -> Unit,
) {
    // Each optional row brings its own trailing divider. This way a missing account number or
    // restorable store never leaves two dividers in a row.
    SettingsGroup {
        // A null masked number removes the row entirely; the reveal hook is only used when this
        // row exists.
        if (accountNumberMasked != null) {
            AccountNumberRow(
                masked = accountNumberMasked,
                revealAccountNumber = revealAccountNumber,
            )
            SettingsDivider()
        }
        ConfigurationRow()
        SettingsDivider()
        // When rememberRestorableStore yields null, the restore row and its divider are both
        // skipped, and the configuration row is followed directly by family devices.
        val restorableStore = rememberRestorableStore()
        if (restorableStore != null) {
            RestorePurchasesRow(restorableStore)
            SettingsDivider()
        }
        SettingsClickableRow(ClickableRowParams(
            title = stringResource(Res.string.settings_family_devices),
            onClick = onOpenFamilyDevices,
            subtitle = stringResource(Res.string.settings_family_devices_desc),
        ))
    }
}

/** Scoped/paired device group: paired-account info, then family devices, then end pairing. */
@Composable
private fun ScopedAccountGroup(
    ownerUserId: Long?,
    onOpenFamilyDevices: () -> Unit,
    onEndPairing: () -> Unit,
) {
    SettingsGroup {
        // The label from pairedAccountLabel carries all the text, and ownerUserId is passed
        // through even when null; the value column is left empty.
        SettingsInfoItem(title = pairedAccountLabel(ownerUserId), value = "")
        SettingsDivider()
        SettingsClickableRow(ClickableRowParams(
            title = stringResource(Res.string.settings_family_devices),
            onClick = onOpenFamilyDevices,
            subtitle = stringResource(Res.string.settings_family_devices_desc),
        ))
        SettingsDivider()
        // End pairing calls the onLogout the screen received, so the parent handles unpairing
        // through its logout path.
        SettingsClickableRow(ClickableRowParams(
            title = stringResource(Res.string.end_pairing),
            onClick = onEndPairing,
            textColor = MaterialTheme.colorScheme.onSurface,
        ))
    }
}

/** Restored-account phone: warning callout, sign-in link, configuration link, then
 *  family devices. */
@Composable
private fun SignedOutAccountGroup(
    onSignIn: () -> Unit,
    onOpenFamilyDevices: () -> Unit,
) {
    // The callout is placed outside SettingsGroup with its own padding, so the warning sits above
    // the grouped rows rather than inside them.
    SettingsInfoCallout(
        text = stringResource(Res.string.settings_signed_out_note),
        modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
    )
    SettingsGroup {
        // The sign-in row comes first in this state, ahead of configuration and family devices.
        SettingsClickableRow(ClickableRowParams(
            title = stringResource(Res.string.auth_sign_in),
            onClick = onSignIn,
            subtitle = stringResource(Res.string.settings_sign_in_desc),
        ))
        SettingsDivider()
        ConfigurationRow()
        SettingsDivider()
        SettingsClickableRow(ClickableRowParams(
            title = stringResource(Res.string.settings_family_devices),
            onClick = onOpenFamilyDevices,
            subtitle = stringResource(Res.string.settings_family_devices_desc),
        ))
    }
}

/** Owner-only masked account number row with reveal and copy. Reveal fetches the full
 *  number; hiding clears it; copy resolves the number and puts it on the clipboard. */
@Composable
private fun AccountNumberRow(
    masked: String,
    revealAccountNumber: (suspend () -> String?)?,
) {
    // Null means the masked value is shown; a non-null value is the full number. It is kept across
    // recompositions but starts null again when the row re-enters composition.
    val revealedNumber = remember { mutableStateOf<String?>(null) }
    // Coroutines launched here for reveal and copy are cancelled when the row leaves composition.
    val scope = rememberCoroutineScope()
    val copier = rememberClipboardCopier()
    SettingsSecretRow(
        params = SecretRowParams(
            title = stringResource(Res.string.settings_account_number),
            value = if (copier.copied) {
                stringResource(Res.string.account_auth_copied)
            } else {
                revealedNumber.value ?: masked
            },
            onValueClick =
                revealAccountNumber?.let { reveal ->
                    {
                        scope.launch {
                            // An already revealed number is reused, which avoids a second fetch.
                            // If the row is masked and reveal() returns null, the coroutine
                            // returns without copying. A number fetched here is not stored in
                            // revealedNumber, so copying leaves the row masked.
                            val number = revealedNumber.value ?: reveal() ?: return@launch
                            copier.copy(number)
                        }
                    }
                },
        ),
        actions = {
            if (revealAccountNumber != null) {
                // Drives both the eye icon and which accessibility string describes the toggle.
                val isRevealed = revealedNumber.value != null
                RevealEyeButton(
                    revealed = isRevealed,
                    contentDescription =
                        stringResource(
                            if (isRevealed) {
                                Res.string.settings_account_number_hide
                            } else {
                                Res.string.settings_account_number_reveal
                            },
                        ),
                    onToggle = {
                        if (revealedNumber.value != null) {
                            // Hiding happens at once, with no fetch, and the masked value comes
                            // back on the next composition.
                            revealedNumber.value = null
                        } else {
                            // Revealing waits for the hook. If it returns null, revealedNumber
                            // stays null and the row stays masked.
                            scope.launch {
                                revealedNumber.value = revealAccountNumber()
                            }
                        }
                    },
                )
            } else {
                // Without a reveal hook, an empty slot of the same width keeps the value column
                // aligned with rows that have the eye button.
                Spacer(Modifier.width(settingsRowActionSlot))
            }
        },
    )
}

/** Reveal/hide eye toggle sized to the settings row action size. */
@Composable
fun RevealEyeButton(
    revealed: Boolean,
    contentDescription: String,
    onToggle: () -> Unit,
) {
    // The touch target uses settingsRowActionSize, while the icon inside uses the smaller
    // VpnIconSize.md. The icon shows visibilityOff while revealed, since the next tap hides the
    // number.
    IconButton(onClick = onToggle, modifier = Modifier.size(settingsRowActionSize)) {
        Icon(
            imageVector = if (revealed) HugeIcons.visibilityOff else HugeIcons.visibility,
            contentDescription = contentDescription,
            modifier = Modifier.size(VpnIconSize.md),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
