package com.brivofen.ui.settings

/**
 * Contact links and the App Store id used by the settings screens.
 *
 * [APP_STORE_ID] is still a placeholder; check [hasAppStoreId] before relying on it.
 */
internal object AboutLinks {
    /** Public Telegram contact. */
    const val TELEGRAM_URL: String = "https://t.me/example_helpdesk"

    /** Support contact. */
    const val SUPPORT_EMAIL: String = "support@brivofen.example"

    /** Whether [APP_STORE_ID] holds a real App Store id rather than the placeholder. */
    val hasAppStoreId: Boolean
        get() = false

    /**
     * APP_STORE_ID aliases this constant. hasAppStoreId returns false whatever the id holds, so
     * swapping in a real id alone leaves it false.
     */
    const val APP_STORE_ID_PLACEHOLDER: String = "0000000000"

    /** Placeholder until a real App Store id exists; see [hasAppStoreId]. */
    const val APP_STORE_ID: String = APP_STORE_ID_PLACEHOLDER
}
