/*
 * The account's devices: how many of the allowed slots are used, one row per device with rename
 * and remove, and "add a device", which shows the pairing QR and install code. A scoped session
 * only sees the list; managing devices is left to the account owner.
 */
package com.brivofen.ui.family

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.core.error.AppErrorCard
import com.brivofen.core.error.showAppError
import com.brivofen.data.devices.DeviceItem
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.dockClearance
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.devices.MyDevicesUiState
import com.brivofen.ui.devices.rememberMyDevicesViewModel
import com.brivofen.ui.install.PairingQrSection
import com.brivofen.ui.install.rememberInstallCodesViewModel
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.common_cancel
import com.brivofen.ui.resources.common_done
import com.brivofen.ui.resources.devices_add
import com.brivofen.ui.resources.devices_remove_dismiss
import com.brivofen.ui.resources.devices_remove_remove
import com.brivofen.ui.resources.devices_rename
import com.brivofen.ui.resources.devices_used_of_limit
import com.brivofen.ui.resources.settings_family_devices
import org.jetbrains.compose.resources.stringResource

/**
 * Two view models feed the screen: the device list with its rename and revoke progress, and the
 * install codes behind the pairing panel. Only the pairing flag is saveable. The rename and remove
 * targets use plain remember, so a recreated screen comes back with no dialog open.
 */
