/*
 * Turns content into wrapped text lines in a fixed order (title, sections by descending importance
 * with their tables, then metrics, figure captions and claims), cuts them into pages and hashes
 * each page and the whole text with SHA-256. Only the content and the two sizes feed the output,
 * so equal input gives equal pages and hashes.
 */
package app.host.artifact

import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactSpecification
import app.shared.domain.RasterisedPage
import app.shared.domain.TenantContext
import java.security.MessageDigest

/**
 * Lays content out as fixed-width text pages with no external engine, so the same content always
 * gives the same pages and hash. It prepares its own pages; no rasteriser is needed.
 */
class DeterministicLayoutRenderer(
    private val charsPerLine: Int = 90,
    private val linesPerPage: Int = 60,
) : ArtifactRenderer {
    override val rendererId: String = "deterministic-layout"
    override val rendererVersion: String = "1"

    override fun render(ctx: TenantContext, spec: ArtifactSpecification, content: ArtifactContentModel): RenderOutput {
        val lines = mutableListOf<String>()
        fun para(text: String) { lines += wrap(text); lines += "" }
        para(spec.title.uppercase())
        // sortedByDescending is stable, so sections of equal importance keep their input order.
        for (section in content.sections.sortedByDescending { it.importance }) {
            para(section.title)
            para(section.body)
            for (table in content.tables.filter { it.sectionId == section.sectionId }) {
                lines += wrap(table.headers.joinToString(" | "))
                table.rows.forEach { lines += wrap(it.joinToString(" | ")) }
                // A note is added as a paragraph with its own blank line; without a note, a single
                // blank line still separates the table.
                table.note?.let(::para) ?: lines.add("")
            }
        }
        content.metrics.forEach { lines += wrap("${it.label}: ${it.value} ${it.unit}") }
        content.images.forEach { lines += wrap("[figure] ${it.caption}") }
        content.claims.forEach { lines += wrap("${it.text} [evidence: ${it.citations.joinToString(", ").ifEmpty { "none cited" }}]") }
        val imageCaptions = content.images.map { "[figure] ${it.caption}" }
        // For example, 130 lines at 60 per page give pages of 60, 60 and 10 lines, each 630 by 840
        // pixels with the defaults.
        val pages = lines.chunked(linesPerPage).mapIndexed { index, pageLines ->
            val text = pageLines.joinToString("\n")
            RasterisedPage(
                pageNumber = index + 1,
                widthPx = charsPerLine * PX_PER_CHAR,
                heightPx = linesPerPage * PX_PER_LINE,
                imageHash = sha256(text),
                extractedText = text,
                hasImages = imageCaptions.any { caption -> pageLines.any { it.startsWith(caption.take(charsPerLine)) } },
            )
        }
        return RenderOutput(pageCount = pages.size, contentHash = sha256(lines.joinToString("\n")), pages = pages)
    }

    /**
     * Splits on whitespace, cuts any word longer than charsPerLine into pieces and packs the
     * pieces greedily: with a width of 10, 'alpha beta gamma' becomes 'alpha beta' and 'gamma'.
     */
    private fun wrap(text: String): List<String> {
        val out = mutableListOf<String>()
        var line = StringBuilder()
        for (word in text.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            word.chunked(charsPerLine).forEach { piece ->
                if (line.isNotEmpty() && line.length + 1 + piece.length > charsPerLine) { out += line.toString(); line = StringBuilder() }
                if (line.isNotEmpty()) line.append(' ')
                line.append(piece)
            }
        }
        // Blank text still yields one empty line, so every paragraph takes at least one line.
        if (line.isNotEmpty() || out.isEmpty()) out += line.toString()
        return out
    }

    companion object {
        private const val PX_PER_CHAR = 7
        private const val PX_PER_LINE = 14

        /** Lowercase hex SHA-256 of [text] as UTF-8. */
        fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
