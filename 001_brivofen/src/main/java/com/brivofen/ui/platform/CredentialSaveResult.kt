package com.brivofen.ui.platform

/** The outcome a credential save reports back. */
enum class CredentialSaveResult {
    /** The credential was saved. */
    Saved,

    /** The user dismissed the save without saving (not an error). */
    Cancelled,

    /** No credential-save provider is available. */
    NoProvider,

    /** The platform refused for another reason. */
    Failed,
}
