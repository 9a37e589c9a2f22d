package com.brivofen.data.install

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.TestDevice
import com.brivofen.stubs.StandInServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class InstallCodesTest {

    @Test
    fun `a created code is redeemed by another device, which joins the owner's account scoped`() = runTest {
        StandInServer(0, 0).start().use { server ->
            val owner = TestDevice(server, "Laptop")
            owner.createAccount()
            val ownerId = owner.auth.getUserProfile().getOrThrow().userId
            val code = owner.installCodes.create(ttlSeconds = 300).getOrThrow()
            assertEquals(code.code, InstallCodeRules.normalizeNumeric(code.code))
            assertEquals(listOf(code.id), owner.installCodes.listActive().getOrThrow().map { it.id })

            val phone = TestDevice(server, "Phone")
            val info = phone.deviceInfo.current()
            phone.installCodes.redeem(code.code, info.deviceId, info.deviceName).getOrThrow()
            assertTrue(phone.auth.isScoped.value)
            assertEquals(ownerId.toLong(), phone.auth.ownerUserId.value)
            assertTrue(owner.installCodes.listActive().getOrThrow().isEmpty())
            assertTrue(owner.devices.listDevices().getOrThrow().devices.any { it.deviceName == "Phone" })

            // A used code is spent, and a scoped session cannot hand out codes of its own.
            val tablet = TestDevice(server, "Tablet")
            assertEquals(AppError.Install.CodeExpired, tablet.installCodes.redeem(code.code, "t-1", "Tablet").exceptionOrNull())
            assertFalse(tablet.auth.isLoggedIn.value)
            assertEquals(AppError.Install.FullSessionRequired, phone.installCodes.create(300).exceptionOrNull())
        }
    }

    @Test
    fun `codes and pairing links are told apart from other input`() {
        assertEquals("123456", InstallCodeRules.validate(" 123-456 "))
        assertNull(InstallCodeRules.validate("12345"))
        assertNull(InstallCodeRules.validate("not a code!"))
        assertEquals("Zk3_q-8pR2mT9xW4", InstallCodeRules.validate("Zk3_q-8pR2mT9xW4"))
        assertTrue(InstallCodeRules.isPairingLink("https", "service.example", "/pair"))
        assertTrue(InstallCodeRules.isPairingLink("https", "www.service.example", "/ru/pair"))
        assertFalse(InstallCodeRules.isPairingLink("http", "service.example", "/pair"))
        assertFalse(InstallCodeRules.isPairingLink("https", "evilservice.example", "/pair"))
        assertFalse(InstallCodeRules.isPairingLink("https", "service.example", "/account"))
    }
}
