/*
 * The app's local database: the cached server catalogue and the saved multi-hop pairs, each a
 * JSON file in one folder (by default `<app data>/database`). Writes go through
 * writeFileAtomically, so a crash leaves the old or the new file, never half of one.
 */
package com.brivofen.data.db

import com.brivofen.data.storage.writeFileAtomically
import com.brivofen.util.DesktopAppPaths
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/** A saved multi-hop country pair. [id] is assigned on insert and never reused. */
@Serializable
data class MultiHopPairEntity(
    val id: Long,
    val entryCountry: String,
    val exitCountry: String,
    val isFavorite: Boolean = false,
    /** Epoch milliseconds of the last save or use. */
    val lastUsedAt: Long = 0L,
)

/** The saved multi-hop pairs. */
class MultiHopPairDao internal constructor(file: File) {
    private val table = JsonTable(file, ListSerializer(MultiHopPairEntity.serializer()), emptyList())

    fun observeAll(): Flow<List<MultiHopPairEntity>> = table.values

    fun observeAllNow(): List<MultiHopPairEntity> = table.values.value

    suspend fun findByCountries(entryCountry: String, exitCountry: String): MultiHopPairEntity? =
        table.values.value.firstOrNull { it.entryCountry == entryCountry && it.exitCountry == exitCountry }

    /** Stores [pair] with a fresh id and returns that id. */
    suspend fun insert(pair: MultiHopPairEntity): Long = table.update { rows ->
        val id = (rows.maxOfOrNull { it.id } ?: 0L) + 1
        rows + pair.copy(id = id) to id
    }

    suspend fun update(pair: MultiHopPairEntity) {
        table.update { rows -> rows.map { if (it.id == pair.id) pair else it } to Unit }
    }

    suspend fun delete(id: Long) {
        table.update { rows -> rows.filterNot { it.id == id } to Unit }
    }
}

/** The last catalogue the backend sent, as its JSON text, with the time it was fetched. */
@Serializable
data class CachedCatalogue(val json: String, val fetchedAtMillis: Long)

/** The cached server catalogue: one row, replaced on every sync. */
class VpnServerDao internal constructor(file: File) {
    private val table = JsonTable(file, CachedCatalogue.serializer().nullable, null)

    fun get(): CachedCatalogue? = table.values.value

    suspend fun replace(catalogue: CachedCatalogue) {
        table.update { catalogue to Unit }
    }
}

class AppDatabase internal constructor(dir: File) {
    private val vpnServers = VpnServerDao(File(dir, "vpn_servers.json"))
    private val multiHopPairs = MultiHopPairDao(File(dir, "multihop_pairs.json"))

    fun vpnServerDao(): VpnServerDao = vpnServers

    fun multiHopPairDao(): MultiHopPairDao = multiHopPairs

    class Builder internal constructor(private val dir: File) {
        fun build(): AppDatabase = AppDatabase(dir.apply { mkdirs() })
    }
}

/** The database in [dir]. */
fun databaseBuilder(dir: File): AppDatabase.Builder = AppDatabase.Builder(dir)

/** The app's database under the app data folder. */
fun getDatabaseBuilder(): AppDatabase.Builder = databaseBuilder(File(DesktopAppPaths.appDataDir, "database"))

/** One JSON file held in memory: read at open, rewritten whole on each change. */
private class JsonTable<T>(private val file: File, private val serializer: KSerializer<T>, empty: T) {
    private val lock = Mutex()
    private val state = MutableStateFlow(load() ?: empty)
    val values = state.asStateFlow()

    private fun load(): T? =
        if (!file.isFile) null else runCatching { json.decodeFromString(serializer, file.readText()) }.getOrNull()

    suspend fun <R> update(change: (T) -> Pair<T, R>): R = lock.withLock {
        val (next, result) = change(state.value)
        withContext(Dispatchers.IO) { file.writeFileAtomically(json.encodeToString(serializer, next)) }
        state.value = next
        result
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
