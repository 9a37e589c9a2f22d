package com.brivofen.ui.servers

// Suspend lambda used by ServersFilterChips; passes the flag through unchanged.
internal class ServersFilterChipsLambda : suspend (Boolean) -> Boolean {
    /**
     * Returns its argument as is, without suspending.
     */
    override suspend operator fun invoke(allowed: Boolean): Boolean = allowed
}
