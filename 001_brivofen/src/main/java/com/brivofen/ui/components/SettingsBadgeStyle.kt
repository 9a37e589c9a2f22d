package com.brivofen.ui.components

/**
 * Visual style of the small badge shown on a settings row.
 *
 *  - [Filled] – neutral metadata badge.
 *  - [New] – highlighted badge for a destination the user has not opened yet.
 */
public enum class SettingsBadgeStyle {
    /**
     * Declaration order fixes each constant's ordinal and the order of values().
     */
    Filled,
    New,
}
