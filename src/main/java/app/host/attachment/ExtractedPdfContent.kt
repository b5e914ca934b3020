/*
 * Holds a PDF's extracted full text, its sections and its tables as rows of cells.
 */
package app.host.attachment

data class ExtractedPdfContent(
  val fullText: String,
  val sections: List<String>,
  val tables: List<List<List<String>>>,
)
