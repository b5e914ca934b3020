/*
 * Stages of reconciling a discovery finding, from discovered to reconciled or rejected.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DiscoveryReconciliationStage { DISCOVERED, RECONCILIATION_PROPOSED, APPROVED, RECONCILED, REJECTED }
