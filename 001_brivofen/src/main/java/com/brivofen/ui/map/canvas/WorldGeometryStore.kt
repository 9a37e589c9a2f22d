package com.brivofen.ui.map.canvas

import com.brivofen.ui.resources.Res
import com.brivofen.ui.util.UiLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.TimeSource

/**
 * Lazy, process-wide source of the world map's [CountryShapes].
 *
 * Reading, decoding and building the shapes runs on [Dispatchers.Default], not cancellable, and
 * only once; later calls return the cached result.
 */
object WorldGeometryStore {
    private val mutex = Mutex()

    @Volatile
    internal var cached: CountryShapes? = null

    /** Returns the shared shapes, loading them off the main thread on the first call. */
    suspend fun get(): CountryShapes {
        // Lock-free fast path; @Volatile makes the cache written by load visible here.
        cached?.let { return it }
        return mutex.withLock {
            // Re-checked under the lock so callers that waited on the first load don't decode
            // again.
            cached ?: load()
        }
    }

    /**
     * A started load finishes and fills the cache even if its caller is cancelled.
     */
    private suspend fun load(): CountryShapes = withContext(Dispatchers.Default + NonCancellable) {
        val total = TimeSource.Monotonic.markNow()
        val bytes = Res.readBytes("files/map/world-geometry.bin")
        val read = total.elapsedNow()
        val geometry = WorldGeometryCodec.decode(bytes)
        val decoded = total.elapsedNow()
        val shapes = CountryShapes.build(geometry)
        val built = total.elapsedNow()

        UiLog.d(
            "World geometry ready: ${bytes.size} B, ${shapes.all.size} countries, ${shapes.lodCount} LODs; " +
                "read ${read.inWholeMilliseconds} ms, decode ${(decoded - read).inWholeMilliseconds} ms, " +
                "build ${(built - decoded).inWholeMilliseconds} ms",
        )
        // Cached only after build succeeds; if anything throws, the next call retries.
        shapes.also { cached = it }
    }
}
