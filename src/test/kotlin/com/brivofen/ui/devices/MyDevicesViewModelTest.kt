package com.brivofen.ui.devices

import androidx.lifecycle.viewModelScope
import com.brivofen.core.error.AppError
import com.brivofen.data.auth.TestDevice
import com.brivofen.ui.di.StandInViewModelTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job

class MyDevicesViewModelTest : StandInViewModelTest() {

    @Test
    fun `the list shows this device, another is renamed and revoked, this one cannot be`() = withStandIn {
        val app = app()
        val auth = app.data.authRepository
        val number = auth.createAccountNumberAccount().getOrThrow().also { auth.completeAccountCreation(it).getOrThrow() }.accountNumber
        TestDevice(this, "Desktop").auth.loginWithAccountNumber(number).getOrThrow()
        val vm = MyDevicesViewModel(app.data.devicesRepository)
        // Casts the current state, so it is only valid once the first Content has arrived.
        fun content() = vm.state.value as MyDevicesUiState.Content

        vm.refresh()
        val list = (vm.state.first { it is MyDevicesUiState.Content } as MyDevicesUiState.Content).data.devices
        val self = list.single { it.isCurrent }.deviceId
        assertEquals(app.data.devicesRepository.currentDeviceId(), self)
        val other = list.single { !it.isCurrent }.deviceId

        // The name is given with spaces around it and is expected back trimmed.
        vm.rename(other, "  Office PC ")
        eventually { content().data.devices.any { it.deviceName == "Office PC" } }
        vm.revoke(self)
        // Revoking the current device is refused with CannotRevokeSelf, carried as a transient
        // error inside Content rather than as a failed state.
        assertEquals(AppError.Vpn.CannotRevokeSelf, vm.state.first { (it as MyDevicesUiState.Content).transientError != null }.let { (it as MyDevicesUiState.Content).transientError })
        // Clears the transient error before the next revoke, so a later error is not mistaken for
        // this one.
        vm.transientMessageShown()
        vm.revoke(other)
        eventually { content().data.devices.map { it.deviceId } == listOf(self) }
    }

    @Test
    fun `removing a device the shown list and count already leave out keeps the count`() = withStandIn {
        val app = app()
        val auth = app.data.authRepository
        val number = auth.createAccountNumberAccount().getOrThrow().also { auth.completeAccountCreation(it).getOrThrow() }.accountNumber
        val vm = MyDevicesViewModel(app.data.devicesRepository)
        vm.refresh()
        vm.state.first { it is MyDevicesUiState.Content }
        // Signed in after the list loaded: not shown, not counted.
        val late = TestDevice(this, "Laptop").also { it.auth.loginWithAccountNumber(number).getOrThrow() }
        vm.revoke(late.devices.currentDeviceId())
        // Joins every coroutine the revoke started in viewModelScope, so the count is read after
        // it has settled.
        vm.viewModelScope.coroutineContext.job.children.forEach { it.join() }
        // The loaded count was 1, this device alone, and it stays 1 because the revoked device was
        // never counted.
        assertEquals(1, (vm.state.value as MyDevicesUiState.Content).data.meta.used)
    }
}
