/*
 * Records one correction to a note: its type, the previous and new values (both nullable), the
 * reason, who corrected it and when.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqRealityCorrectionDto(
    val correctionId: String,
    val noteId: String,
    val correctionType: String,
    val previousValue: String?,
    val newValue: String?,
    val reason: String,
    val correctedBy: String,
    val correctedAt: Instant,
)
