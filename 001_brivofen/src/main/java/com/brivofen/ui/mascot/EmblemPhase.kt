/*
 * Defines the three display phases that ConnectionStatusEmblem reduces connection states to.
 */
package com.brivofen.ui.mascot

internal enum class EmblemPhase { Busy, Connected, Idle }
