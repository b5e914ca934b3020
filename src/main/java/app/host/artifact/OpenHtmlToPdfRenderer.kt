/*
 * Turns a report's specification and content model into a PDF file that is rasterised later.
 * render builds one XHTML string and converts it to PDF bytes through the companion's renderPdf.
 * It then hashes those bytes, writes them under outputDir and counts the pages by parsing the
 * bytes again with PDFBox. All text reaches the markup through escapeXml, which keeps the string
 * well-formed for the XHTML parser.
 */
package app.host.artifact

import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactMetric
import app.shared.domain.ArtifactSpecification
import app.shared.domain.TenantContext
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import org.apache.pdfbox.pdmodel.PDDocument
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal

/**
 * Renders the content model to XHTML and then to a PDF file in [outputDir] with OpenHTMLtoPDF.
 * It returns only a document reference, so pages come from an independent [ArtifactRasterizer].
 */
class OpenHtmlToPdfRenderer(private val outputDir: File) : ArtifactRenderer {
    override val rendererId: String = "openhtmltopdf"
    override val rendererVersion: String = "1.0.10"

    override fun render(ctx: TenantContext, spec: ArtifactSpecification, content: ArtifactContentModel): RenderOutput {
        // outputDir's URI is the base against which relative references in the markup resolve.
        val bytes = renderPdf(toXhtml(spec, content), outputDir.toURI().toString())
        // Hashed as ISO-8859-1 text, one char per byte, the same way a copy on disk is re-hashed.
        val contentHash = DeterministicLayoutRenderer.sha256(String(bytes, Charsets.ISO_8859_1))
        outputDir.mkdirs()
        // The name joins the specification id with the first 16 hex characters of the hash, so
        // rendering identical bytes again overwrites the same file.
        val pdf = File(outputDir, "${spec.specificationId}-${contentHash.take(16)}.pdf")
        pdf.writeBytes(bytes)
        val pageCount = PDDocument.load(bytes).use { it.numberOfPages }
        return RenderOutput(pageCount = pageCount, contentHash = contentHash, documentRef = pdf.absolutePath)
    }

    private fun toXhtml(spec: ArtifactSpecification, content: ArtifactContentModel): String = buildString {
        append("<html><head><meta charset=\"utf-8\"/><title>").append(escapeXml(spec.title)).append("</title>")
        append("<style>").append(STYLE).append("</style></head><body>")
        append("<h1>").append(escapeXml(spec.title)).append("</h1>")
        append("<p class=\"meta\">").append(escapeXml(spec.purpose)).append("</p>")
        // Sections appear most important first, and each is followed by its own tables in content
        // order. Sections of equal importance keep their content order, since the sort is stable.
        for (section in content.sections.sortedByDescending { it.importance }) {
            append("<h2>").append(escapeXml(section.title)).append("</h2>")
            append("<p>").append(escapeXml(section.body)).append("</p>")
            for (table in content.tables.filter { it.sectionId == section.sectionId }) appendTable(table.headers, table.rows, table.note)
        }
        // Tables whose section is not among the sections still appear, after the sections.
        val sectionIds = content.sections.map { it.sectionId }.toSet()
        for (table in content.tables.filter { it.sectionId !in sectionIds }) appendTable(table.headers, table.rows, table.note)
        if (content.metrics.isNotEmpty()) {
            append("<h2>Key figures</h2>")
            // Every metric gets one row under a fixed three-column header. In a currency, 1234.5
            // prints as 1234.50; without one, 100.0 prints as 100 and 2.50 as 2.5.
            appendTable(listOf("Figure", "Value", "Unit"), content.metrics.map { listOf(it.label, formatMetric(it), it.unit) }, null)
        }
        for (image in content.images) {
            // Each image path becomes an absolute file URI, so it resolves without the base URI.
            // It is escaped because it sits inside an attribute.
            append("<div class=\"figure\"><img src=\"").append(escapeXml(File(image.path).toURI().toString())).append("\"/>")
            append("<p class=\"caption\">").append(escapeXml(image.caption)).append("</p></div>")
        }
        if (content.claims.isNotEmpty()) {
            append("<h2>Claims and evidence</h2><ol>")
            for (claim in content.claims) {
                append("<li>").append(escapeXml(claim.text))
                // A claim without citations still shows an evidence line, reading none cited.
                val evidence = if (claim.citations.isEmpty()) "none cited" else claim.citations.joinToString(", ")
                append("<br/><span class=\"evidence\">Evidence: ").append(escapeXml(evidence)).append("</span></li>")
            }
            append("</ol>")
        }
        append("</body></html>")
    }

