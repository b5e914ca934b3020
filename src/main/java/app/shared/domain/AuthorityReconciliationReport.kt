package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Result of reconciling discovered executives against the canonical roster; only blocking conflicts fail it. */
@Serializable
data class AuthorityReconciliationReport(
    val reportId: String,
    val canonicalRoster: List<CanonicalExecutiveEntry>,
    val discoveredExecutives: List<DiscoveredExecutive>,
    val conflicts: List<DiscoveredExecutive>,
    val recommendedActions: List<String>,
    val acceptedRoster: List<CanonicalExecutiveEntry>,
    val blockingConflicts: Int,
    val timestamp: Instant,
    val commitSha: String? = null,
)
