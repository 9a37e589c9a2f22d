/*
 * Zigzag decoding plus byte, u32 and varint constants for reading binary input.
 */
@file:JvmName("WorldGeometryCodecKt")

package com.brivofen.ui.map.canvas

/**
 * Odd inputs become negative and even ones positive: 3 gives -2, and 4 gives 2.
 */
internal fun unzigzag(v: Int): Int = (v ushr 1) xor -(v and 1)

internal const val BYTE_MASK = 0xFF

internal const val BITS_PER_BYTE = 8

internal const val U32_BYTES = 4

internal const val VARINT_PAYLOAD_BITS = 7

internal const val VARINT_PAYLOAD_MASK = 0x7F

internal const val VARINT_CONTINUATION = 0x80

internal const val VARINT_MAX_SHIFT = 35
