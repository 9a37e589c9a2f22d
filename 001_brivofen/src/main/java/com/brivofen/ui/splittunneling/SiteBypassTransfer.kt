package com.brivofen.ui.splittunneling

import com.brivofen.data.settings.SiteRouteMode

/**
 * Переносимое представление данных обхода сайтов: домены, IP-цели, режим маршрутизации,
 * флаг обхода российских сервисов и число пропущенных записей.
 */
data class SiteBypassTransfer(
    val domains: Set<String>,
    val ipTargets: Set<String>,
    val routeMode: SiteRouteMode?,
    val bypassRussianServices: Boolean?,
    val skipped: Int,
)
