/*
 * Reads fields in sequence from a byte array through one shared cursor, so callers must read in
 * the data's own layout order. Every read goes through u8 or text, which fail with
 * IllegalStateException instead of running past the end.
 */
package com.brivofen.ui.map.canvas

/**
 * Little-endian reader over a [ByteArray]. Varints are LEB128 encoded.
 */
internal class ByteReader(
  private val bytes: ByteArray,
) {
  private var position = 0

  fun u8(): Int {
    check(position < bytes.size) {
      "world geometry: unexpected end of data at $position"
    }
    return bytes[position++].toInt() and BYTE_MASK
  }

  /**
   * Kotlin evaluates the left u8() first, so the first byte read becomes the low byte.
   */
  fun u16(): Int = u8() or (u8() shl BITS_PER_BYTE)

  fun u32(): Int {
    var value = 0
    for (byteIndex in 0 until U32_BYTES) value = value or (u8() shl (BITS_PER_BYTE * byteIndex))
    return value
  }

  fun i32(): Int = u32()

  fun varint(): Int {
    var result = 0
    var shift = 0
    while (true) {
      val byte = u8()
      result = result or ((byte and VARINT_PAYLOAD_MASK) shl shift)
      shift += VARINT_PAYLOAD_BITS
      // Checked after advancing shift, so it rejects varints with too many continuation bytes.
      check(shift <= VARINT_MAX_SHIFT) { "world geometry: varint too long at $position" }
      if (byte and VARINT_CONTINUATION == 0) return result
    }
  }

  fun text(length: Int): String {
    check(length <= remaining) { "world geometry: string of $length bytes past the end" }
    val value = bytes.decodeToString(position, position + length)
    position += length
    return value
  }

  val remaining: Int get() = bytes.size - position
}
