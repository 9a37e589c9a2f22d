package com.brivofen.data.multihop

import com.brivofen.data.db.databaseBuilder
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class MultiHopPairRepositoryTest {
    private val dir = Files.createTempDirectory("multihop").toFile()
    private var clock = 1_000L
    private fun repository() = MultiHopPairRepository(databaseBuilder(dir).build().multiHopPairDao()) { clock++ }

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    @Test
    fun `saved pairs survive a restart, favourites first, then the most recently used`() = runBlocking<Unit> {
        val first = repository()
        val deUs = first.savePair("DE", "US")
        val nlJp = first.savePair("NL", "JP")
        val fiSe = first.savePair("FI", "SE")
        assertEquals(deUs, first.savePair("DE", "US"))
        first.setFavorite(nlJp, true)
        first.deletePair(fiSe)

        val pairs = repository().observePairs().first()
        assertEquals(listOf("NL-JP", "DE-US"), pairs.map { "${it.entryCountry}-${it.exitCountry}" })
    }
}
