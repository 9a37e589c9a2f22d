package com.brivofen.data.multihop

import com.brivofen.data.db.MultiHopPairDao
import com.brivofen.data.db.MultiHopPairEntity
import com.brivofen.data.server.MultiHopConnectResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** A multi-hop route the backend allocated, held until released by its [id]. */
data class MultiHopRoute(val id: String, val entryServerId: String, val exitServerId: String) {
    constructor(response: MultiHopConnectResponse) :
        this(response.routeId, response.entry.serverId, response.exit.serverId)
}

/** The user's saved multi-hop pairs: favourites first, then the most recently used. */
class MultiHopPairRepository(
    private val dao: MultiHopPairDao,
    private val now: () -> Long = System::currentTimeMillis,
) {
    fun observePairs(): Flow<List<MultiHopPairEntity>> = dao.observeAll().map { pairs ->
        pairs.sortedWith(compareByDescending<MultiHopPairEntity> { it.isFavorite }.thenByDescending { it.lastUsedAt })
    }

    /** Saves the pair, or marks an already saved one as just used; returns its id. */
    suspend fun savePair(entryCountry: String, exitCountry: String): Long {
        val existing = dao.findByCountries(entryCountry, exitCountry)
        if (existing != null) {
            dao.update(existing.copy(lastUsedAt = now()))
            return existing.id
        }
        return dao.insert(MultiHopPairEntity(0L, entryCountry, exitCountry, lastUsedAt = now()))
    }

    suspend fun deletePair(id: Long) = dao.delete(id)

    suspend fun setFavorite(id: Long, favorite: Boolean) {
        val pair = dao.observeAllNow().firstOrNull { it.id == id } ?: return
        dao.update(pair.copy(isFavorite = favorite))
    }
}
