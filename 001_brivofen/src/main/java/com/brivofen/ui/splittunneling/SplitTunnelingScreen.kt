/*
 * The split-tunnelling (site bypass) screen. The policy page picks the route mode and the Russian
 * services bypass, leads to the site and IP lists, copies the lists to the clipboard or imports
 * them from it, and reconnects a live tunnel when the saved settings differ from the ones it runs
 * with. The two entry pages add and remove domains or IP targets.
 */
package com.brivofen.ui.splittunneling

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.SiteRouteMode
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.dockClearance
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.settings_split_tunneling
import com.brivofen.ui.resources.split_tunneling_add
import com.brivofen.ui.resources.split_tunneling_apply
import com.brivofen.ui.resources.split_tunneling_bypass_ru
import com.brivofen.ui.resources.split_tunneling_domain_placeholder
import com.brivofen.ui.resources.split_tunneling_empty
import com.brivofen.ui.resources.split_tunneling_error_domain_bad_characters
import com.brivofen.ui.resources.split_tunneling_error_domain_incomplete
import com.brivofen.ui.resources.split_tunneling_error_domain_is_ip
import com.brivofen.ui.resources.split_tunneling_error_domain_non_ascii
import com.brivofen.ui.resources.split_tunneling_error_domain_too_long
import com.brivofen.ui.resources.split_tunneling_error_duplicate
import com.brivofen.ui.resources.split_tunneling_error_empty
import com.brivofen.ui.resources.split_tunneling_error_ip_malformed
import com.brivofen.ui.resources.split_tunneling_error_ip_reserved
import com.brivofen.ui.resources.split_tunneling_error_ip_too_broad
import com.brivofen.ui.resources.split_tunneling_error_limit
import com.brivofen.ui.resources.split_tunneling_export
import com.brivofen.ui.resources.split_tunneling_export_empty
import com.brivofen.ui.resources.split_tunneling_export_failed
import com.brivofen.ui.resources.split_tunneling_exported
import com.brivofen.ui.resources.split_tunneling_import
import com.brivofen.ui.resources.split_tunneling_import_failed
import com.brivofen.ui.resources.split_tunneling_import_too_large
import com.brivofen.ui.resources.split_tunneling_import_unreadable
import com.brivofen.ui.resources.split_tunneling_imported
import com.brivofen.ui.resources.split_tunneling_ip_placeholder
import com.brivofen.ui.resources.split_tunneling_ips
import com.brivofen.ui.resources.split_tunneling_mode_bypass
import com.brivofen.ui.resources.split_tunneling_mode_bypass_desc
import com.brivofen.ui.resources.split_tunneling_mode_only
import com.brivofen.ui.resources.split_tunneling_mode_only_desc
import com.brivofen.ui.resources.split_tunneling_remove
import com.brivofen.ui.resources.split_tunneling_sites
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/**
 * This composable keeps the page choice locally and hands each page the view model's flows and
 * callbacks. The view model is built from the graph's site-bypass preferences, VPN controller and
 * app scope. rememberSaveable keeps the current page across recreation that restores saved state.
 */
