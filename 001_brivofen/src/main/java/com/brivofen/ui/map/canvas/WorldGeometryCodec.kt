package com.brivofen.ui.map.canvas

/**
 * Decoder for the `WorldGeometry` container. Rules decoded here:
 *
 * - header: magic `VVWG`, version 1, [lodCount] 1..4, reserved = 0, then
 *   `u32 countryCount · u32 scale · u32 lodTolerance[k]` (strictly decreasing), then
 *   `u32 totalRings · u32 totalVertices`;
 * - per country: `ASCII code[3] · ASCII iso2[2] · u8 nameLen · name · u8 abbrevLen ·
 *   abbrev · i32 labelX · i32 labelY · varint polygonCount`;
 * - per polygon: `varint ringCount` (≥ 1);
 * - per ring: `varint vertexCount` (≥ 3), then per vertex two varints in delta state — the first is
 *   `(zigzag(x_delta) << 2) | lod`, the second `zigzag(y_delta)`.
 *
 * Everything is validated against the header totals and the remaining input size, so a truncated or
 * wrong asset fails loudly instead of producing a wrong map.
 */
object WorldGeometryCodec {
    private val MAGIC = "VVWG".encodeToByteArray()
    private const val VERSION = 1
    private const val MAX_LOD_COUNT = 4
    private const val CODE_BYTES = 3
    private const val ISO2_BYTES = 2
    private const val MIN_RING_VERTICES = 3
    private const val LOD_BITS = 2
    private const val LOD_MASK = 3

    // Smallest possible encodings; these bounds reject hostile counts before anything is allocated
    // from them. A vertex is at least two one-byte varints.
    private const val MIN_COUNTRY_BYTES = 3 + 2 + 1 + 1 + 4 + 4 + 1
    private const val MIN_VERTEX_BYTES = 2

    fun decode(bytes: ByteArray): WorldGeometry {
        val reader = ByteReader(bytes)
        val header = readHeader(reader)
        val totals = Totals()
        // Rings and vertices are tallied across all countries and checked against the header
        // totals afterwards.
        val countries = List(header.countryCount) { readCountry(reader, header.lodCount, totals) }

        // The counts alone could still match on a longer file, so leftover bytes also fail.
        if (reader.remaining != 0) {
            error("world geometry: ${reader.remaining} trailing bytes")
        }
        if (totals.rings != header.ringCount) {
            error("world geometry: ring count ${totals.rings} != header ${header.ringCount}")
        }
        if (totals.vertices != header.vertexCount) {
            error("world geometry: vertex count ${totals.vertices} != header ${header.vertexCount}")
        }
        return WorldGeometry(
            scale = header.scale,
            lodTolerances = header.lodTolerances,
            countries = countries,
        )
    }

    private fun readHeader(reader: ByteReader): Header {
        for (byte in MAGIC) {
            // Kotlin bytes are signed; masking gives the 0..255 value to compare.
            if (reader.u8() != (byte.toInt() and 0xFF)) error("world geometry: bad magic")
        }
        val version = reader.u8()
        if (version != VERSION) error("world geometry: unsupported version $version")
        val lodCount = reader.u8()
        if (lodCount !in 1..MAX_LOD_COUNT) error("world geometry: lodCount $lodCount out of 1..$MAX_LOD_COUNT")
        val reserved = reader.u16()
        if (reserved != 0) error("world geometry: reserved field $reserved")

        val countryCount = reader.u32()
        val scale = reader.u32()
        // Scale is a divisor from degrees, so zero or below is rejected.
        if (scale <= 0) error("world geometry: scale $scale")
        val lodTolerances = IntArray(lodCount) { reader.u32() }
        // Index 0 is full detail, so tolerances like 400, 100, 25 pass and 400, 400 fails.
        for (k in 1 until lodCount) {
            if (lodTolerances[k] >= lodTolerances[k - 1]) {
                error("world geometry: LOD tolerances must strictly decrease")
            }
        }
        val ringCount = reader.u32()
        val vertexCount = reader.u32()

        // The smallest possible encoding bounds what a count can claim, before it allocates.
        if (countryCount !in 0..reader.remaining / MIN_COUNTRY_BYTES) {
            error("world geometry: countryCount $countryCount")
        }
        return Header(lodCount, countryCount, scale, lodTolerances, ringCount, vertexCount)
    }

    private fun readCountry(reader: ByteReader, lodCount: Int, totals: Totals): WorldCountry {
        val code = reader.text(CODE_BYTES)
        reader.text(ISO2_BYTES) // the two-letter code is read past and not kept
        val name = reader.text(reader.u8())
        val abbrev = reader.text(reader.u8())
        val labelX = reader.i32()
        val labelY = reader.i32()

        val polygonCount = reader.varint()
        // Each polygon needs at least one byte for its ring count.
        if (polygonCount !in 0..reader.remaining) error("world geometry: $code polygonCount $polygonCount")
        val polygons = List(polygonCount) { readPolygon(reader, lodCount, totals) }
        return WorldCountry(code, name, abbrev, labelX, labelY, polygons)
    }

    private fun readPolygon(reader: ByteReader, lodCount: Int, totals: Totals): WorldPolygon {
        val ringCount = reader.varint()
        if (ringCount !in 1..reader.remaining) error("world geometry: polygon with $ringCount rings")
        return WorldPolygon(List(ringCount) { readRing(reader, lodCount, totals) })
    }

    private fun readRing(reader: ByteReader, lodCount: Int, totals: Totals): WorldRing {
        val vertexCount = reader.varint()
        // Each vertex takes at least two bytes: with 20 bytes left, at most 10 vertices fit.
        if (vertexCount !in MIN_RING_VERTICES..reader.remaining / MIN_VERTEX_BYTES) {
            error("world geometry: ring with $vertexCount vertices")
        }
        val xs = IntArray(vertexCount)
        val ys = IntArray(vertexCount)
        val lod = ByteArray(vertexCount)

        // Deltas restart from 0 in every ring, so each ring's first vertex is absolute.
        var x = 0
        var y = 0
        for (i in 0 until vertexCount) {
            val dxLod = reader.varint()
            val level = dxLod and LOD_MASK
            if (level >= lodCount) error("world geometry: lod $level >= lodCount $lodCount")
            // Example: dxLod 21 gives level 1, and 21 ushr 2 = 5, which unzigzags to -3.
            x += unzigzag(dxLod ushr LOD_BITS)
            y += unzigzag(reader.varint())
            xs[i] = x
            ys[i] = y
            lod[i] = level.toByte()
        }

        // Tallied only after the whole ring decodes.
        totals.rings++
        totals.vertices += vertexCount
        return WorldRing(xs, ys, lod)
    }

    private class Header(
        val lodCount: Int,
        val countryCount: Int,
        val scale: Int,
        val lodTolerances: IntArray,
        val ringCount: Int,
        val vertexCount: Int,
    )

    private class Totals {
        var rings = 0
        var vertices = 0
    }
}
