package com.brivofen.ui.platform.update

import com.brivofen.ui.platform.DesktopPackaging
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopAppPaths
import com.brivofen.util.DesktopOs
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The desktop side of the updater: periodically checks the feed ([channel])
 * for a newer build, downloads and verifies its installer, and hands over to
 * the platform installer — all behind a single [state] the screens render from.
 *
 * It runs only in packaged builds with a trustworthy signature on macOS or
 * Windows ([isSupported]).
 */
class DesktopUpdater(
    private val scope: CoroutineScope,
    private val installedVersion: String,
    private val channel: UpdateChannel,
    private val signature: UpdateSignature,
    private val localeTag: () -> String,
    /** Runs before the installer takes over. */
    private val quiesce: suspend () -> Unit,
) {
    private val _state = MutableStateFlow<DesktopUpdateState>(DesktopUpdateState.Idle)
    val state: StateFlow<DesktopUpdateState> = _state.asStateFlow()

    /** Whether this build can update itself at all. */
    val isSupported: Boolean = DesktopPackaging.isPackaged && signature.isTrustworthy && DesktopOs.current != DesktopOs.OTHER

    /** Call form of [isSupported], for the callers that read it as a function. */
    @JvmName("isSupportedCall")
    fun isSupported(): Boolean = isSupported

    /** The latest check, download or install job, if any. */
    @Volatile private var job: Job? = null

    /**
     * Whether the last check got an answer from the feed (an "up to date"
     * included). After an unreachable feed the unattended loop retries sooner
     * instead of waiting the full hour.
     */
    @Volatile private var lastCheckReached = true

    /**
     * Bumped by every download and every cancellation: a superseded or
     * cancelled download that keeps running must not publish its state.
     */
    private val downloadTicket = AtomicLong()
    /** What was last offered. */
    @Volatile private var offer: Offer? = null

    /** A version the user dismissed: not offered again until a newer one ships or a manual check runs. */
    @Volatile private var dismissedVersion: String? = null

    fun start() {
        if (!isSupported) {
            UiLog.d(
                "DesktopUpdater: not available in this build " +
                    "(packaged=${DesktopPackaging.isPackaged}, trusted=${signature.isTrustworthy})",
            )
            return
        }

        scope.launch {
            delay(FIRST_CHECK_DELAY)
            while (isActive) {
                // Wait for the check to finish before scheduling the next one.
                check(manual = false)?.join()
                delay(if (lastCheckReached) CHECK_INTERVAL else RETRY_INTERVAL)
            }
        }
    }

    /**
     * One check of the feed. A manual check resets a dismissal, so it can
     * always surface a newer build.
     *
     * Refuses to start while another job is active, and an unattended check
     * also while the state holds user progress.
     *
     * @return the checking job, or `null` when none was started.
     */
    fun check(manual: Boolean): Job? {
        if (!isSupported) return null
        // A refused check returns null, so the loop's join is skipped and it waits again using the
        // previous lastCheckReached. The shared job also covers downloads and installs, so no
        // check starts while one of those runs. An unattended check additionally leaves user
        // progress in place.
        if (job?.isActive == true || (!manual && _state.value.holdsUserProgress)) return null
        if (manual) dismissedVersion = null

        return scope.launch {
            // Checking is shown only for manual checks, so unattended ones never disturb the
            // screen.
            if (manual) _state.value = DesktopUpdateState.Checking
            val manifest = channel.fetch()
            lastCheckReached = manifest != null

            val verdict = verdictFor(manifest, manual)
            _state.value = verdict
            UiLog.d(
                "DesktopUpdater: ${if (manual) "manual" else "periodic"} check — " +
                    "manifest ${manifest?.version ?: "unreachable"}, installed $installedVersion, " +
                    "now ${verdict::class.simpleName}",
            )
        }.also { job = it }
    }

    /**
     * Downloads and verifies the offered installer. On success the state
     * becomes [DesktopUpdateState.Ready]; only [installAndRestart] hands over
     * to the platform installer.
     */
    fun download() {
        // Refused while another job runs, so a second click cannot start a
        // second download into the same file.
        val pending = offer ?: return
        if (job?.isActive == true) return
        // The ticket is taken before launching, so a cancelDownload racing the start still
        // supersedes this run.
        val ticket = downloadTicket.incrementAndGet()

        job = scope.launch {
            // This is shown at 0 even when a verified staged file is reused, then replaced by
            // Ready.
            _state.value = DesktopUpdateState.Downloading(pending.version, 0f)

            // An already staged and verified file needs no new download.
            val staged = UpdateStaging.verifiedOrNull(pending.target, pending.artifact)
                ?: UpdateStaging.download(pending.artifact, pending.target) {
                    // A cancelled or superseded download may still report progress. Without this
                    // guard a late tick could overwrite the Idle that cancelDownload set.
                    if (downloadTicket.get() == ticket) {
                        _state.value =
                            DesktopUpdateState.Downloading(pending.version, it)
                    }
                }

            // A superseded or cancelled download publishes nothing.
            if (downloadTicket.get() != ticket) return@launch
            // A null result from both verification and download means the download failed.
            _state.value = if (staged != null) {
                DesktopUpdateState.Ready(pending.version)
            } else {
                DesktopUpdateState.Failed
            }
        }
    }

    /**
     * Stops the running download, prunes the staging directory and returns
     * the state to [DesktopUpdateState.Idle].
     */
    fun cancelDownload() {
        // Supersedes the task: whatever it finishes is then discarded.
        downloadTicket.incrementAndGet()
        job?.cancel()
        job = null
        UpdateStaging.prune(DesktopAppPaths.subdir(UPDATE_DIR), null)
        _state.value = DesktopUpdateState.Idle
    }

    /**
     * Hands the staged installer to the platform: runs [quiesce], then installs
     * or arms the installer and exits. When nothing could be armed the state
     * becomes [DesktopUpdateState.Failed].
     */
    fun installAndRestart() {
        val pending = offer ?: return
        val staged = pending.target
        // The file is only checked for existence here, not verified again. The download path
        // verifies before reaching Ready.
        if (!staged.isFile || job?.isActive == true) return

        job = scope.launch {
            // If nothing gets armed afterwards, the work done here is not reversed; only the state
            // turns Failed.
            quiesce()

            val armed = applyStaged(pending.version, staged)
            if (armed) {
                // This exit is reached only after a successor process is up. On Windows the armed
                // installer runs after it.
                exitProcess(0)
            } else {
                _state.value = DesktopUpdateState.Failed
            }
        }
    }

    fun dismiss() {
        val pending = offer
        // Dismissing with no offer clears any earlier dismissal.
        dismissedVersion = pending?.version
        _state.value = DesktopUpdateState.Idle
    }

    fun clear() {
        // Unlike dismiss, this leaves the recorded offer and any dismissal untouched.
        _state.value = DesktopUpdateState.Idle
    }

    /** Turns a feed answer into the state to show, and records the offer. */
    private fun verdictFor(manifest: UpdateManifest?, manual: Boolean): DesktopUpdateState {
        if (manifest == null) {
            // Only a manual check reports an unreachable feed; otherwise the
            // state stays as it was.
            return if (manual) DesktopUpdateState.Unreachable else _state.value
        }

        // An unset os.arch becomes an empty string, leaving the choice to artifactFor.
        val artifact = manifest.artifactFor(DesktopOs.current, System.getProperty(ARCH_PROPERTY).orEmpty())
        if (artifact == null || !UpdateVersion.isNewer(manifest.version, installedVersion)) {
            // Clearing the offer turns download and installAndRestart into no-ops until a newer
            // build is offered again.
            offer = null
            return if (manual) DesktopUpdateState.UpToDate else DesktopUpdateState.Idle
        }

        // The staging sweep runs here, before the dismissal check below can
        // return early.
        val workDir = DesktopAppPaths.subdir(UPDATE_DIR)
        val target = UpdateStaging.targetFor(artifact, workDir)
        // The sweep runs on every newer-version answer, including dismissed and blocked ones.
        UpdateStaging.prune(workDir, target)
        // The offer is recorded even when dismissed or blocked, so download and installAndRestart
        // still have a target for it.
        offer = Offer(manifest.version, artifact, target)
        return when {
            // Exact string match: any other version string, newer or not, is offered again.
            manifest.version == dismissedVersion -> DesktopUpdateState.Idle
            else -> refusalFor(manifest.version, artifact)
                ?: DesktopUpdateState.Available(
                    manifest.version,
                    manifest.notesFor(localeTag()),
                    artifact.size,
                )
        }
    }

    /** Why this build must not be offered this version, or `null`. */
    private fun refusalFor(version: String, artifact: UpdateArtifact): DesktopUpdateState? {
        // A macOS bundle the installer cannot replace blocks the update.
        DesktopPackaging.macBundleRoot?.let { bundle ->
            DesktopPackaging.macInstallBlocker(bundle)?.let { return DesktopUpdateState.Blocked(version, it) }
        }

        // msiexec would refuse an MSI whose version is already installed.
        val installed = DesktopPackaging.packageVersion
        // Without a known package version this comparison is skipped and the update is offered.
        if (DesktopOs.isWindows && installed != null && artifact.installerVersion == installed) {
            UiLog.w(
                "DesktopUpdater: $version ships MSI $installed, which is already " +
                    "installed — msiexec would refuse it",
            )
            return DesktopUpdateState.Blocked(version, DesktopPackaging.InstallBlocker.SAME_INSTALLER_VERSION)
        }

        return null
    }

    /**
     * Installs or arms the staged installer for the current OS: on macOS the
     * bundle is replaced and relaunched, on Windows the installer is armed to
     * run after this process exits.
     *
     * @return whether a process to take over after the exit is up.
     */
    private fun applyStaged(version: String, staged: File): Boolean =
        when (DesktopOs.current) {
            DesktopOs.MAC -> {
                val bundle = DesktopPackaging.macBundleRoot
                val workDir = DesktopAppPaths.subdir(UPDATE_DIR)
                // Without a bundle root nothing is installed and false is returned.
                bundle != null &&
                    MacOsUpdateInstaller.install(staged, bundle, workDir).also { ok ->
                        if (ok) {
                            // The staged file is removed only after a successful install, before
                            // the relaunch.
                            staged.delete()
                            MacOsUpdateInstaller.relaunch(bundle, workDir)
                        } else {
                            UiLog.e(null, "DesktopUpdater: $version could not be installed")
                        }
                    }
            }
            // Without an app path nothing is armed.
            DesktopOs.WINDOWS ->
                DesktopPackaging.appPath?.let { exe ->
                    WindowsUpdateInstaller.arm(staged, exe, DesktopAppPaths.subdir(UPDATE_DIR))
                } ?: false
            DesktopOs.OTHER -> false
        }

    private data class Offer(
        val version: String,
        val artifact: UpdateArtifact,
        val target: File,
    )

    private companion object {
        /** Leaves the launch itself uninterrupted. */
        val FIRST_CHECK_DELAY: Duration = 60.seconds

        /** The interval of a healthy cycle. */
        val CHECK_INTERVAL: Duration = 1.hours

        /** After an unreachable check the next attempt comes far sooner. */
        val RETRY_INTERVAL: Duration = 10.minutes

        const val UPDATE_DIR = "update"
        const val ARCH_PROPERTY = "os.arch"
    }
}
