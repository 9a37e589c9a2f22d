/*
 * Draws a per-vertex-coloured triangle mesh straight onto the underlying Skia canvas with one
 * shared white paint; colorMeshSupported is fixed at true.
 */
package com.brivofen.ui.servers

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.skiaCanvas
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.VertexMode

/**
 * As a signed ARGB Int, -1 sets every channel to 0xFF, which is opaque white.
 */
private const val WHITE_ARGB = -1

val colorMeshSupported: Boolean = true

// White paint, so modulating with it leaves the vertex colours as given.
private val meshPaint = Paint().apply { color = WHITE_ARGB }

/**
 * Every three indices form one triangle, and positions holds an x,y pair per vertex.
 */
fun DrawScope.drawColorMesh(positions: FloatArray, colors: IntArray, indices: ShortArray) {
    drawIntoCanvas { canvas ->
        canvas.skiaCanvas.drawVertices(
            VertexMode.TRIANGLES,
            positions,
            colors,
            null,
            indices,
            BlendMode.MODULATE,
            meshPaint,
        )
    }
}
