/*
 * Draws one bar per period on a white image of the configured size, with a zero axis, a title
 * naming the currency and the extreme values as labels, then writes the image to the given file as
 * PNG. Values map linearly onto the plot area, whose range always includes zero.
 */
package app.host.artifact

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.math.BigDecimal
import javax.imageio.ImageIO

/** Draws report charts as PNG files from the figures given; nothing is estimated or smoothed. */
class ChartRenderer(
    private val width: Int = 900,
    private val height: Int = 420,
) {
    /** A bar per period of net cash movement; bars below the axis are outflows. */
    fun renderCashRunwayChart(periods: List<String>, values: List<Double>, currency: String, out: File): File {
        // Both checks run before any drawing, so mismatched or empty input leaves no file behind.
        require(periods.size == values.size) { "each period needs exactly one value" }
        require(periods.isNotEmpty()) { "a chart needs at least one period" }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = Color.WHITE
            g.fillRect(0, 0, width, height)
            val left = 90; val right = width - 30; val top = 50; val bottom = height - 60
            val max = maxOf(values.maxOrNull() ?: 0.0, 0.0)
            val min = minOf(values.minOrNull() ?: 0.0, 0.0)
            // With values [300, -100], max is 300, min is -100 and span is 400; all-zero input
            // gets a span of 1.0, which avoids dividing by zero.
            val span = (max - min).takeIf { it > 0.0 } ?: 1.0
            // With the default size, bottom is 360 and top is 50, so y(300) = 50 and y(0) = 360 -
            // 77 = 283.
            fun y(v: Double): Int = bottom - ((v - min) / span * (bottom - top)).toInt()
            g.color = Color(0x11, 0x11, 0x11)
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 16)
            g.drawString("Net cash movement by period ($currency)", left, 30)
            g.font = Font(Font.SANS_SERIF, Font.PLAIN, 12)
            g.stroke = BasicStroke(1f)
            g.drawLine(left, y(0.0), right, y(0.0))
            g.drawString(plain(max), 10, y(max) + 4)
            g.drawString(plain(min), 10, y(min) + 4)
            // Integer division: at the default width, 780 pixels over 4 periods gives a slot of
            // 195, and each bar is 117 wide and starts 39 pixels into its slot.
            val slot = (right - left) / periods.size
            values.forEachIndexed { i, v ->
                val x = left + i * slot + slot / 5
                val barWidth = slot * 3 / 5
                val y0 = y(0.0); val y1 = y(v)
                g.color = if (v >= 0) Color(0x2e, 0x7d, 0x32) else Color(0xc6, 0x28, 0x28)
                // A zero value still gets a bar 1 pixel high.
                g.fillRect(x, minOf(y0, y1), barWidth, maxOf(1, kotlin.math.abs(y1 - y0)))
                g.color = Color(0x11, 0x11, 0x11)
                g.drawString(periods[i], x, bottom + 20)
                g.drawString(plain(v), x, (if (v >= 0) minOf(y0, y1) - 6 else maxOf(y0, y1) + 16))
            }
        } finally {
            g.dispose()
        }
        out.absoluteFile.parentFile?.mkdirs()
        // ImageIO.write returns false when no writer handles the format, and check turns that into
        // an exception.
        check(ImageIO.write(image, "png", out)) { "no PNG writer available" }
        return out
    }

    private fun plain(v: Double): String = BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
}