@Composable
fun FamilyDevicesScreen(
    isScoped: Boolean,
    onBack: () -> Unit,
) {
    val viewModel = rememberMyDevicesViewModel()
    val installCodes = rememberInstallCodesViewModel()
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so the
    // UI keeps the last emitted value in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val installState by installCodes.state.collectAsStateWithLifecycle()
    // Whether the pairing panel is open; the install code itself lives in the view model.
    var pairing by rememberSaveable { mutableStateOf(false) }
    // Device whose rename dialog is open, with null meaning none. Only row callbacks set it, and
    // those are null for scoped sessions.
    var renaming by remember { mutableStateOf<DeviceItem?>(null) }
    // Device awaiting remove confirmation. It follows the same rules as renaming: null hides the
    // dialog.
    var removing by remember { mutableStateOf<DeviceItem?>(null) }
    // Created above the state branch so the host at the bottom of the Box persists while the state
    // moves between Loading, Error and Content.
    val snackbarHost = remember { SnackbarHostState() }
    // Keyed on the view model, so it runs once per entry into composition. Explicit refresh calls
    // happen only on retry and when pairing closes.
    LaunchedEffect(viewModel) { viewModel.refreshIfStale() }
    // The install-code view model belongs to the home route and outlives this screen, so leaving
    // the screen ends the pairing: the code on screen is revoked and the new-device watch stops.
    DisposableEffect(installCodes) { onDispose { installCodes.dismissQr() } }
    // A restored open panel needs a fresh code, since the previous one was revoked on disposal.
    LaunchedEffect(installCodes) { if (pairing) installCodes.openAndGenerate() }
    // Back goes straight to onBack even with the pairing panel open. Leaving the screen then ends
    // pairing through the disposal effect above.
    BackHandler(onBack = onBack)

    // The code is dismissed before the flag clears, and the list is then refetched. The lambda
    // writes the saveable pairing state through its delegate.
    val closePairing = {
        installCodes.dismissQr()
        pairing = false
        // A device may have joined meanwhile.
        viewModel.refresh()
    }

    ScreenScaffold(
        title = stringResource(Res.string.settings_family_devices),
        modifier = Modifier.fillMaxSize(),
        onBack = onBack,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Copying state into a local allows the smart casts below, because a delegated
            // property cannot be smart-cast.
            when (val current = state) {
                // Loading and Error replace the whole list, including the add button and the
                // pairing panel.
                MyDevicesUiState.Loading ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                is MyDevicesUiState.Error ->
                    AppErrorCard(
                        error = current.error,
                        modifier = Modifier.align(Alignment.Center).padding(VpnSpacing.md),
                        onRetry = viewModel::refresh,
                    )
                is MyDevicesUiState.Content -> {
                    // Keyed on the error value, so each new error launches the effect once. A null
                    // key launches it too, but nothing is shown then.
                    LaunchedEffect(current.transientError) {
                        current.transientError?.let {
                            snackbarHost.showAppError(it)
                            // Runs only after showAppError returns. If the effect is cancelled
                            // first, the error is not marked as shown and stays in state.
                            viewModel.transientMessageShown()
                        }
                    }
                    // Header, device rows and the pairing item share one lazy column, so the
                    // pairing panel scrolls with the list.
                    LazyColumn(Modifier.fillMaxSize().padding(horizontal = VpnSpacing.md)) {
                        item {
                            // Used fills the first placeholder and limit the second, for example 3
                            // then 5.
                            Text(
                                text = stringResource(
                                    Res.string.devices_used_of_limit,
                                    current.data.meta.used,
                                    current.data.meta.limit,
                                ),
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(vertical = VpnSpacing.md),
                            )
                        }
                        // Keyed by deviceId, so rows keep their identity when the list changes.
                        // Duplicate ids would make the lazy list throw. A row is busy only while
                        // its own revoke or rename runs, so other rows stay usable.
                        items(current.data.devices, key = { it.deviceId }) { device ->
                            DeviceRow(
                                device = device,
                                busy = device.deviceId == current.revokingDeviceId ||
                                    device.deviceId == current.renamingDeviceId,
                                onRename = if (isScoped) null else ({ renaming = device }),
                                onRemove = if (isScoped) null else ({ removing = device }),
                            )
                        }
                        // Scoped sessions get neither the add button nor the pairing panel, which
                        // matches the null row actions above.
                        if (!isScoped) {
                            item {
                                if (pairing) {
                                    // Retry calls the same generator as the add button, and Done
                                    // runs closePairing.
                                    PairingQrSection(
                                        state = installState,
                                        onRetry = installCodes::openAndGenerate,
                                        onDone = closePairing,
                                        modifier = Modifier.padding(vertical = VpnSpacing.md),
                                    )
                                } else {
                                    // The flag is set before the code is requested, so the panel
                                    // appears at once and shows installState while the code loads.
                                    VpnButton(
                                        text = stringResource(Res.string.devices_add),
                                        onClick = {
                                            pairing = true
                                            installCodes.openAndGenerate()
                                        },
                                        fullWidth = true,
                                        modifier = Modifier.padding(vertical = VpnSpacing.md),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Declared last in the Box so snackbars draw above the list, raised by dockClearance.
            SnackbarHost(snackbarHost, Modifier.align(Alignment.BottomCenter).padding(bottom = dockClearance()))
        }
    }

    // Dialogs sit outside the scaffold and are driven by the remembered targets. Each confirm or
    // dismiss clears its target, which closes the dialog.
    renaming?.let { device ->
        RenameDeviceDialog(
            device = device,
            onRename = { name ->
                viewModel.rename(device.deviceId, name)
                renaming = null
            },
            onDismiss = { renaming = null },
        )
    }
    // Revoke is fired and the dialog closes at once. Progress then appears on the row through
    // revokingDeviceId.
    removing?.let { device ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text(device.deviceName) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.revoke(device.deviceId)
                    removing = null
                }) { Text(stringResource(Res.string.devices_remove_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { removing = null }) { Text(stringResource(Res.string.devices_remove_dismiss)) }
            },
        )
    }
}

/**
 * A null callback hides its button. Busy disables Rename and is passed to Remove as its loading
 * flag.
 */
@Composable
private fun DeviceRow(
    device: DeviceItem,
    busy: Boolean,
    onRename: (() -> Unit)?,
    onRemove: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = VpnSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the name all the width the buttons leave, which pushes the buttons to the
        // end.
        Text(
            text = device.deviceName,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        if (onRename != null) {
            VpnButton(
                text = stringResource(Res.string.devices_rename),
                onClick = onRename,
                style = VpnButtonStyle.Secondary,
                enabled = !busy,
            )
        }
        if (onRemove != null) {
            // The start padding applies even when Rename is hidden.
            VpnButton(
                text = stringResource(Res.string.devices_remove_remove),
                onClick = onRemove,
                style = VpnButtonStyle.Secondary,
                loading = busy,
                modifier = Modifier.padding(start = VpnSpacing.sm),
            )
        }
    }
}

/**
 * The name is not trimmed. The confirm button only blocks blank text, and onRename receives the
 * text as typed.
 */
@Composable
private fun RenameDeviceDialog(
    device: DeviceItem,
    onRename: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on deviceId, so opening the dialog for another device starts from that device's
    // current name instead of carrying over earlier typing.
    var name by rememberSaveable(device.deviceId) { mutableStateOf(device.deviceName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.devices_rename)) },
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onRename(name) }, enabled = name.isNotBlank()) {
                Text(stringResource(Res.string.common_done))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) } },
    )
}
