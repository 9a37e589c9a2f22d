/*
 * Appends the connectivity section of a support report to a StringBuilder. appendTo reads the
 * working-set state once, builds EntitlementWitnesses from its ticket and a single current time,
 * then writes client, tier, working set with its nodes, catalogue, real delay and cooldowns in
 * that fixed order. Each section shares that one state snapshot and time, so every section
 * describes the same document and relative times agree. Suspending reads go through readOrNull,
 * and their absence becomes "?", "unreadable" or "sync time unknown" instead of an error.
 */
package com.brivofen.ui.support

import com.brivofen.data.realdelay.RealDelayInterlock
import com.brivofen.data.workingset.WorkingSetDocument
import com.brivofen.data.workingset.WorkingSetState
import com.brivofen.ui.di.UiGraph

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.first

/**
 * The connectivity part of the diagnostic report:
 *
 *  - the tier the app acts on, printed beside what it is derived from: the Auth
 *    tier, billing and the ticket claims ([EntitlementWitnesses]);
 *  - working set and catalogue membership per server, with hot versus cold
 *    plainly marked;
 *  - the real-delay sweep results and the failure cooldowns for the current
 *    country.
 *
 * Every reader is best-effort: a value that cannot be read is reported as
 * unknown or unreadable instead of failing the report.
 */
