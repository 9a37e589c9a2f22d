/*
 * Declares three account states as a plain enum without properties.
 */
package com.brivofen.ui.settings

enum class SettingsAccountState {
    OWNER,
    SCOPED,
    SIGNED_OUT_RESTORED,
}
