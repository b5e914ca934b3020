/*
 * Serializable enum listing the six roles a stakeholder can hold.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class RhysStakeholderRole {
    DECISION_MAKER,
    ECONOMIC_BUYER,
    CHAMPION,
    TECHNICAL_EVALUATOR,
    BLOCKER,
    OPERATOR,
}
