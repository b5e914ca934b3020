package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A hashed evidence artifact an executive published. */
@Serializable
data class ExecutiveEvidence(
    val id: Id,
    val executiveId: String,
    val objectiveId: String? = null,
    val workItemId: String? = null,
    val kind: EvidenceKind,
    val summary: String,
    val contentHash: String,
    val contentRef: String,
    val publishedAt: Instant,
    val executiveVersion: Int,
    val runtimeEnvironment: String? = null,
    val commitSha: String? = null,
)
