/*
 * Option a reconciliation proposal recommends, from keeping the canonical state to escalating.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ReconciliationRecommendation { KEEP_CANONICAL, MERGE, MIGRATE, RETIRE, QUARANTINE, ESCALATE }