internal class ConnectivitySnapshot(
  private val graph: UiGraph,
  private val coolingServerIds: (suspend (iso: String) -> Set<String>)?,
) {

  suspend fun appendTo(out: StringBuilder, environment: SupportEnvironment?) {
    // Seconds are taken once so every utcWhen call in the report measures against the same
    // instant, e.g. 1_700_000_000_500 ms becomes 1_700_000_000.
    val nowSec = nowMillis() / 1000
    // The state is read once through value and handed to each section, so the working set and
    // catalogue membership reflect the same document even if a refresh lands mid-report.
    val state = graph.workingSetRepository.state.value
    val witnesses = EntitlementWitnesses(graph, state.ticket, nowSec)

    out.reportSection("Connectivity snapshot (times UTC)")
    appendClient(out, environment)
    appendTier(out, witnesses)
    appendWorkingSet(out, state, nowSec)
    val doc = state.document
    appendCatalogue(out, doc, witnesses)
    appendRealDelay(out)
    appendCooldowns(out)
  }

  private suspend fun appendClient(out: StringBuilder, environment: SupportEnvironment?) {
    // When readOrNull yields null the protocol prints as "?" rather than dropping out of the line.
    val protocol = readOrNull {
      graph.protocolPreferences.protocolFlow.first().name.lowercase()
    } ?: "?"
    // When this read yields null, listOfNotNull drops it, as it does buildType and platform when
    // environment is null.
    val vaultDns = readOrNull {
      if (graph.vaultDnsPreferences.enabledFlow.first()) "Vault DNS on" else "Vault DNS off"
    }
    out.reportLine(
      "Client",
      listOfNotNull(
        graph.appConfig.versionName,
        environment?.buildType,
        environment?.platform,
        "protocol $protocol",
        vaultDns,
      ).joinToString(" · "),
    )
  }

  private fun appendTier(out: StringBuilder, witnesses: EntitlementWitnesses) {
    out.reportLine("Tier the app acts on", witnesses.mergedLabel())
    out.reportLine("Auth tier", witnesses.authLabel())
    out.reportLine("Billing", witnesses.billingLabel())
    out.reportLine("Ticket claims", witnesses.ticketLabel())
  }

  private fun appendWorkingSet(out: StringBuilder, state: WorkingSetState, nowSec: Long) {
    val doc = state.document
    val line = buildList {
      // Milliseconds are divided down to seconds for utcWhen; zero or a negative value reads as
      // never fetched.
      add(
        if (state.fetchedAtMillis > 0) "fetched ${utcWhen(state.fetchedAtMillis / 1000, nowSec)}"
        else "never fetched",
      )
      state.transport?.let { add("via ${it.name.lowercase()}") }
      state.channel?.let { add("provenance ${it.name.lowercase()}") }
      if (doc == null) {
        add("no document held")
      } else {
        add("issued ${utcWhen(doc.issuedAt, nowSec)}")
        // Any leading or trailing double quotes are trimmed from the version's string form.
        doc.version?.let { add("version ${it.toString().trim('"')}") }
        doc.orderRev?.let { add("order_rev $it") }
        add("openflux ${yesNo(doc.openflux != null)}")
        add("quota block ${yesNo(doc.whitelistQuota != null)}")
      }
      add("refreshing ${yesNo(state.isRefreshing)}")
    }
    out.reportLine("Working set", line.joinToString(" · "))
    if (doc != null) appendNodes(out, doc)
  }

  private fun appendNodes(out: StringBuilder, doc: WorkingSetDocument) {
    // One width covers both hot and cold ids so the two lists align; idColumn caps it at 24.
    val width = idColumn(doc.hot.map { it.serverId } + doc.cold.map { it.serverId })
    out.reportLine("Hot nodes", doc.hot.size.toString())
    for (node in doc.hot) out.appendLine(hotNodeLine(node, width))
    // The note is added only when the ticket is blank and there is at least one cold node.
    val coldNote = if (doc.ticket.isBlank() && doc.cold.isNotEmpty()) {
      " (no ticket, so none is dialable)"
    } else {
      ""
    }
    out.reportLine("Cold nodes", "${doc.cold.size}$coldNote")
    for (node in doc.cold) out.appendLine(coldNodeLine(node, width))
  }

  private suspend fun appendCatalogue(
    out: StringBuilder,
    doc: WorkingSetDocument?,
    witnesses: EntitlementWitnesses,
  ) {
    // A null list means the catalogue could not be read; otherwise servers are listed in id order.
    val servers = readOrNull { graph.serverRepository.cachedServers() }?.sortedBy { it.id }
    val ageMs = readOrNull { graph.serverRepository.catalogueAgeMillis() }
    val head = listOfNotNull(
      servers?.size?.let { "$it servers" } ?: "unreadable",
      ageMs?.let { "synced ${spanLabel(it.toDuration(DurationUnit.MILLISECONDS))} ago" } ?: "sync time unknown",
      witnesses.lockNote((servers ?: emptyList()).count { it.locked }),
    )
    out.reportLine("Catalogue", head.joinToString(" · "))
    val hot = doc?.hot?.map { it.serverId }?.toSet() ?: emptySet<String>()
    val cold = doc?.cold?.map { it.serverId }?.toSet() ?: emptySet<String>()
    val width = idColumn((servers ?: emptyList()).map { it.id })
    for (server in servers ?: emptyList()) {
      // Hot is tested before cold, so an id present in both lists reads as hot; an id in neither
      // gets the dash.
      val membership = when (server.id) {
        in hot -> "hot"
        in cold -> "cold"
        else -> "—"
      }
      out.appendLine(catalogueLine(server, width, membership))
    }
  }

  private fun appendRealDelay(out: StringBuilder) {
    val rd = graph.realDelay
    if (rd == null) {
      out.reportLine("Real delay", "none on this platform (the list shows TCP handshake times)")
      return
    }
    val sweep = rd.sweeper.sweepState.value
    val head = listOf(
      "mode ${rd.sweeper.mode.value.name}",
      "steers Fastest ${yesNo(true)}",
      when {
        // An idle sweep wins over the forced flag, so forced is shown only while a sweep runs.
        !sweep.running -> "sweep idle"
        sweep.forced -> "sweep running ${sweep.done}/${sweep.total} (forced)"
        else -> "sweep running ${sweep.done}/${sweep.total}"
      },
      "verdicts frozen by a connect ${yesNo(RealDelayInterlock.isFrozen())}",
    )
    out.reportLine("Real delay", head.joinToString(" · "))
    val cells = rd.sweeper.cells.value
    // Results are grouped by server id, each value being the list of protocol and entry pairs for
    // that server.
    val results = rd.tracker.results.value.entries.groupBy(
      keySelector = { it.key.serverId },
      valueTransform = { it.key.protocol to it.value },
    )
    // The ids are the union of swept cells and recorded results, so cells[id] can be null and
    // results default to an empty list.
    val ids = (cells.keys + results.keys).sorted()
    val width = idColumn(ids)
    for (id in ids) {
      out.appendLine(realDelayLine(id, width, cells[id], results[id] ?: emptyList()))
    }
  }

  private suspend fun appendCooldowns(out: StringBuilder) {
    // Without a cooldown reader the section writes no line at all.
    val coolingServerIds = coolingServerIds ?: return
    val iso = graph.countryProvider.isoCountry()
    // Only the cooldown lookup is guarded; the country lookup above it is not.
    val cooling = readOrNull { coolingServerIds(iso) }?.sorted()
    val value = when {
      cooling == null -> "unreadable"
      cooling.isEmpty() -> "none"
      else -> cooling.joinToString(", ")
    }
    // A blank country code prints as "unknown" in the label.
    out.reportLine("Failure cooldowns (country ${iso.ifEmpty { "unknown" }})", value)
  }
}
