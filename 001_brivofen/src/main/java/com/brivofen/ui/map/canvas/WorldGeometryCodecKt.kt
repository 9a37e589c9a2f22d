@file:JvmName("WorldGeometryCodecKt")

package com.brivofen.ui.map.canvas

/**
 * Inverse zigzag: 0→0, 1→-1, 2→1, 3→-2.
 */
internal fun unzigzag(v: Int): Int = (v ushr 1) xor -(v and 1)

private const val BYTE_MASK = 0xFF

private const val BITS_PER_BYTE = 8

private const val U32_BYTES = 4

private const val VARINT_PAYLOAD_BITS = 7

private const val VARINT_PAYLOAD_MASK = 0x7F

private const val VARINT_CONTINUATION = 0x80

private const val VARINT_MAX_SHIFT = 35
