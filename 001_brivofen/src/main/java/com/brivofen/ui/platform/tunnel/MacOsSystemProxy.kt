package com.brivofen.ui.platform.tunnel

import com.brivofen.core.error.SystemProxyReason
import com.brivofen.ui.util.UiLog
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * macOS implementation of [SystemProxy]. Points the proxy settings of the primary service and
 * the live uplinks at the local tunnel, keeps a backup of the previous settings in [backupFile],
 * and puts them back on [restore] or, after a crash, on [recoverAfterCrash].
 *
 * A primary watcher steers a service that newly takes the default route (the backup is extended
 * with its snapshot first); one that cannot be steered is reported through [onSteeringLost].
 * All public methods, and every watcher tick, run under the same lock.
 */
class MacOsSystemProxy(
    private val backupFile: File,
    private val host: String,
    private val port: Int,
) : SystemProxy {

    private val lock = ReentrantLock()

    /** The last preflight/enable refusal reason; cleared when enable succeeds. */
    @Volatile
    override var lastRefusal: SystemProxyReason? = null
        private set

    /** Fires when a new primary service takes the default route and cannot be steered. */
    @Volatile
    override var onSteeringLost: (() -> Unit)? = null

    /**
     * This is true whenever a backup file exists, including after a crash or an incomplete
     * restore.
     */
    override fun isInstalled(): Boolean = backupFile.isFile

    override fun preflight(): SystemProxyReason? = lock.withLock {
        try {
            // Every result, including null, replaces lastRefusal.
            preflightLocked().also { lastRefusal = it }
        } catch (e: Throwable) {
            UiLog.w("MacOsSystemProxy: preflight failed: ${e.message}")
            SystemProxyReason.INTERNAL.also { lastRefusal = it }
        }
    }

    override fun enable(keepOnFailure: Boolean): Boolean = lock.withLock {
        try {
            // Reuse a surviving backup verbatim; otherwise snapshot the current settings.
            // A fresh snapshot reaches disk before any service is changed.
            val backup = MacOsProxyBackup.read(backupFile)
                ?: snapshot().also { MacOsProxyBackup.write(backupFile, it) }
            // Re-resolve each service by id so a rename since the snapshot is written under its
            // current name; a service that is gone aborts the enable.
            val targetServices = backup.services.map { saved ->
                val name = MacOsNetworkSetup.resolveServiceName(saved.name, saved.serviceId)
                    ?: throw IllegalStateException("'${saved.name}' is gone")
                // The copy carries the current name, so the tunnel settings go to the service as
                // it is named now.
                MacOsProxyKeys.applyTunnel(saved.copy(name = name), host, port)
            }
            val newBackup = backup.copy(services = targetServices)
            MacOsProxyBackup.write(backupFile, newBackup)
            // Any throw from here on reaches the catch, which restores from the backup just
            // written.
            if (!MacOsNetworkSetup.isSteeredBy(host, port)) {
                throw IllegalStateException("the Mac is not routing through the tunnel")
            }
            watcher.start()
            lastRefusal = null
            true
        } catch (e: Throwable) {
            UiLog.w("MacOsSystemProxy: enable failed: ${e.message}")
            // A refusal that preflight already recorded is kept; a null one becomes INTERNAL.
            lastRefusal = e.let { lastRefusal } ?: SystemProxyReason.INTERNAL
            restoreLocked() // best effort; keeps the backup if incomplete so the next launch retries
            false
        }
    }

    override fun restore() {
        // Stop the watcher before restoring so no tick steers a service while it is put back.
        watcher.stop()
        lock.withLock { restoreLocked() }
    }

    override fun recoverAfterCrash() = lock.withLock {
        // An unreadable backup would make restoreLocked only delete the file and leave our proxy
        // switched on, so it is swept first.
        if (MacOsProxyBackup.corrupt(backupFile)) {
            sweepOurKeys()
            return@withLock
        }
        if (backupFile.isFile) {
            UiLog.w("MacOsSystemProxy: the previous session left the system proxy on — restoring it")
            restoreLocked()
        }
    }

    /**
     * The backup file is unreadable: switch the proxy off only on services that still show our
     * host and port, then drop the backup.
     */
    private fun sweepOurKeys() {
        UiLog.w("MacOsSystemProxy: the previous session's backup is unreadable — clearing our keys")
        for (service in MacOsNetworkSetup.topology().services) {
            val state = MacOsProxyKeys.read(service.name) ?: continue
            if (MacOsProxyKeys.isOurs(state, host, port)) MacOsProxyKeys.forceOff(service.name)
        }
        backupFile.delete()
    }

    // ---- Preflight --------------------------------------------------------------------------------

    private fun preflightLocked(): SystemProxyReason? {
        val topology = MacOsNetworkSetup.topology()
        // Without a service owning the default route there is nothing to steer.
        val primary = topology.primaryName ?: return SystemProxyReason.NO_UPLINK
        val liveUplinks = topology.services.filter { it.isLiveUplink }
        if (liveUplinks.isEmpty()) return SystemProxyReason.NO_UPLINK

        // The service owning the default route is not a live uplink, so it cannot be steered.
        if (liveUplinks.none { it.name.equals(primary, ignoreCase = true) }) {
            return SystemProxyReason.FOREIGN_PROXY
        }

        if (MacOsProxyKeys.hasAuthenticatedProxy(primary)) {
            return SystemProxyReason.AUTHENTICATED_PROXY
        }

        val primaryState = MacOsProxyKeys.read(primary) ?: return SystemProxyReason.INTERNAL

        // Our settings are present but no backup exists to restore from: refuse.
        if (!backupFile.isFile && MacOsProxyKeys.isOurs(primaryState, host, port)) {
            return SystemProxyReason.FOREIGN_PROXY
        }

        // This is checked last, so a more specific refusal above takes precedence over PERMISSION.
        if (!MacOsProxyKeys.canWrite(primary, primaryState)) {
            return SystemProxyReason.PERMISSION
        }

        return null
    }

    // ---- Snapshot / restore -----------------------------------------------------------------------

    private fun snapshot(): MacProxyBackup {
        val topology = MacOsNetworkSetup.topology()
        val primary = topology.primaryName
            ?: throw IllegalStateException("no primary network service (the Mac is offline)")
        // Primary first, then live uplinks — case-insensitive dedup, capped at four services.
        val targets = (listOf(primary) + topology.services.filter { it.isLiveUplink }
            .map { it.name })
            .distinctBy { it.lowercase() }
            .take(MAX_STEERED_SERVICES)
        val services = targets.mapNotNull { name ->
            if (MacOsProxyKeys.hasAuthenticatedProxy(name)) {
                // A service with an authenticated proxy is neither snapshotted nor steered.
                UiLog.w("MacOsSystemProxy: '$name' has an authenticated proxy — not touching it")
                return@mapNotNull null
            }
            // The service id lets enable and restore find the service again after a rename.
            MacOsProxyKeys.read(name)?.copy(serviceId = topology.serviceIds[name])
        }
        // This throws when every target was skipped for an authenticated proxy or an unreadable
        // state, so enable fails.
        if (services.isEmpty()) throw IllegalStateException("no network service could be read")
        return MacProxyBackup(host = host, port = port, services = services)
    }

    /** Best-effort restore from the backup, skipping services whose proxy the user changed while connected. */
    private fun restoreLocked() {
        val backup = MacOsProxyBackup.read(backupFile) ?: run {
            backupFile.delete()
            return
        }
        val allRestored = backup.services.map { saved ->
            // Re-resolve by service id so the proxy is put back under the service's current name.
            val currentName = MacOsNetworkSetup.resolveServiceName(saved.name, saved.serviceId)
                ?: run {
                    UiLog.w("MacOsSystemProxy: '${saved.name}' no longer exists — nothing to put back")
                    // A vanished service counts as restored, so it never keeps the backup alive on
                    // its own.
                    return@map true
                }
            val current = MacOsProxyKeys.read(currentName)
            when {
                // The backup's own host and port are checked, not this instance's, so a backup
                // left by an earlier session is still recognised. A service whose state cannot be
                // read is restored anyway.
                current == null || MacOsProxyKeys.isOurs(current, backup.host, backup.port) ->
                    MacOsProxyKeys.restore(currentName, saved)
                else -> {
                    UiLog.w(
                        "MacOsSystemProxy: the proxy on '$currentName' was changed while connected " +
                            "— leaving the user's setting alone",
                    )
                    true // the user's setting wins — not an outstanding failure
                }
            }
        }.all { it }
        if (allRestored) {
            backupFile.delete()
            UiLog.d("MacOsSystemProxy: previous proxy settings restored on ${backup.services.size} service(s)")
        } else {
            // Keep the backup so the next launch's recoverAfterCrash retries.
            UiLog.w("MacOsSystemProxy: restore incomplete — keeping the backup so the next launch retries")
        }
    }

    // ---- Watcher ----------------------------------------------------------------------------------

    private val watcher = MacOsPrimaryWatcher(::onWatchTick)

    /** One watch tick: act only when the primary is a service not yet in the backup. */
    internal fun onWatchTick(topology: MacNetworkTopology) = lock.withLock {
        // restoreLocked deletes the backup, so ticks that arrive after a restore do nothing.
        val backup = MacOsProxyBackup.read(backupFile) ?: return@withLock // not engaged this session
        val primary = topology.primaryName ?: return@withLock
        // A primary already in the backup was steered by enable or an earlier tick.
        if (backup.services.any { it.name.equals(primary, ignoreCase = true) }) return@withLock
        val primaryService = topology.services.firstOrNull {
            it.isLiveUplink && it.name.equals(primary, ignoreCase = true)
        }
        // The backup is left unchanged, so every later tick repeats this warning and callback
        // while this service stays primary.
        if (primaryService == null || MacOsProxyKeys.hasAuthenticatedProxy(primary)) {
            UiLog.w(
                "MacOsSystemProxy: '$primary' took the default route and may not be steered " +
                    "— the tunnel no longer applies",
            )
            onSteeringLost?.invoke()
            return@withLock
        }
        runCatching {
            val state = MacOsProxyKeys.read(primary)
                ?: throw IllegalStateException("unreadable")
            // The snapshot is written to the backup before the service is changed.
            val service = state.copy(serviceId = topology.serviceIds[primary])
            // The snapshot reaches disk before applyTunnel changes the service, so a crash or
            // failure between the two still leaves the original settings for restore.
            val grown = backup.copy(services = backup.services + service)
            MacOsProxyBackup.write(backupFile, grown)
            val applied = MacOsProxyKeys.applyTunnel(service, host, port)
            // This replaces the snapshot with what applyTunnel returns, the same form enable
            // stores for each service.
            MacOsProxyBackup.write(backupFile, grown.copy(services = backup.services + applied))
            UiLog.d("MacOsSystemProxy: '$primary' became primary — steered")
        }.onFailure { e ->
            UiLog.w("MacOsSystemProxy: could not steer the new primary '$primary': ${e.message}")
            onSteeringLost?.invoke()
        }
    }

    private companion object {
        /** Most services steered at once. */
        const val MAX_STEERED_SERVICES = 4
    }
}
