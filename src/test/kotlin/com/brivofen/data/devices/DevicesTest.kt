package com.brivofen.data.devices

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.LogoutReason
import com.brivofen.data.auth.TestDevice
import com.brivofen.stubs.StandInServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class DevicesTest {

    @Test
    fun `the list marks this device, another one is renamed and revoked and its session ends`() = runTest {
        StandInServer(0, 0).start().use { server ->
            val laptop = TestDevice(server, "Laptop")
            val number = laptop.createAccount()
            val desktop = TestDevice(server, "Desktop")
            desktop.auth.loginWithAccountNumber(number).getOrThrow()

            val list = laptop.devices.listDevices().getOrThrow()
            assertEquals(DevicesMeta(used = 2, limit = 5), list.meta)
            assertEquals(laptop.devices.currentDeviceId(), list.devices.single { it.isCurrent }.deviceId)
            val other = list.devices.single { !it.isCurrent }
            assertEquals("Desktop", other.deviceName)

            assertEquals("Office PC", laptop.devices.renameDevice(other.deviceId, "Office PC").getOrThrow().deviceName)
            assertEquals(AppError.Vpn.CannotRevokeSelf, laptop.devices.revokeDevice(laptop.devices.currentDeviceId()).exceptionOrNull())
            laptop.devices.revokeDevice(other.deviceId).getOrThrow()
            assertEquals(1, laptop.devices.listDevices().getOrThrow().devices.size)

            assertTrue(desktop.auth.checkSession().isFailure)
            assertFalse(desktop.auth.isLoggedIn.value)
            assertEquals(LogoutReason.SESSION_REVOKED, desktop.auth.pendingLogoutReason.value)
        }
    }

    @Test
    fun `a sign-in over the device limit is refused until cleanup frees a slot`() = runTest {
        StandInServer(0, 0).start().use { server ->
            val first = TestDevice(server, "Device 1")
            val number = first.createAccount()
            val others = (2..5).map { TestDevice(server, "Device $it").also { d -> d.auth.loginWithAccountNumber(number).getOrThrow() } }
            val sixth = TestDevice(server, "Device 6")

            val refusal = assertIs<AppError.Vpn.DeviceLimitExceeded>(sixth.auth.loginWithAccountNumber(number).exceptionOrNull())
            assertEquals(5, refusal.current)
            assertEquals(5, refusal.max)
            assertEquals(5, refusal.devices.size)
            assertEquals(refusal, sixth.auth.pendingDeviceLimit.value)
            assertFalse(sixth.auth.isLoggedIn.value)

            val freed = others.first()
            sixth.devices.limitCleanup(refusal.cleanupToken, freed.devices.currentDeviceId()).getOrThrow()
            sixth.auth.clearPendingDeviceLimit()
            assertTrue(sixth.auth.isLoggedIn.value)
            assertEquals(5, sixth.devices.listDevices().getOrThrow().meta.used)
            assertTrue(freed.auth.checkSession().isFailure)
            assertEquals(
                AppError.Cleanup.TokenAlreadyUsed,
                sixth.devices.limitCleanup(refusal.cleanupToken, first.devices.currentDeviceId()).exceptionOrNull(),
            )
        }
    }
}
