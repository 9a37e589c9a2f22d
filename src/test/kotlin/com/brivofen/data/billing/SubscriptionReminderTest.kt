package com.brivofen.data.billing

import com.brivofen.data.storage.DesktopPreferencesStore
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SubscriptionReminderTest {
    private val now = 1_700_000_000L
    private fun ending(days: Double, autoRenew: Boolean = false) = BillingSubscription(
        status = "canceled",
        autoRenew = autoRenew,
        currentPeriodEndEpochSeconds = now + (days * 86_400).toLong(),
        premiumActive = true,
    )

    @Test
    fun `one reminder per threshold reached, none for a renewing subscription`() {
        assertNull(SubscriptionReminderPolicy.dueThreshold(ending(10.0), null, now))
        assertEquals(7, SubscriptionReminderPolicy.dueThreshold(ending(6.5), null, now))
        assertEquals(3, SubscriptionReminderPolicy.dueThreshold(ending(2.5), lastShown = 7, nowEpochSeconds = now))
        assertNull(SubscriptionReminderPolicy.dueThreshold(ending(2.5), lastShown = 3, nowEpochSeconds = now))
        assertEquals(1, SubscriptionReminderPolicy.dueThreshold(ending(0.5), lastShown = 3, nowEpochSeconds = now))
        assertNull(SubscriptionReminderPolicy.dueThreshold(ending(2.5, autoRenew = true), null, now))
    }

    @Test
    fun `the shown threshold is kept per period end`() = runBlocking {
        val store = SubscriptionReminderStore(DesktopPreferencesStore(File(Files.createTempDirectory("reminder").toFile(), "a.json")))
        store.markShown(periodEnd = 500L, threshold = 3)
        assertEquals(3, store.lastShownThreshold(500L))
        assertNull(store.lastShownThreshold(900L))
    }
}
