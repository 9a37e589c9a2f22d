package com.brivofen.ui.servers

/**
 * Per-ring glow offsets ([fracs]), alphas and lead offsets in px. Negative
 * offsets generate progressively smaller contours; see [inward].
 */
class GlowProfile(
  val fracs: FloatArray,
  val alphas: FloatArray,
  val leadsPx: FloatArray = FloatArray(fracs.size),
) {
  /** Number of rings. */
  val rings: Int
    get() = fracs.size

  /**
   * Only offsets and leads are negated. The same alphas array is shared with the result.
   */
  fun inward(): GlowProfile = GlowProfile(
    fracs = FloatArray(rings) { -fracs[it] },
    alphas = alphas,
    leadsPx = FloatArray(rings) { -leadsPx[it] },
  )
}
