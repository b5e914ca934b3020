package app.shared.domain

import kotlinx.serialization.Serializable

/** What authority delegated workers inherit from their executive; workers never widen it. */
@Serializable
data class AuthorityInheritanceRules(
    val allowDelegationTo: List<String>,
    val maxDelegationDepth: Int,
    val workersMayDelegate: Boolean,
    val workersMayEscalate: Boolean,
    val workersInheritApprovalAuthority: Boolean,
)
