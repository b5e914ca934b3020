/*
 * Serializable record of one correction to a note, holding the version and value before and after,
 * the type, reason, source authority and who made it.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One step of a note's correction lineage. */
@Serializable
data class KnowledgeCorrection(
    val correctionId: String,
    val affectedNote: String,
    val tenantId: String,
    val previousVersion: Int,
    val newVersion: Int,
    val previousValue: String,
    val newValue: String,
    val correctionType: CorrectionType,
    val reason: String,
    val sourceAuthority: CorrectionSourceAuthority,
    val correctedBy: String,
    val evidenceReference: String? = null,
    val correctedAt: Instant,
) {
    /**
     * Read-only alias of affectedNote; not serialised.
     */
    val noteId: String get() = affectedNote
}
