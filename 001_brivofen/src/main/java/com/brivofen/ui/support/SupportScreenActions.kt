package com.brivofen.ui.support

/**
 * The user-intent callbacks the support screen exposes.
 *
 * @property onBack Return to the previous screen.
 * @property onToggleLogging Turn logging on/off.
 * @property onViewLog View the log.
 * @property onExplainLog Explain the log.
 * @property onEmail Contact support by email.
 * @property onTelegram Contact support via Telegram.
 */
class SupportScreenActions(
    val onBack: () -> Unit,
    val onToggleLogging: (Boolean) -> Unit,
    val onViewLog: () -> Unit,
    val onExplainLog: () -> Unit,
    val onEmail: () -> Unit,
    val onTelegram: () -> Unit,
)
