/*
 * Declares three tap targets as a plain enum without properties.
 */
package com.brivofen.ui.settings

enum class TapTarget { Gear, AlwaysOn, Block }
