package com.brivofen.util

import java.net.IDN

/**
 * The ASCII (Punycode) form of a host name ("пример.рф" gives "xn--e1afmkfd.xn--p1ai"), or null when
 * it cannot be a host name: a label too long or empty, or a character outside letters, digits and
 * hyphens.
 */
fun idnToAscii(host: String): String? =
    try {
        IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES)
    } catch (e: IllegalArgumentException) {
        null
    }
