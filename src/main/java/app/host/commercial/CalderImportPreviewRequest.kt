/*
 * Holds a serializable import preview request in which only rawCsv lacks a default, so any JSON
 * payload must supply it.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderImportPreviewRequest(
  val fileName: String = "financial-import.csv",
  val format: String? = null,
  val rawCsv: String,
  val defaultCurrency: String = "NZD",
  val defaultPeriod: String = "2026-10",
  val columnMapping: CalderImportColumnMappingDto? = null,
)
