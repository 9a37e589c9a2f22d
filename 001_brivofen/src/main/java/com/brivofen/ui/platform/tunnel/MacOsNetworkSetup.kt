package com.brivofen.ui.platform.tunnel

import com.brivofen.ui.util.UiLog
import java.io.IOException
import java.util.concurrent.TimeUnit

object MacOsNetworkSetup {
    const val EXIT_OK = 0

    private const val NETWORKSETUP = "/usr/sbin/networksetup"
    private const val SCUTIL = "/usr/sbin/scutil"

    fun networksetup(vararg args: String): MacCliResult =
        run(listOf(NETWORKSETUP) + args, stdin = null)

    /**
     * Runs the interactive `scutil` shell, piping [commands] over stdin, one per
     * line. Fails closed: a run that did not end cleanly reports an empty map for
     * every command rather than settings that happen to have parsed.
     */
    fun scutil(commands: List<String>): List<Map<String, String>> {
        // The trailing newline terminates the last command so scutil executes it.
        val result = run(listOf(SCUTIL), commands.joinToString("\n", postfix = "\n"))
        return if (result.ok) {
            parseDictionaries(result.stdout, expected = commands.size)
        } else {
            // One empty map per command keeps the same positional contract as a successful parse.
            commands.map { emptyMap() }
        }
    }

    fun topology(): MacNetworkTopology {
        val services = parseServiceOrder(networksetup("-listnetworkserviceorder").stdout)
        val probes = buildList {
            add("show State:/Network/Global/IPv4")
            add("show State:/Network/Global/IPv6")
            for (service in services) {
                add("show State:/Network/Interface/${service.device}/Link")
            }
        }
        val probed = scutil(probes)

        // Prefer the IPv4 primary service, falling back to the IPv6 one.
        val primaryId = probed.getOrNull(0)?.get("PrimaryService")?.takeIf { it.isNotBlank() }
            ?: probed.getOrNull(1)?.get("PrimaryService")?.takeIf { it.isNotBlank() }

        // The link probes follow the two global ones.
        var index = 2
        val annotated = services.map { service ->
            val reading = probed.getOrNull(index++)
            service.copy(linkActive = reading?.get("Active").equals("TRUE", ignoreCase = true))
        }

        val serviceIds = serviceIds()
        // Map the primary service id back to its user-visible name.
        val byName = primaryId?.let { id ->
            serviceIds.entries.find { it.value == id }?.key
        }
        return MacNetworkTopology(byName, annotated, serviceIds)
    }

    /**
     * Maps each uniquely named network service to its setup id; names shared by
     * several services are left out.
     */
    fun serviceIds(): Map<String, String> {
        // The `list` output is key names rather than dictionaries, so it is read directly instead
        // of through [scutil].
        val lines = run(listOf(SCUTIL), "list $SERVICE_SETUP_PATTERN\n").stdout
        val uuids = lines.lineSequence().mapNotNull { SUB_KEY.matchEntire(it.trim())?.groupValues?.get(1) }.toList()
        if (uuids.isEmpty()) return emptyMap()

        val dicts = scutil(uuids.map { "show Setup:/Network/Service/$it" })
        // Two services both named "Wi-Fi" collapse into one group of size 2 and are both dropped,
        // so a name never maps to the wrong id.
        return uuids.mapIndexedNotNull { i, uuid ->
            dicts.getOrNull(i)?.get("UserDefinedName")?.takeIf { it.isNotBlank() }?.let { name -> name to uuid }
        }.groupBy({ it.first }, { it.second })
            .filterValues { it.size == 1 }
            .mapValues { it.value.single() }
    }

    /**
     * Returns the name under which the service can be addressed now: the recorded
     * one if `networksetup` still knows it, else the service's current name looked
     * up by [serviceId], or null if neither works.
     */
    fun resolveServiceName(recordedName: String, serviceId: String?): String? {
        // The proxy query succeeds only for a service name networksetup recognises, which makes it
        // an existence check.
        if (networksetup("-getwebproxy", recordedName).ok) return recordedName
        if (serviceId == null) return null
        val current = scutil(listOf("show Setup:/Network/Service/$serviceId")).firstOrNull()
            ?.get("UserDefinedName")
            ?.takeIf { it.isNotBlank() && it != recordedName }
            ?: return null
        UiLog.w("MacOsSystemProxy: '$recordedName' was renamed to '$current'")
        // The new name is checked again, because scutil can report a name that networksetup does
        // not accept.
        return current.takeIf { networksetup("-getwebproxy", it).ok }
    }

    /**
     * Whether the system proxy currently sends both HTTP and HTTPS to
     * [host]:[port] with no PAC file enabled.
     */
    fun isSteeredBy(host: String, port: Int): Boolean {
        val proxy = parseDictionaries(run(listOf(SCUTIL, "--proxy"), null).stdout, expected = 1).firstOrNull()
            ?: return false
        // The values are compared as the literal strings scutil prints, so the port must match its
        // decimal form exactly.
        return proxy["HTTPEnable"] == "1" && proxy["HTTPProxy"] == host && proxy["HTTPPort"] == port.toString() &&
            proxy["HTTPSEnable"] == "1" && proxy["HTTPSProxy"] == host && proxy["HTTPSPort"] == port.toString() &&
            proxy["ProxyAutoConfigEnable"] != "1"
    }

