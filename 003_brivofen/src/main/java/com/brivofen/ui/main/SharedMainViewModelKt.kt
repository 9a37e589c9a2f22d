@file:JvmName("SharedMainViewModelKt")

package com.brivofen.ui.main

import com.brivofen.core.error.AppError

/**
 * critical connect event として扱う接続エラーかどうかを判定する。
 */
fun isCriticalConnectEvent(error: AppError?): Boolean = when (error) {
  is AppError.Vpn.DeviceLimitExceeded,
  is AppError.Vpn.DeviceRevoked,
  is AppError.Vpn.FreeServersBusy,
  is AppError.Vpn.PremiumRequired,
  is AppError.Vpn.WhitelistQuotaExceeded,
  is AppError.Vpn.WhitelistFreeClaimRequired,
  is AppError.Vpn.WhitelistFreeDeviceUsed,
  is AppError.Vpn.WhitelistFreeUnavailable,
  is AppError.Vpn.UpdateRequired -> true
  else -> false
}
