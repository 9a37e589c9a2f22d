package com.brivofen.ui.main

import com.brivofen.data.geolocation.GeolocationState
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 取得済みの geolocation (国コードが空でないもの) を
 * [SharedMainViewModel._realUserLocation] に保持する。
 *
 * [GeolocationState.Loaded.info] は null になり得るため null-safe に扱う。
 *
 * 接続中は VPN 側の位置になるため「自宅位置」とみなさず、
 * 切断済み + Error のときのみ更新する。
 */
internal class SharedMainViewModelGeolocationCollector(private val viewModel: SharedMainViewModel) : FlowCollector<GeolocationState> {
    override suspend fun emit(geo: GeolocationState) {
        val loaded = geo as? GeolocationState.Loaded ?: return
        val info = loaded.info?.takeIf { it.countryCode.isNotBlank() } ?: return
        when (viewModel.vpnController.state.value) {
            is VpnConnectionState.Disconnected, is VpnConnectionState.Error -> {
                viewModel._realUserLocation.value = info
            }
            else -> Unit
        }
    }
}