    private fun run(command: List<String>, stdin: String?): MacCliResult = try {
        val process = ProcessBuilder(command)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Closing stdin even when there is nothing to write gives the child end-of-input, so the
        // interactive scutil shell exits after the last command instead of waiting until the
        // timeout.
        process.outputStream.use { out -> stdin?.let { out.write(it.toByteArray()) } }

        // On timeout the caller gets exit code -1 and empty output, the same as a launch failure.
        if (!process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            UiLog.w("MacOsSystemProxy: ${command.first()} did not finish in ${COMMAND_TIMEOUT_SECONDS}s")
            MacCliResult(FAILED_TO_RUN, "")
        } else {
            MacCliResult(process.exitValue(), process.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        }
    } catch (e: IOException) {
        UiLog.w("MacOsSystemProxy: could not run ${command.first()}: ${e.message}")
        MacCliResult(FAILED_TO_RUN, "")
    } catch (e: InterruptedException) {
        UiLog.w("MacOsSystemProxy: interrupted running ${command.first()}: ${e.message}")
        // Restores the interrupt flag so callers further up still observe the interruption.
        Thread.currentThread().interrupt()
        MacCliResult(FAILED_TO_RUN, "")
    }

    /**
     * Parses `networksetup -listnetworkserviceorder`: a `(n) Name` or `(*) Name`
     * line (`*` marks a disabled service), followed by its
     * `(Hardware Port: …, Device: …)` line.
     */
    private fun parseServiceOrder(text: String): List<MacNetworkService> {
        val services = mutableListOf<MacNetworkService>()
        var pendingHead: MatchResult? = null
        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()
            val head = ORDER_HEAD.matchEntire(line)
            val tail = if (head == null) ORDER_TAIL.matchEntire(line) else null
            when {
                // A header still pending here had no hardware line and is dropped.
                head != null -> {
                    pendingHead?.let {
                        UiLog.w("MacOsSystemProxy: '${it.groupValues[2]}' has no hardware line — skipped")
                    }
                    pendingHead = head
                }
                // A hardware line with no pending header is ignored.
                tail != null && pendingHead != null -> {
                    val h = pendingHead
                    pendingHead = null
                    services += MacNetworkService(
                        name = h.groupValues[2].trim(),
                        enabled = h.groupValues[1] != DISABLED_MARK,
                        device = tail.groupValues[2].trim(),
                        linkActive = false,
                    )
                }
            }
        }
        return services
    }

    /**
     * Parses the top-level `key : value` fields of each `<dictionary>` block that
     * `scutil` printed, one map per expected command. `No such key` and missing
     * blocks give empty maps.
     */
    private fun parseDictionaries(text: String, expected: Int): List<Map<String, String>> {
        val result = mutableListOf<Map<String, String>>()
        var current: MutableMap<String, String>? = null
        var depth = 0
        fun close(map: Map<String, String>) {
            result += map
        }

        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()
            when {
                // `show <key>` on an absent key prints `No such key` instead of a block.
                current == null && line == "No such key" -> close(emptyMap())
                current == null && line.startsWith("<dictionary> {") -> {
                    current = mutableMapOf()
                    depth = 1
                }
                current != null -> when {
                    // Fields of nested blocks are skipped.
                    line.endsWith("{") -> depth++
                    line == "}" -> {
                        depth--
                        if (depth == 0) {
                            close(current)
                            current = null
                        }
                    }
                    depth == 1 -> DICT_FIELD.matchEntire(line)?.let { current[it.groupValues[1]] = it.groupValues[2].trim() }
                }
            }
        }
        // Results stay aligned with commands only by position, so the list is cut or padded to
        // exactly [expected]. For example, three commands that produced two blocks give a third
        // empty map, and surplus blocks are dropped.
        return List(expected) { result.getOrElse(it) { emptyMap() } }
    }

    private const val COMMAND_TIMEOUT_SECONDS = 5L
    private const val FAILED_TO_RUN = -1
    private const val ENABLED = "1"
    private const val DISABLED_MARK = "*"

    private const val SERVICE_SETUP_PATTERN = "Setup:/Network/Service/[^/]+"

    private val ORDER_HEAD = Regex("""^\((\*|\d+)\)\s+(.+)$""")
    private val ORDER_TAIL = Regex("""^\(Hardware Port:\s*(.*),\s*Device:\s*(.*)\)$""")
    private val SUB_KEY = Regex("""^subKey \[\d+] = Setup:/Network/Service/([0-9A-Fa-f-]{36})$""")

    private val DICT_FIELD = Regex("""^([A-Za-z0-9_]+)\s*:\s*(.*)$""")
}
