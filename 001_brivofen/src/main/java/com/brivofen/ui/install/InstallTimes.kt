/*
 * Turns timestamp strings into instants, giving null instead of throwing when one does not parse.
 */
package com.brivofen.ui.install

import com.brivofen.data.devices.DeviceItem
import com.brivofen.data.install.InstallCodeSummary
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
internal fun InstallCodeSummary.serverLifetime(): Duration? {
    val created = createdAt.toInstantOrNull()
    val expires = expiresAt.toInstantOrNull()
    // Null unless both ends parse; created "…T10:00:00Z" and expires "…T10:15:00Z" give 15
    // minutes.
    return if (created != null && expires != null) expires - created else null
}

@OptIn(ExperimentalTime::class)
internal fun DeviceItem.lastSeen(): Instant? = lastSeenAt.toInstantOrNull()

/**
 * runCatching turns a parse failure into null.
 */
@OptIn(ExperimentalTime::class)
internal fun String.toInstantOrNull(): Instant? = runCatching { Instant.parse(this) }.getOrNull()
