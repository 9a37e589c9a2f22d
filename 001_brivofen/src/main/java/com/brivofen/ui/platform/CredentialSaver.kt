package com.brivofen.ui.platform

/**
 * Saves an id+secret credential to the platform credential store.
 */
interface CredentialSaver {
    /** Presents the platform save affordance for [id] with [secret]. */
    suspend fun save(id: String, secret: String): CredentialSaveResult
}
