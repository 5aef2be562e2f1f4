package model

/**
 * The settings screen's values, stored as JSON by PreferenceDataBase. Durations are in seconds;
 * the orders are one of IntervalOptions.displayOrders().
 */
class GallerySetting {
    var animationName = "Random"
    var animationDuration = 5L
    var displayOrder = "Ordered"
    var slideShowEnabled = true
    var welroZaEnabled = false
    var wallpaperChangeDuration = 10
    var wallpaperChangeOrder = "Ordered"
    private var blurEnabled = true
    private var blurScale = 5

    fun isBlurEnabled() = blurEnabled

    fun setBlurEnabled(enabled: Boolean) {
        blurEnabled = enabled
    }

    fun getBlurScale() = blurScale

    fun setBlurScale(scale: Int) {
        blurScale = scale
    }
}
