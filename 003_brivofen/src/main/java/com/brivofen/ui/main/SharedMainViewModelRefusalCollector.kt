package com.brivofen.ui.main

import com.brivofen.core.error.AppError
import com.brivofen.ui.util.UiLog
import kotlinx.coroutines.flow.FlowCollector

internal class SharedMainViewModelRefusalCollector(private val viewModel: SharedMainViewModel) : FlowCollector<AppError.Vpn> {
    override suspend fun emit(refusal: AppError.Vpn) {
        UiLog.d("Surfacing connect refusal: ${refusal.code}")
        viewModel.userConnectInFlight = false
        when {
            refusal is AppError.Vpn.WhitelistFreeClaimRequired -> // 初回 claim 必須は専用ハンドラへ渡す。
                viewModel.onFreeClaimRequired(refusal)
            // 重大な拒否理由は critical event として surface させる。
            isCriticalConnectEvent(refusal) ->
                viewModel._criticalConnectEvent.value = refusal
            else -> viewModel.surfaceRefusal(refusal)
        }
    }
}
