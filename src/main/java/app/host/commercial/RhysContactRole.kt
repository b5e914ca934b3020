/*
 * An enum of eight contact roles that kotlinx.serialization encodes by each constant's name.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class RhysContactRole {
    BUYER, CHAMPION, DECISION_MAKER, ECONOMIC_BUYER, FINANCE_LEAD, TECHNICAL_EVALUATOR, OPERATIONS_CONTACT, UNKNOWN_ROLE
}
