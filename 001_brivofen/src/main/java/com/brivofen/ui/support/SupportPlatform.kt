package com.brivofen.ui.support

/**
 * Everything the Support & Report page needs from its platform, gathered behind one interface.
 *
 * Declared `suspend` throughout so an implementation can do I/O off the caller's thread; callers
 * invoke it from a coroutine.
 */
interface SupportPlatform {
    /** Runtime facts for the device facts section. */
    suspend fun environment(): SupportEnvironment?
    /** The last stretch of the process log, or null when there is nothing to give. */
    suspend fun processLogTail(): String?
    /**
     * Hand a file to the OS share sheet; [target] optionally biases the sheet toward a specific
     * destination and defaults to [ShareTarget.ANY].
     */
    suspend fun shareFile(file: SupportFile, target: ShareTarget = ShareTarget.ANY): ShareOutcome?

    /** True iff [shareFile] is supported on this platform. */
    val canShareFiles: Boolean

    /** Save a file to the user's filesystem. */
    suspend fun saveFile(file: SupportFile): ShareOutcome?

    /** Compose the bug-report email described by [email]. */
    suspend fun composeEmail(email: SupportEmail): ShareOutcome
}
