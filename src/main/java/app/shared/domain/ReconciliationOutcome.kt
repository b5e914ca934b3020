/*
 * Outcome of one prompt reconciliation step, as held by PromptReconciliationRecord.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ReconciliationOutcome { KEEP_CANONICAL, REJECT_DISCOVERED, SUPERSEDE_CANONICAL, REQUIRE_OPERATOR_DECISION }
