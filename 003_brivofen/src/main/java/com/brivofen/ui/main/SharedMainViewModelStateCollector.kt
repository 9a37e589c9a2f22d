package com.brivofen.ui.main

import androidx.lifecycle.viewModelScope
import com.brivofen.vpn.VpnConnectionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SharedMainViewModelStateCollector(
    private val previousState: Ref.ObjectRef<VpnConnectionState?>,
    private val viewModel: SharedMainViewModel,
) : FlowCollector<VpnConnectionState> {
  override suspend fun emit(state: VpnConnectionState) {
    val prev = previousState.element
    viewModel.trackConnectFailure(prev, state)
    when (state) {
      is VpnConnectionState.Connected -> {
        viewModel.freeAllowance.onConnected()
        // 切替シーケンスが完了したので changing UI を下ろす。
        val wasChangingRegion = viewModel._isChangingRegion.value
        viewModel._isChangingRegion.value = false
        val wasUserConnect =
            viewModel.userConnectInFlight // consume して後続の接続へ持ち越さない
        viewModel.userConnectInFlight = false
        viewModel._changeFromMultiHopName.value = null
        // 接続先を選択サーバーとして反映する。自前の接続でなく、ユーザーが
        // 前回接続先以外を選択中の場合はその選択を保持する。
        val winner = viewModel.vpnController.connectedServer.value
        val pin = viewModel._selectedServer.value
        val walkWasOurs = wasChangingRegion || wasUserConnect
        val pinIsNotABrowsingPick = pin == null || pin.id == viewModel.lastWinnerId
        val followWinner = walkWasOurs || pinIsNotABrowsingPick
        if (!state.isMultiHop) viewModel.lastWinnerId = winner?.id
        if (winner != null && followWinner && pin?.id != winner.id) {
          viewModel._selectedServer.value = winner
          // 地図を接続先サーバーへ移動する。
          viewModel.mapAnimationManager.animateToServer(winner, viewModel.viewModelScope)
        }
        if (state.isMultiHop) {
          // 複数ホップ接続では最終出口（exit）側へ持っていく。
          viewModel.animateToMultiHopExit(state.exitCountry)
        }
        // 接続時刻を引き継いで duration タイマーを起動する。
        viewModel.startDurationTimer(state.connectedAt)
        // 無料枠 (WHITELIST QUOTA) 接続中フラグ。マルチホップは対象外。
        // quota leg 接続時は quota を更新する。
        viewModel.connectedOverWhitelistLeg = !state.isMultiHop && winner?.isWhitelistQuotaLeg == true
        if (viewModel.connectedOverWhitelistLeg) viewModel.whitelistQuota.refreshIfStale()
        // 接続後、800ms 遅らせて位置情報を再取得する。
        viewModel.refreshGeolocation(force = true, clearStale = true, initialDelayMs = 800L)
      }
      is VpnConnectionState.Error,
      is VpnConnectionState.Disconnected -> {
        viewModel._isChangingRegion.value = false
        viewModel.userConnectInFlight = false
        viewModel._changeFromMultiHopName.value = null
        viewModel.stopDurationTimer()
        // 無料枠 (WHITELIST QUOTA) 接続中フラグをリセットする。フラグが立っていたか、
        // 直前の connectedServer が quota leg だった場合は quota を更新する。
        if (!viewModel.connectedOverWhitelistLeg) {
          val cs = viewModel.vpnController.connectedServer.value
          if (cs?.isWhitelistQuotaLeg == true) {
            viewModel.connectedOverWhitelistLeg = false
            viewModel.whitelistQuota.refreshIfStale()
          }
        } else {
          viewModel.connectedOverWhitelistLeg = false
          viewModel.whitelistQuota.refreshIfStale()
        }
        if (state is VpnConnectionState.Error) {
          // 地図をユーザーの実位置へ戻す。
          viewModel.mapAnimationManager.resetToUserLocation()
          // 必要なら critical event として通知する。
          viewModel.emitCriticalEventIfNeeded(state, prev)
        } else {
          viewModel.changeRotation.reset()
        }
        // 接続中 / 接続試行中 / 切断中からの遷移では位置情報を再取得する。
        val wasConnectedOrConnecting =
            prev is VpnConnectionState.Connected ||
                prev is VpnConnectionState.Connecting ||
                prev is VpnConnectionState.Disconnecting
        if (wasConnectedOrConnecting) viewModel.refreshGeolocation(force = true, clearStale = true)
      }
      is VpnConnectionState.Connecting -> {
        // Connecting 中は何もしない。
      }
      else -> viewModel.stopDurationTimer()
    }
    previousState.element = state
  }
}
