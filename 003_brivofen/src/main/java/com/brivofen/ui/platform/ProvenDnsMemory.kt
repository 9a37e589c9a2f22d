/*
 * Keeps a DNS set in two stages: callers place a candidate in pending, and promote moves it into
 * the in-memory copy and the store. remembered reads through to the store only while memory is
 * empty.
 */
package com.brivofen.ui.platform

import com.brivofen.data.server.DnsOptions

/**
 * Remembers a proven DNS set.
 *
 * A proven set is first held in [pending]; it is written to the store only through [promote].
 * Reads are memoised, and the store is written only when the promoted set differs from the
 * remembered one.
 *
 * @param store the persistence behind this.
 */
internal class ProvenDnsMemory(
    private val store: Store,
) {
    /** A proven set awaiting confirmation. */
    @Volatile
    var pending: DnsOptions? = null

    /** The set pinned in memory, or the store's copy once one has been read. */
    @Volatile
    private var memory: DnsOptions? = null

    /**
     * The remembered set. Reads the store while nothing is held in memory.
     */
    suspend fun remembered(): DnsOptions? =
        memory ?: store.load().also {
            // A null load is not cached, so the next call reads the store again.
            if (it != null) memory = it
        }

    /**
     * Clears the pending slot and pins its set, saving it only when it differs from what is
     * remembered.
     */
    fun promote() {
        val proved = pending ?: return
        pending = null
        // The comparison uses DnsOptions equality, so an equal set clears pending without writing
        // to the store.
        if (proved == memory) return
        memory = proved
        store.save(proved)
    }

    /** Proven DNS persistence. */
    interface Store {
        suspend fun load(): DnsOptions?

        fun save(options: DnsOptions)
    }
}
