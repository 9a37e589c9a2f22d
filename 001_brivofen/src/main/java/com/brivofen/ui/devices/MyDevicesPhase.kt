package com.brivofen.ui.devices

/** Where the My Devices screen body is in its life. */
private enum class MyDevicesPhase { Loading, Error, Content }
