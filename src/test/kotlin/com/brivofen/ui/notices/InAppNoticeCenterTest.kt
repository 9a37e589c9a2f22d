/*
 * Checks notice precedence: a sticky expiry notice stays shown over a checking indicator and a
 * later success, the success surfaces on dismiss, and dismissIf clears it.
 */
package com.brivofen.ui.notices

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class InAppNoticeCenterTest {

    @Test
    fun `a sticky notice holds a success back until closed, and a checking indicator is never held`() {
        val center = InAppNoticeCenter()
        center.show(InAppNotice.PaymentChecking)
        center.show(InAppNotice.SubscriptionExpiry(3))
        assertEquals(InAppNotice.SubscriptionExpiry(3), center.notice.value)

        center.show(InAppNotice.PaymentChecking)
        center.show(InAppNotice.PaymentSuccess(activeUntilEpochSeconds = null))
        // The PaymentChecking shown before the success was dropped, not queued: after dismiss the
        // success shows, not the indicator.
        assertEquals(InAppNotice.SubscriptionExpiry(3), center.notice.value)

        center.dismiss()
        assertEquals(InAppNotice.PaymentSuccess(activeUntilEpochSeconds = null), center.notice.value)
        center.dismissIf { it is InAppNotice.PaymentSuccess }
        assertNull(center.notice.value)
    }
}
