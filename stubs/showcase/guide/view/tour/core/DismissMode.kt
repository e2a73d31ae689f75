// Stand-in for the showcase guide library: how a guide popup is dismissed.
package showcase.guide.view.tour.core

@Suppress("EnumEntryName")
enum class DismissMode {
    /** A tap anywhere on the screen. */
    anywhere,

    /** A tap on the target view only. */
    targetView,
}
