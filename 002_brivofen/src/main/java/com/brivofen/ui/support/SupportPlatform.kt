package com.brivofen.ui.support

/** The platform-specific side of support. */
interface SupportPlatform {
    /** Whether [shareFile] can hand over an actual file. */
    val canShareFiles: Boolean

    /**
     * Callers that omit readEngineVersion get the engine version read; passing false skips that
     * read.
     */
    suspend fun environment(readEngineVersion: Boolean = true): SupportEnvironment

    /** Shares [file] with [target], or reports how the hand-off failed. */
    suspend fun shareFile(file: SupportFile, target: ShareTarget = ShareTarget.ANY): ShareOutcome

    /** Lets the user save [file] on their device. */
    suspend fun saveFile(file: SupportFile): ShareOutcome

    /** Opens the email client with [email]. */
    suspend fun composeEmail(email: SupportEmail): ShareOutcome

    /** The tail of the process log. */
    suspend fun processLogTail(): String
    /**
     * Clears the process log whose tail processLogTail returns.
     */
    suspend fun clearProcessLog()
}
