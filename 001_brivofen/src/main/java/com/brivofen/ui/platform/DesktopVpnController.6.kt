package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.server.ConnectOutcome
import com.brivofen.data.server.ServerConfigData
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.ui.platform.tunnel.CoreLaunchException
import com.brivofen.ui.platform.tunnel.CoreStallException
import com.brivofen.ui.platform.tunnel.CoreStartAbortedException
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.platform.tunnel.TunnelProbeException
import com.brivofen.ui.platform.tunnel.XrayStartException
import com.brivofen.ui.util.UiLog
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DesktopVpnController(
    private val vaultDnsPreferences: VaultDnsPreferences,
    private val siteBypassPreferences: SiteBypassPreferences,
) : VpnController {
    /**
     * Serialises core starts, so only one start runs at a time on this controller.
     */
    private val engineLock = Mutex()

    /**
     * Строит конфиг и стартует ядро. Ошибка сборки конфига — CONFIG_ERROR с нейтральным
     * сигналом, отмена пробрасывается.
     */
    private suspend fun startFromConfig(
        tunnel: DesktopTunnel,
        configData: ServerConfigData,
        deadline: Long,
    ): Attempt {
        val config = runCatching { buildConfig(tunnel, configData) }.getOrElse { failure ->
            if (failure is CancellationException) throw failure
            return Attempt.Failed(failure, ConnectOutcome.CONFIG_ERROR, FailureSignal.NEUTRAL)
        }
        return startCore(tunnel, config, deadline)
    }

    private suspend fun buildConfig(tunnel: DesktopTunnel, configData: ServerConfigData): String {
        // A missing connection or a null or blank host fails the build, and startFromConfig
        // reports it as CONFIG_ERROR with a neutral signal.
        val connection = configData.connection?.takeIf { !it.effectiveHost.isNullOrBlank() }
            ?: throw AppError.Vpn.ConfigInvalid
        // Нет маршрута обхода — отказ через [emptyWhitelistRefusal].
        val siteBypass = readSiteBypassRoute(siteBypassPreferences) ?: throw emptyWhitelistRefusal()
        return buildTunnelConfigForProtocol(
            configData,
            connection,
            resolveDnsOptions(vaultDnsPreferences, connection.dnsOptions),
            geoAssets(tunnel),
            siteBypass,
            UiLog::w,
        )
    }

    /**
     * Стартует ядро под [engineLock] в контексте `NonCancellable` + IO.
     *
     * `ensureActive` до и после блокировки: ядро не стартует на отменённой корутине,
     * а отмена, пришедшая во время старта, не теряется.
     */
    private suspend fun startCore(
        tunnel: DesktopTunnel,
        configJson: String,
        deadline: Long,
    ): Attempt {
        coroutineContext.ensureActive()
        // Job вызывающей корутины: передаётся в старт, идущий под NonCancellable.
        val caller = coroutineContext[Job]
        val result =
            engineLock.withLock {
                // NonCancellable keeps the caller's cancellation from interrupting a start already
                // under the lock, so the lock is always released after a complete attempt.
                // Cancellation reaches the start only through the caller Job passed in.
                withContext(NonCancellable + Dispatchers.IO) {
                    startCoreAttempt(tunnel, caller, configJson, deadline)
                }
            }
        // If the caller was cancelled during the start, even a successful start ends here with
        // CancellationException and never returns Connected.
        coroutineContext.ensureActive()
        // A result with no exception means the core started.
        val failure = result.exceptionOrNull() ?: return Attempt.Connected
        return classifyStartFailure(failure)
    }

    /**
     * Раскидывает исключение старта по [Attempt].
     *
     * CoreStartAbortedException — ПРОПУСК СТАРТА, не ошибка: пробрасываем отмену.
     */
    private fun classifyStartFailure(failure: Throwable): Attempt {
        if (failure is CoreStartAbortedException) {
            throw CancellationException("the core start was aborted")
        }
        // Only launch and stall failures are logged here.
        if (failure is CoreLaunchException || failure is CoreStallException) {
            // Причина отказа ядра попадает в лог.
            UiLog.w("DesktopVpnController: the engine could not be started: ${failure.message}")
        }
        // Any failure not matched below, including unknown exception types, is classified as
        // TIMEOUT.
        return when (failure) {
            is CoreLaunchException -> Attempt.Failed(
                AppError.Vpn.EngineBlocked(failure.kind, failure.osErrorCode),
                ConnectOutcome.CONFIG_ERROR,
            )
            is CoreStallException -> classifyStall(failure)
            is TunnelProbeException -> classifyProbe(failure)
            is XrayStartException -> if (failure.isAddressInUse) {
                Attempt.Failed(AppError.Vpn.LocalPortBusy, ConnectOutcome.CONFIG_ERROR)
            } else {
                Attempt.Failed(failure, ConnectOutcome.PROTO_ERROR)
            }
            // Системный прокси не выставился — терминальный CONFIG_ERROR.
            is AppError.Vpn.SystemProxyUnavailable ->
                Attempt.Failed(failure, ConnectOutcome.CONFIG_ERROR)
            else -> Attempt.Failed(failure, ConnectOutcome.TIMEOUT)
        }
    }

    private fun classifyStall(failure: CoreStallException): Attempt =
        if (failure.clipped) {
            // Хвост ядра обрезан — сигнал нейтральный.
            Attempt.Failed(failure, ConnectOutcome.CONFIG_ERROR, FailureSignal.NEUTRAL)
        } else {
            Attempt.Failed(
                AppError.Vpn.EngineStalled,
                ConnectOutcome.CONFIG_ERROR,
                if (failure.stage == CoreStallException.Stage.SPAWN) {
                    FailureSignal.SPAWN_STALL
                } else {
                    FailureSignal.SILENT_STALL
                },
            )
        }

    /**
     * Order matters: suspected interception wins over deadline truncation, and both win over the
     * no-traffic result.
     */
    private fun classifyProbe(failure: TunnelProbeException): Attempt =
        when {
            // Подозрение на перехват трафика.
            failure.interceptionSuspected -> Attempt.Failed(
                failure,
                ConnectOutcome.CONFIG_ERROR,
                FailureSignal.INTERCEPTED,
            )
            // Проба обрезана дедлайном — сигнал нейтральный.
            failure.truncatedByDeadline -> Attempt.Failed(
                failure,
                ConnectOutcome.CONFIG_ERROR,
                FailureSignal.NEUTRAL,
            )
            // Ядро стартовало, но трафик через него не проходит.
            else ->
                Attempt.Failed(
                    failure,
                    ConnectOutcome.TIMEOUT,
                    FailureSignal.NO_TRAFFIC,
                )
        }

}
