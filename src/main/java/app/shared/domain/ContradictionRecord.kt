/*
 * Serializable record of a contradiction between notes: which notes conflict, its type and
 * severity, who is affected, the required action and owner, evidence, and a status that starts
 * OPEN.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Notes that disagree; while OPEN, material decisions depending on them are blocked. */
@Serializable
data class ContradictionRecord(
    val contradictionId: String,
    val conflictingNotes: List<String>,
    val conflictType: ConflictType,
    val affectedObjectives: List<String> = emptyList(),
    val affectedExecutives: List<String> = emptyList(),
    val severity: ContradictionSeverity,
    val requiredAction: String,
    val requiredOwner: String,
    val status: ResolutionStatus = ResolutionStatus.OPEN,
    val evidenceReferences: List<String> = emptyList(),
    val resolution: String? = null,
    val createdAt: Instant,
) {
    /**
     * These are getter-only aliases with no backing field: resolutionStatus returns status and
     * timestamp returns createdAt, so they always match and are not serialized separately.
     */
    val resolutionStatus: ResolutionStatus get() = status
    val timestamp: Instant get() = createdAt
}
