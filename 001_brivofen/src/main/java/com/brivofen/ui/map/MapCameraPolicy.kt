package com.brivofen.ui.map

object MapCameraPolicy {

    // Large countries that need wider zoom to show fully
    private val LARGE_COUNTRIES = setOf(
        "RU", "CA", "US", "CN", "BR", "AU", "IN", "AR", "KZ", "DZ"
    )

    // Distance thresholds for adaptive animation
    private const val NEAR_DISTANCE_DEGREES = 10.0
    private const val MEDIUM_DISTANCE_DEGREES = 50.0

    // Zoom levels
    object ZoomLevel {
        /**
         * At scale 2^zoom, 2.5 versus 4.5 shows the map at a quarter of the scale.
         */
        const val LARGE_COUNTRY_VIEW = 2.5  // Global view for Russia and other large countries
        const val SMALL_COUNTRY_VIEW = 4.5  // Regional view for focused country display
    }

    object Duration {
        const val QUICK_TRANSITION = 400
        const val MEDIUM_TRANSITION = 700
        const val SLOW_TRANSITION = 1000
    }

    /**
     * Get optimal zoom level for a country
     * Large countries need global view, small ones regional view
     */
    fun zoomForCountry(countryCode: String?): Double {
        // Null and unlisted codes get the regional zoom; uppercase() lets "ru" match "RU".
        return if (countryCode?.uppercase() in LARGE_COUNTRIES) {
            ZoomLevel.LARGE_COUNTRY_VIEW  // Russia, Canada, USA, etc.
        } else {
            ZoomLevel.SMALL_COUNTRY_VIEW  // Finland, Poland, Türkiye, etc.
        }
    }

    /**
     * Adaptive animation duration based on distance
     */
    fun adaptiveDurationFor(distanceDegrees: Double): Int {
        return when {
            // Bounds are exclusive: 9.9 gives 400, exactly 10 gives 700, and 50 or more gives
            // 1000.
            distanceDegrees < NEAR_DISTANCE_DEGREES -> Duration.QUICK_TRANSITION
            distanceDegrees < MEDIUM_DISTANCE_DEGREES -> Duration.MEDIUM_TRANSITION
            else -> Duration.SLOW_TRANSITION
        }
    }
}