@Composable
fun SplitTunnelingScreenContent(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val graph = LocalUiGraph.current
    // The factory lambda runs only when no SplitTunnelingViewModel exists yet in the current
    // ViewModel store, so the same instance survives recomposition.
    val viewModel = viewModel {
        SplitTunnelingViewModel(graph.siteBypassPreferences, graph.vpnController, graph.appScope)
    }
    var page by rememberSaveable { mutableStateOf(SplitTunnelingPage.POLICY) }
    val toPolicy = { page = SplitTunnelingPage.POLICY }
    // The handler is active only on the two entry pages and returns them to the policy page. On
    // the policy page it is disabled, so back presses reach other handlers and the scaffold's
    // onBack.
    BackHandler(enabled = page != SplitTunnelingPage.POLICY, onBack = toPolicy)
    // These settings feed the sorted entry lists. PolicyPage collects the same flow again for
    // itself.
    val settings by viewModel.siteBypassSettings.collectAsStateWithLifecycle()
    when (page) {
        SplitTunnelingPage.POLICY -> {
            // Import reads the clipboard text at tap time and does nothing when the clipboard
            // holds none. Export hands the view model a writer, so the clipboard is written only
            // when the view model calls it with text.
            val clipboard = LocalClipboardManager.current
            PolicyPage(
                viewModel = viewModel,
                actions = PolicyPageActions(
                    onBack = onBack,
                    onApplyRequested = viewModel::applyByReconnecting,
                    onImportRequested = { clipboard.getText()?.let { viewModel.importList(it.text) } },
                    onOpenSites = { page = SplitTunnelingPage.SITES },
                    onOpenIps = { page = SplitTunnelingPage.IPS },
                ),
                onExport = { viewModel.exportList { clipboard.setText(AnnotatedString(it)) } },
                modifier = modifier,
            )
        }
        // The entries are sorted again on each recomposition; the stored set is left as it is. The
        // add button uses MAX_LIST_SIZE as its limit.
        SplitTunnelingPage.SITES -> {
            val input by viewModel.domainInput.collectAsStateWithLifecycle()
            val error by viewModel.domainError.collectAsStateWithLifecycle()
            EntryPage(
                spec = EntryPageSpec(
                    title = stringResource(Res.string.split_tunneling_sites),
                    addLabel = stringResource(Res.string.split_tunneling_add),
                    placeholder = stringResource(Res.string.split_tunneling_domain_placeholder),
                    emptyText = stringResource(Res.string.split_tunneling_empty),
                    limit = SiteBypassPreferences.MAX_LIST_SIZE,
                ),
                entries = settings.customDomains.sorted(),
                input = input,
                error = error,
                onInputChange = viewModel::onDomainInputChange,
                onSubmit = { viewModel.submitDomain() },
                onRemove = viewModel::removeCustomDomain,
                onBack = toPolicy,
                modifier = modifier,
            )
        }
        // This branch mirrors the sites page, but with the IP input, error, submit and remove
        // members of the view model.
        SplitTunnelingPage.IPS -> {
            val input by viewModel.ipInput.collectAsStateWithLifecycle()
            val error by viewModel.ipError.collectAsStateWithLifecycle()
            EntryPage(
                spec = EntryPageSpec(
                    title = stringResource(Res.string.split_tunneling_ips),
                    addLabel = stringResource(Res.string.split_tunneling_add),
                    placeholder = stringResource(Res.string.split_tunneling_ip_placeholder),
                    emptyText = stringResource(Res.string.split_tunneling_empty),
                    limit = SiteBypassPreferences.MAX_LIST_SIZE,
                ),
                entries = settings.ipTargets.sorted(),
                input = input,
                error = error,
                onInputChange = viewModel::onIpInputChange,
                onSubmit = { viewModel.submitIpTarget() },
                onRemove = viewModel::removeIpTarget,
                onBack = toPolicy,
                modifier = modifier,
            )
        }
    }
}

/**
 * The policy page reads the settings, the tunnel state, the pending-apply flag and the transfer
 * notice directly from the view model. Navigation and the clipboard actions arrive from the caller
 * through actions and onExport.
 */
