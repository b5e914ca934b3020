/*
 * Serializable collaboration conflict: kind, subject, involved executives, evidence ids defaulting
 * to empty, detail, and flags for needing a founder decision and for blocking consensus.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CollaborationConflictDto(
    val kind: CollaborationConflictKind,
    val subject: String,
    val executiveIds: List<String>,
    val evidenceIds: List<String> = emptyList(),
    val detail: String,
    val requiresFounderDecision: Boolean,
    val blocksConsensus: Boolean,
)
