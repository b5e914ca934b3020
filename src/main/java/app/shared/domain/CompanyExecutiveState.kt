package app.shared.domain

import kotlinx.serialization.Serializable

/** Registry view of one executive: runtime status, conversation capability and readiness evidence. */
@Serializable
data class CompanyExecutiveState(
    val executiveId: String,
    val name: String,
    val title: String,
    val runtimeStatus: String,
    val conversationCapability: CompanyContributionKind,
    /** VERIFIED, MISMATCH or UNKNOWN against the deployed source. */
    val readiness: String,
    val readinessSourceCommit: String? = null,
    val evidenceRefs: List<String> = emptyList(),
)
