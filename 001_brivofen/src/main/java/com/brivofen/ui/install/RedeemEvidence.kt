package com.brivofen.ui.install

import com.brivofen.data.devices.DeviceItem
import kotlin.time.Instant

/**
 * Links a redeemed Install Code to the device that signed in with it, using what is
 * observable: a device missing from the [baseline], or one seen since the code was created.
 */
internal class RedeemEvidence(
    private val baseline: DeviceBaseline?,
    private val codeCreatedAt: Instant?,
    private val redeemedWhileValid: Boolean,
) {
    /** False when there is neither a baseline nor a valid redemption with a known code creation time. */
    val canIdentify: Boolean = baseline != null || (redeemedWhileValid && codeCreatedAt != null)

    /** The Install-Code device, when one can be told apart from devices already on the account. */
    fun signedInDevice(devices: List<DeviceItem>): DeviceItem? {
        // Only devices other than the current one are candidates.
        val others = devices.filterNot(DeviceItem::isCurrent)

        // A device not present in the baseline is taken first.
        val newcomer = baseline?.let { known ->
            others.firstOrNull { !known.contains(it.deviceId) }
        }

        // Fallback only when nothing is new to the baseline and the code was redeemed while valid.
        if (newcomer == null && redeemedWhileValid) {
            // Otherwise the most recently seen device that was seen after its reference time.
            return others.filter(::seenSinceCode).maxByOrNull { it.lastSeen() ?: Instant.DISTANT_PAST }
        }

        return newcomer
    }

    private fun seenSinceCode(device: DeviceItem): Boolean {
        // With a baseline, codeCreatedAt is ignored; each device is compared with its own baseline
        // time.
        val reference = if (baseline != null) baseline.lastSeenOf(device.deviceId) else codeCreatedAt
        val seen = device.lastSeen()
        // A missing time excludes the device; an equal time does not count.
        return reference != null && seen != null && seen > reference
    }
}
