package com.brivofen.data.auth

/** The session check, over an [AuthApi] on the client the graph keeps for it. */
class SessionCheckRoutes(private val api: AuthApi) {
    suspend fun check(): AuthApi.SessionAnswer = api.session()
}