    /**
     * Rows are written as given, with no padding or trimming to the header count; the note becomes
     * a caption only when it is not null.
     */
    private fun StringBuilder.appendTable(headers: List<String>, rows: List<List<String>>, note: String?) {
        append("<table><thead><tr>")
        headers.forEach { append("<th>").append(escapeXml(it)).append("</th>") }
        append("</tr></thead><tbody>")
        rows.forEach { row ->
            append("<tr>")
            row.forEach { append("<td>").append(escapeXml(it)).append("</td>") }
            append("</tr>")
        }
        append("</tbody></table>")
        if (note != null) append("<p class=\"caption\">").append(escapeXml(note)).append("</p>")
    }

    // Money keeps two decimals; other figures print without trailing zeros.
    private fun formatMetric(metric: ArtifactMetric): String =
        if (metric.currency != null) BigDecimal.valueOf(metric.value).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
        else BigDecimal.valueOf(metric.value).stripTrailingZeros().toPlainString()

    companion object {
        // The font-family name matches the name renderPdf registers for the DejaVu file, so the
        // embedded font applies when one is found; otherwise sans-serif is used.
        private const val STYLE =
            "@page { size: A4; margin: 18mm; } body { font-family: 'DejaVu Sans', sans-serif; font-size: 10pt; color: #111; } " +
                "h1 { font-size: 18pt; } h2 { font-size: 13pt; margin-top: 14pt; } .meta, .caption, .evidence { color: #444; font-size: 8.5pt; } " +
                "table { border-collapse: collapse; width: 100%; margin: 6pt 0; } th, td { border: 1px solid #999; padding: 3pt; text-align: left; } " +
                ".figure img { max-width: 100%; }"

        // The environment variable is tried first when set; listOfNotNull drops it when unset, and
        // the fixed paths follow in order.
        private val FONT_CANDIDATES = listOfNotNull(
            System.getenv("COLTER_ARTIFACT_FONT"),
            "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/dejavu/DejaVuSans.ttf",
            "/Library/Fonts/DejaVuSans.ttf",
        )

        /** Renders well-formed XHTML to PDF bytes, embedding DejaVu Sans where the system has it. */
        internal fun renderPdf(xhtml: String, baseUri: String?): ByteArray {
            val out = ByteArrayOutputStream()
            val builder = PdfRendererBuilder()
            builder.useFastMode()
            // The first candidate that exists as a file is registered; when none exists, no font
            // is registered.
            FONT_CANDIDATES.map(::File).firstOrNull { it.isFile }?.let { builder.useFont(it, "DejaVu Sans") }
            builder.withHtmlContent(xhtml, baseUri)
            builder.toStream(out)
            // run lays out the document and writes the whole PDF into out, which is returned as
            // one byte array.
            builder.run()
            return out.toByteArray()
        }

        internal fun escapeXml(text: String): String = buildString(text.length) {
            // Quotes and apostrophes are escaped too, so the output serves both text and attribute
            // values. Control characters below space, other than newline and tab, become a space
            // so the XHTML stays parseable.
            for (ch in text) when (ch) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> if (ch < ' ' && ch != '\n' && ch != '\t') append(' ') else append(ch)
            }
        }
    }
}
