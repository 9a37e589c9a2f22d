/*
 * Builds the text rows of a connectivity report: billing facts, working-set hot and cold node
 * rows, catalogue rows and real-delay rows. Each row function pads its id column to a caller-given
 * width and its other columns to fixed widths, so rows of one kind line up under each other.
 * Optional flags go at the end of a row and appear only when they apply. readOrNull is the wrapper
 * for the reads that feed these rows, so one failed read costs only its own piece.
 */
package com.brivofen.ui.support

import com.brivofen.data.VpnServer
import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.SubscriptionSnapshot
import com.brivofen.data.realdelay.RealDelayCell
import com.brivofen.data.realdelay.RealDelayEntry
import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.workingset.ColdNode
import com.brivofen.data.workingset.HotNode
import java.util.concurrent.CancellationException

/**
 * Joins the per-protocol results inside one real-delay row.
 */
private const val SEPARATOR = " · "

/**
 * Runs [block], turning any failure into null so one broken read leaves only that piece unknown
 * while the rest still render. A [CancellationException] is rethrown, so coroutine cancellation
 * is never swallowed and treated as a value.
 */
internal suspend fun <T> readOrNull(block: suspend () -> T?): T? = runCatching { block() }
    .onFailure { if (it is CancellationException) throw it }
    .getOrNull()

/**
 * With no subscription row, a single marker stands in for all the facts. The age of the snapshot
 * is always added as the last item, in either case.
 */
internal fun billingRowFacts(snapshot: SubscriptionSnapshot, nowSeconds: Long): List<String> {
    val subscription = snapshot.info.subscription
    val facts = if (subscription == null) {
        listOf("no subscription row")
    } else {
        billingFacts(subscription, nowSeconds)
    }
    return facts + "read ${spanLabel(snapshot.fetchedAt.elapsedNow())} ago"
}

/**
 * listOfNotNull drops the grace entry when the grace end is 0 or negative. Renewal reads yes only
 * when autoRenew is on and cancelAtPeriodEnd is off, so autoRenew true with cancelAtPeriodEnd true
 * reports no.
 */
private fun billingFacts(subscription: BillingSubscription, nowSeconds: Long): List<String> = listOfNotNull(
    "status ${subscription.status}",
    "ends ${utcWhen(subscription.premiumUntilEpochSeconds, nowSeconds)}",
    "period end ${utcWhen(subscription.currentPeriodEndEpochSeconds, nowSeconds)}",
    subscription.gracePeriodEndsAtEpochSeconds
        .takeIf { it > 0L }
        ?.let { "grace until ${utcWhen(it, nowSeconds)}" },
    "origin ${subscription.origin.name.lowercase()}",
    "plan ${subscription.planName}",
    "renews ${yesNo(subscription.autoRenew && !subscription.cancelAtPeriodEnd)}",
    "store_state ${storeStateLabel(subscription)}",
)

/**
 * Columns: the id padded to width, the legs to 28 and the tier to 9, with "free" when no tier is
 * set.
 */
internal fun hotNodeLine(node: HotNode, width: Int): String = buildString {
    append("  ").append(node.serverId.padEnd(width))
    append("  ").append(hotLegs(node).padEnd(28))
    append("  ").append((node.accessTier ?: "free").padEnd(9))
    node.rank?.let { append("  rank ").append(it) }
    if (node.soft) append("  soft")
    if (!node.isUsable) append("  unusable")
}

/**
 * Cold rows put a fixed "hy2" in the 28-wide legs column so they line up with hot rows. The pin
 * column reads "no pin" for a null or blank pin.
 */
internal fun coldNodeLine(node: ColdNode, width: Int): String = buildString {
    append("  ").append(node.serverId.padEnd(width))
    append("  ").append("hy2".padEnd(28))
    append("  ").append((node.accessTier ?: "free").padEnd(9))
    append(if (node.pinSha256.isNullOrBlank()) "  no pin" else "  pinned")
    if (node.insecure) append("  insecure")
    node.rank?.let { append("  rank ").append(it) }
    if (node.soft) append("  soft")
    if (!node.isUsable) append("  unusable")
}

/** One catalogue row's facts. */
internal fun catalogueLine(server: VpnServer, width: Int, membership: String): String = buildString {
    // The address column only says whether a host is present. It is padded to 3 so the next column
    // stays aligned.
    append("  ").append(server.id.padEnd(width))
    append("  ").append((if (server.isActive) "online" else "inactive").padEnd(8))
    append("  ").append(server.tier.name.lowercase().padEnd(9))
    append("  ").append((if (server.locked) "locked" else "open").padEnd(6))
    append("  address ").append(yesNo(!server.host.isNullOrBlank()).padEnd(3))
    append("  working set ").append(membership)
    if (server.load > 0) append("  load ").append(server.load).append('%')
    if (server.servesWhitelistBypass) append("  +bypass")
    if (server.servesXdrive) append("  +xdrive")
}

/** One server's real-delay line: the grid cell plus every stored leg verdict. */
internal fun realDelayLine(
    serverId: String,
    width: Int,
    cell: RealDelayCell?,
    legs: List<Pair<ConcreteProtocol, RealDelayEntry>>,
): String {
    // Legs are sorted by protocol ordinal, so the order of results is the same whatever order the
    // caller passes.
    val results = legs.sortedBy { it.first.ordinal }.joinToString(SEPARATOR) { (protocol, entry) ->
        "${protocol.toPinValue()} ${verdictLabel(entry)} ${realDelayOutcomeLabel(entry)} " +
            "${spanLabel(entry.at.elapsedNow())} ago"
    }
    // A server with no stored legs gets "no result recorded" instead of an empty tail.
    return "  ${serverId.padEnd(width)}  list ${cellLabel(cell).padEnd(12)}  ${results.ifEmpty { "no result recorded" }}"
}
