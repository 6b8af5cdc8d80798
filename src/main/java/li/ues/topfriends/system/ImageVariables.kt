/*
 * Holds the sizes, font sizes and colors for drawing a grid of boxes with a header and footer.
 * Defaults that depend on other sizes are worked out in parameter order from the earlier values.
 * fromMeta sets the grid shape from a ConfiguredImageMeta. scale returns a resized copy, and toMap
 * exposes every value under its property name.
 */
package li.ues.topfriends.system

import kotlin.math.ceil

/**
 * With the defaults, boxWidth is 252 and boxHeight is 84. With 3 lines and 2 columns, targetHeight
 * is 3*84+12+40+40 = 344 and targetWidth is 12+2*252 = 516.
 */
data class ImageVariables(
    val lines: Long,
    val columns: Long,
    val limit: Long,

    val actualScale: Double = 1.0,

    // Basic stuff
    val margin: Double = 6.0,
    val boxWidth: Double = 240.0 + 2 * margin,
    val pictureSize: Double = 60.0,
    val boxHeight: Double = pictureSize + 4 * margin,

    // Header and Footer
    val headerHeight: Double = 40.0,
    val footerHeight: Double = 40.0,

    // Targets
    val targetHeight: Double =
        lines * boxHeight + 2 * margin + headerHeight + footerHeight,
    val targetWidth: Double =
        2 * margin + columns * boxWidth,

    // Fonts
    val fontSmall: Double = 16.0,
    val fontMedium: Double = 17.0,
    val fontLarge: Double = 18.0,

    // Position number
    val positionSize: Double = boxHeight,
    val positionFontSize: Double = 90.0,

    // Colors
    val primaryColor: String = "#2a9fd6",
    val primaryBorderColor: String = "#2a9fd6",
    val primaryTextColor: String = "#ffffff",
    val backgroundColor: String = "#333",
    val headerTextColor: String = "#fff",
    val footerTextColor: String = "#fff",
) {
    /**
     * Multiplies each size and font field by the factor, while lines, columns, limit and the
     * colors stay the same. actualScale is set to the factor rather than multiplied.
     */
    fun scale(to: Double): ImageVariables {
        // Derived fields are passed explicitly, so copy does not work them out again from the
        // scaled margin; each one is its own stored value times the factor.
        return copy(
            actualScale = to,

            margin = margin * to,
            boxWidth = boxWidth * to,
            pictureSize = pictureSize * to,
            boxHeight = boxHeight * to,

            headerHeight = headerHeight * to,
            footerHeight = footerHeight * to,

            targetHeight = targetHeight * to,
            targetWidth = targetWidth * to,

            fontSmall = fontSmall * to,
            fontMedium = fontMedium * to,
            fontLarge = fontLarge * to,

            positionSize = positionSize * to,
            positionFontSize = positionFontSize * to
        )
    }

    /**
     * Each key is spelled exactly like its property, so callers read values by field name.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "lines" to lines,
            "columns" to columns,
            "limit" to limit,

            "actualScale" to actualScale,

            "margin" to margin,
            "boxWidth" to boxWidth,
            "pictureSize" to pictureSize,
            "boxHeight" to boxHeight,

            "headerHeight" to headerHeight,
            "footerHeight" to footerHeight,

            "targetHeight" to targetHeight,
            "targetWidth" to targetWidth,

            "fontSmall" to fontSmall,
            "fontMedium" to fontMedium,
            "fontLarge" to fontLarge,

            "positionSize" to positionSize,
            "positionFontSize" to positionFontSize,

            "primaryColor" to primaryColor,
            "primaryBorderColor" to primaryBorderColor,
            "primaryTextColor" to primaryTextColor,
            "backgroundColor" to backgroundColor,
            "footerTextColor" to footerTextColor,
            "headerTextColor" to headerTextColor,
        )
    }

    companion object {
        fun fromMeta(meta: ConfiguredImageMeta): ImageVariables {
            // Uses enough lines to fit the limit, for example 10 friends in 3 columns gives
            // ceil(3.33) = 4 lines.
            return ImageVariables(
                lines = ceil(
                    meta.maxFriends.toDouble() / meta.columns.toDouble()
                ).toLong(),
                columns = meta.columns,
                limit = meta.maxFriends
            )
        }
    }
}