@Composable
private fun PolicyPage(
    viewModel: SplitTunnelingViewModel,
    actions: PolicyPageActions,
    onExport: () -> Unit,
    modifier: Modifier,
) {
    val settings by viewModel.siteBypassSettings.collectAsStateWithLifecycle()
    val tunnelActive by viewModel.isTunnelActive.collectAsStateWithLifecycle()
    val pendingApply by viewModel.pendingApply.collectAsStateWithLifecycle()
    val notice by viewModel.transferNotice.collectAsStateWithLifecycle()
    val snackbarHost = remember { SnackbarHostState() }
    // Keyed on notice, so each new notice restarts the effect and a null notice ends it at once.
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // notice cleared. If a new notice arrives first, this run is cancelled before its clear call.
    LaunchedEffect(notice) {
        val shown = notice ?: return@LaunchedEffect
        snackbarHost.showSnackbar(shown.message())
        viewModel.dismissTransferNotice()
    }
    // Each option pairs a SiteRouteMode with its localized label and description. The list is
    // rebuilt on every composition, in the order the radio rows appear.
    val modes = listOf(
        RouteModeOption(
            SiteRouteMode.BYPASS_LISTED,
            stringResource(Res.string.split_tunneling_mode_bypass),
            stringResource(Res.string.split_tunneling_mode_bypass_desc),
        ),
        RouteModeOption(
            SiteRouteMode.ONLY_LISTED,
            stringResource(Res.string.split_tunneling_mode_only),
            stringResource(Res.string.split_tunneling_mode_only_desc),
        ),
    )
    ScreenScaffold(
        title = stringResource(Res.string.settings_split_tunneling),
        modifier = modifier,
        onBack = actions.onBack,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(VpnSpacing.md),
                verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
            ) {
                // The whole row is selectable with the radio role. The RadioButton has a null
                // onClick, so taps are handled once by the row and setRouteMode receives the
                // option's value.
                modes.forEach { option ->
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(
                            selected = settings.routeMode == option.value,
                            onClick = { viewModel.setRouteMode(option.value) },
                            role = Role.RadioButton,
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = settings.routeMode == option.value, onClick = null)
                        Column(Modifier.padding(start = VpnSpacing.sm)) {
                            Text(option.label, style = MaterialTheme.typography.bodyLarge)
                            Text(option.description, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(Res.string.split_tunneling_bypass_ru),
                        modifier = Modifier.weight(1f),
                    )
                    // The switch calls the view model directly. Whether a live tunnel must
                    // reconnect then shows through pendingApply below.
                    Switch(checked = settings.bypassRussianServices, onCheckedChange = viewModel::setBypassRussianServices)
                }
                // The counts are the current sizes of the saved domain and IP lists, and tapping a
                // row switches the page in the caller.
                ListRow(stringResource(Res.string.split_tunneling_sites), settings.customDomains.size, actions.onOpenSites)
                ListRow(stringResource(Res.string.split_tunneling_ips), settings.ipTargets.size, actions.onOpenIps)
                Row(horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm)) {
                    VpnButton(
                        text = stringResource(Res.string.split_tunneling_import),
                        onClick = actions.onImportRequested,
                        style = VpnButtonStyle.Secondary,
                    )
                    VpnButton(
                        text = stringResource(Res.string.split_tunneling_export),
                        onClick = onExport,
                        style = VpnButtonStyle.Secondary,
                    )
                }
                // The saved lists reach a running tunnel only through a reconnect.
                if (tunnelActive && pendingApply) {
                    // The button stays hidden while the tunnel is down, because the next connect
                    // already uses the saved settings.
                    VpnButton(
                        text = stringResource(Res.string.split_tunneling_apply),
                        onClick = actions.onApplyRequested,
                        fullWidth = true,
                    )
                }
            }
            // Bottom padding from dockClearance keeps notices clear of the dock overlaying the
            // screen's bottom edge.
            SnackbarHost(snackbarHost, Modifier.align(Alignment.BottomCenter).padding(bottom = dockClearance()))
        }
    }
}

/**
 * One row is one click target: the title takes the remaining width and the count sits at the end.
 */
