package com.brivofen.ui.platform.tunnel

import java.io.IOException

/**
 * Raised when xray fails to start; the message carries the failure details.
 */
class XrayStartException(message: String) : IOException(message) {
  /** True when the message reports that xray couldn't bind a port ("address already in use"). */
  fun isAddressInUse(): Boolean = ADDRESS_IN_USE.containsMatchIn(message ?: "")

  private companion object {
    // Case-insensitive; the second alternative matches the Windows wording of the same port bind
    // failure.
    val ADDRESS_IN_USE = Regex(
      "(?i)address already in use|only one usage of each socket address"
    )
  }
}
