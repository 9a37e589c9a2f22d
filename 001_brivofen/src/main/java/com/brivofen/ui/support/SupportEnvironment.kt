/*
 * Holds eight text fields describing the device, OS, build, engine, network and time zone.
 */
package com.brivofen.ui.support

data class SupportEnvironment(
    val platform: String,
    val osVersion: String,
    val deviceModel: String,
    val architecture: String,
    val buildType: String,
    val engine: String,
    val networkType: String,
    val timeZone: String,
)
