/*
 * Delivery steps as a serializable enum, encoded by constant name, so renaming a step changes
 * serialized data.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
enum class DeliveryStep {
    DISCOVER, ARCHITECT, IMPLEMENT, BUILD, TEST, REPAIR, SELF_REVIEW, INDEPENDENT_REVIEW,
    SECURITY_REVIEW_IF_REQUIRED, COMMIT, PUSH, PR, CI, ACCEPTANCE, EVIDENCE, TRELLO_RECONCILIATION,
}
