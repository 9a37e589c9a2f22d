package com.brivofen.ui.platform.update

import com.brivofen.ui.platform.DesktopPackaging

/**
 * Desktop auto-update state machine.
 */
sealed interface DesktopUpdateState {
  /** The updater hasn't run yet, or there is no updater. */
  data object Idle : DesktopUpdateState

  /** Currently checking. */
  data object Checking : DesktopUpdateState

  /** Checked, no newer version. */
  data object UpToDate : DesktopUpdateState

  /** An update is available and can be downloaded. */
  data class Available(
    val version: String,
    val notes: String?,
    val sizeBytes: Long,
  ) : DesktopUpdateState

  /** The update is being downloaded; [progress] reports how far along it is. */
  data class Downloading(val version: String, val progress: Float) : DesktopUpdateState

  /** Downloaded and ready to install. */
  data class Ready(val version: String) : DesktopUpdateState

  /**
   * The update couldn't be installed because of [reason]. Counts as held progress
   * (see [holdsUserProgress]).
   */
  data class Blocked(val version: String, val reason: DesktopPackaging.InstallBlocker) : DesktopUpdateState

  /** The last check or install failed. */
  data object Failed : DesktopUpdateState

  /**
   * The last check couldn't reach the update source, so it is unknown whether there's an
   * update. Distinct from [UpToDate].
   */
  data object Unreachable : DesktopUpdateState

  /**
   * States holding in-progress user work that a background re-check should not replace.
   */
  val holdsUserProgress: Boolean
    get() = this is Downloading || this is Ready || this is Blocked || this is Failed
}