@Composable
private fun ListRow(title: String, count: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = VpnSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Text(count.toString(), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * This page is stateless. Text, error and list all come from the caller, and every edit goes back
 * through the callbacks, so the sites and IP pages share this layout.
 */
@Composable
private fun EntryPage(
    spec: EntryPageSpec,
    entries: List<String>,
    input: String,
    error: SiteEntryError?,
    onInputChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onRemove: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    ScreenScaffold(title = spec.title, modifier = modifier, onBack = onBack) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = VpnSpacing.md)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The error flag and the supporting text both depend on error being non-null, and
                // the text is looked up through messageRes.
                OutlinedTextField(
                    value = input,
                    onValueChange = onInputChange,
                    placeholder = { Text(spec.placeholder) },
                    isError = error != null,
                    supportingText = if (error != null) ({ Text(stringResource(error.messageRes())) }) else null,
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Add is disabled once the list reaches the limit. For example, with a limit of 5
                // it is enabled at 4 entries and disabled at 5.
                VpnButton(
                    text = spec.addLabel,
                    onClick = onSubmit,
                    enabled = entries.size < spec.limit,
                    modifier = Modifier.padding(start = VpnSpacing.sm),
                )
            }
            // The empty text appears above a LazyColumn that then draws no items.
            if (entries.isEmpty()) {
                Text(spec.emptyText, modifier = Modifier.padding(vertical = VpnSpacing.md))
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Each entry string is its own item key, and Compose requires unique keys in a
                // lazy list, so the entries passed in must hold no duplicates.
                items(entries, key = { it }) { entry ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(entry, modifier = Modifier.weight(1f))
                        TextButton(onClick = { onRemove(entry) }) { Text(stringResource(Res.string.split_tunneling_remove)) }
                    }
                }
            }
        }
    }
}

/**
 * This is an exhaustive when expression over the enum, so any new SiteEntryError value fails to
 * compile until it gets a string here.
 */
private fun SiteEntryError.messageRes(): StringResource = when (this) {
    SiteEntryError.EMPTY -> Res.string.split_tunneling_error_empty
    SiteEntryError.DOMAIN_IS_IP -> Res.string.split_tunneling_error_domain_is_ip
    SiteEntryError.DOMAIN_INCOMPLETE -> Res.string.split_tunneling_error_domain_incomplete
    SiteEntryError.DOMAIN_BAD_CHARACTERS -> Res.string.split_tunneling_error_domain_bad_characters
    SiteEntryError.DOMAIN_TOO_LONG -> Res.string.split_tunneling_error_domain_too_long
    SiteEntryError.DOMAIN_NON_ASCII -> Res.string.split_tunneling_error_domain_non_ascii
    SiteEntryError.IP_MALFORMED -> Res.string.split_tunneling_error_ip_malformed
    SiteEntryError.IP_TOO_BROAD -> Res.string.split_tunneling_error_ip_too_broad
    SiteEntryError.IP_RESERVED -> Res.string.split_tunneling_error_ip_reserved
    SiteEntryError.DUPLICATE -> Res.string.split_tunneling_error_duplicate
    SiteEntryError.LIMIT_REACHED -> Res.string.split_tunneling_error_limit
}

/**
 * The function suspends because getString loads resources asynchronously. The counts carried by
 * Exported, Imported and ImportTooLarge are passed as format arguments in the order shown.
 */
private suspend fun SiteTransferNotice.message(): String = when (this) {
    is SiteTransferNotice.Exported -> getString(Res.string.split_tunneling_exported, domains, ipTargets)
    SiteTransferNotice.ExportEmpty -> getString(Res.string.split_tunneling_export_empty)
    SiteTransferNotice.ExportFailed -> getString(Res.string.split_tunneling_export_failed)
    is SiteTransferNotice.Imported -> getString(Res.string.split_tunneling_imported, domains, ipTargets, skipped)
    SiteTransferNotice.ImportUnreadable -> getString(Res.string.split_tunneling_import_unreadable)
    is SiteTransferNotice.ImportTooLarge -> getString(Res.string.split_tunneling_import_too_large, limit)
    SiteTransferNotice.ImportFailed -> getString(Res.string.split_tunneling_import_failed)
}
