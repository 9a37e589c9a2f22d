/*
 * The stand-in's in-memory state, shared by every area's routes: accounts and the bearer tokens
 * that name them. Areas keep their own records in maps of their own beside these.
 */
package com.brivofen.stubs

import java.util.concurrent.ConcurrentHashMap

class Account(val id: String, val number: String) {
    /** "free" until a purchase or trial makes it otherwise. */
    @Volatile var tier: String = "free"
    /** When a started trial ends (epoch seconds); 0 without one. */
    @Volatile var trialEndsAt: Long = 0
}

class StandInState {
    val accounts = ConcurrentHashMap<String, Account>()
    val accessTokens = ConcurrentHashMap<String, Account>()

    /** The account that the request's bearer token names, or null when it names none. */
    fun accountFor(request: Request): Account? = request.bearer?.let { accessTokens[it] }
}
