package app.options

/**
 * The choices of the settings screen's dialogs.
 */
object IntervalOptions {

    /**
     * Index 0: one random transformer, 1: a new random transformer on every scroll, 2..14: the
     * transformer of that index in AppUtils.setPageTransformer.
     */
    fun animationNames() = arrayOf(
        "Random", "Random On Every Slide", "Tablet", "Accordion", "Cube Out", "Depth Page",
        "Rotate Down", "Foreground To Background", "Rotate Down", "Rotate Up", "Scale In Out",
        "Stack", "Tablet", "Zoom In", "Zoom Out Slide"
    )

    fun displayOrders() = arrayOf("Ordered", "Random")
}
