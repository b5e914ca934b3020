/*
 * Builds an XHTML document from an arbitrary JSON object, then converts it to PDF and counts its
 * pages. Each top-level key becomes a section heading, and each value's shape becomes a paragraph,
 * key/value table, bullet list or column table. The recursive helpers block and value pass a
 * heading level that grows one step per nesting and stops at h6. All keys and values go through
 * label or text and then escapeXml, so JSON content is shown as text rather than parsed as markup.
 */
package app.host.artifact

import app.host.artifact.OpenHtmlToPdfRenderer.Companion.escapeXml
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.apache.pdfbox.pdmodel.PDDocument

/**
 * Renders an AI maturity and governance assessment from its canonical input JSON into a
 * self-contained HTML page (inline styles only, no scripts or external loads) and a PDF. Every
 * input field is shown as given, in input order; nothing is scored or estimated here.
 */
class AssessmentMaturityReportRenderer {
    val rendererId: String = "assessment-maturity-report"
    val rendererVersion: String = "1"

    /** Identifies the layout: renderer, version and style sheet. */
    val renderProfileDigest: String = DeterministicLayoutRenderer.sha256("$rendererId|$rendererVersion|$STYLE")

    class Rendered(val htmlBytes: ByteArray, val pdfBytes: ByteArray, val pageCount: Int)

    /**
     * Returns the exact XHTML as UTF-8 bytes alongside the PDF built from it, so both can be kept
     * together.
     */
    fun render(canonicalInputJson: String): Rendered {
        // Top-level arrays or primitives are rejected here; malformed JSON throws from the parser
        // itself.
        val input = Json.parseToJsonElement(canonicalInputJson) as? JsonObject
            ?: throw IllegalArgumentException("report input must be a JSON object")
        // Only a string title is used: a numeric or null title falls back to DEFAULT_TITLE and is
        // still left out of the body below.
        val title = (input["title"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: DEFAULT_TITLE
        val xhtml = buildString {
            append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>").append(escapeXml(title)).append("</title>")
            append("<style>").append(STYLE).append("</style></head><body><h1>").append(escapeXml(title)).append("</h1>")
            // Top-level keys open at h2, beneath the h1 title.
            for ((key, value) in input) if (key != "title") block(key, value, 2)
            append("</body></html>")
        }
        val pdf = OpenHtmlToPdfRenderer.renderPdf(xhtml, null)
        // The page count comes from reparsing the finished PDF with PDFBox; use closes the loaded
        // document afterwards.
        return Rendered(xhtml.toByteArray(Charsets.UTF_8), pdf, PDDocument.load(pdf).use { it.numberOfPages })
    }

    private fun StringBuilder.block(key: String, value: JsonElement, level: Int) {
        // Deep nesting stays at h6 rather than producing tags such as h7.
        val h = level.coerceAtMost(6)
        append("<h$h>").append(escapeXml(label(key))).append("</h$h>")
        value(value, level)
    }

    private fun StringBuilder.value(value: JsonElement, level: Int) {
        when (value) {
            is JsonPrimitive -> append("<p>").append(escapeXml(text(value))).append("</p>")
            is JsonObject -> {
                // Within an object, all primitive fields (nulls included) go into one table first,
                // and nested objects or arrays follow. For example, {"b":{"x":1},"a":1} renders a
                // before b.
                val (simple, nested) = value.entries.partition { it.value is JsonPrimitive }
                if (simple.isNotEmpty()) {
                    append("<table><tbody>")
                    simple.forEach { (k, v) ->
                        append("<tr><th>").append(escapeXml(label(k))).append("</th><td>").append(escapeXml(text(v))).append("</td></tr>")
                    }
                    append("</tbody></table>")
                }
                // Each nested entry gets its own heading one level deeper.
                nested.forEach { (k, v) -> block(k, v, level + 1) }
            }
            is JsonArray -> when {
                // Arrays pick a layout by content: empty, all primitives, all flat objects, or
                // else each element in its own item div rendered one level deeper.
                value.isEmpty() -> append("<p class=\"none\">None recorded.</p>")
                value.all { it is JsonPrimitive } -> {
                    append("<ul>")
                    value.forEach { append("<li>").append(escapeXml(text(it))).append("</li>") }
                    append("</ul>")
                }
                // Rows of flat objects become one table whose columns are every key, in first-seen order.
                value.all { row -> row is JsonObject && row.values.all { it is JsonPrimitive } } -> {
                    // Rows {"a":1} and {"b":2} give columns a and b, and the first row gets an
                    // empty b cell.
                    val columns = value.flatMap { (it as JsonObject).keys }.distinct()
                    append("<table><thead><tr>")
                    columns.forEach { append("<th>").append(escapeXml(label(it))).append("</th>") }
                    append("</tr></thead><tbody>")
                    value.forEach { row ->
                        append("<tr>")
                        // A key absent from a row leaves an empty cell, while an explicit null
                        // reads "Not recorded" through text.
                        columns.forEach { c -> append("<td>").append(escapeXml((row as JsonObject)[c]?.let(::text) ?: "")).append("</td>") }
                        append("</tr>")
                    }
                    append("</tbody></table>")
                }
                else -> value.forEach { append("<div class=\"item\">"); value(it, level + 1); append("</div>") }
            }
        }
    }

    /**
     * JsonNull is matched before other primitives because it is itself a JsonPrimitive. content
     * gives strings without quotes and numbers or booleans as written.
     */
    private fun text(value: JsonElement): String = when (value) {
        JsonNull -> "Not recorded"
        is JsonPrimitive -> value.content
        else -> value.toString()
    }

    // "maturityLevel" and "maturity_level" both read "Maturity level".
    private fun label(key: String): String =
        key.replace('_', ' ').replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").lowercase().replaceFirstChar { it.uppercase() }

    private companion object {
        const val DEFAULT_TITLE = "AI Maturity and Governance Assessment"
        /**
         * This style is embedded in every document and feeds renderProfileDigest, so any edit here
         * changes that digest.
         */
        const val STYLE =
            "@page { size: A4; margin: 18mm; } body { font-family: 'DejaVu Sans', sans-serif; font-size: 10pt; color: #111; } " +
                "h1 { font-size: 18pt; } h2 { font-size: 13pt; margin-top: 14pt; } h3, h4, h5, h6 { font-size: 11pt; } " +
                "table { border-collapse: collapse; width: 100%; margin: 6pt 0; } th, td { border: 1px solid #999; padding: 3pt; text-align: left; vertical-align: top; } " +
                ".item { border-left: 2px solid #ccc; padding-left: 6pt; margin: 4pt 0; } .none { color: #555; }"
    }
}
