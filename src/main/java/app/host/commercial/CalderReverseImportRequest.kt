/*
 * Serializable reverse-import payload; an omitted reason field decodes to a fixed default text.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderReverseImportRequest(
    val reason: String = "Reversed by CFO operator",
)
