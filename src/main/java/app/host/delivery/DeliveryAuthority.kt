/*
 * Validates a serializable grant that binds one actor to a tenant under a separate operator, then
 * checks requested actions against it. requireAction runs the tenant, mandate and autonomy checks,
 * then rejects approval-gated actions; requireMandatedAction skips only that last gate.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Tenant- and principal-bound authority. Actions listed in [approvalRequiredActions] always require an
 * independent human approval; the autonomy level only sets a ceiling and never bypasses that check.
 */
@Serializable
data class DeliveryAuthority(
    val tenantId: String,
    val actorId: String,
    val operatorId: String,
    val mandateRef: String,
    val autonomyLevel: Int = 0,
    val actions: Set<String> = setOf("READ", "PLAN"),
    val approvalRequiredActions: Set<String> = emptySet(),
) {
    init {
        require(tenantId.isNotBlank() && actorId.isNotBlank() && operatorId.isNotBlank())
        require(actorId != operatorId) { "A worker cannot be its own operator" }
        require(mandateRef.isNotBlank() && autonomyLevel in 0..4)
        // Construction fails if any granted action is outside PERMITTED_ACTIONS, so unknown action
        // names can never be granted.
        require(actions.all { it in PERMITTED_ACTIONS })
    }

    fun requireAction(action: String, tenant: String, actor: String) {
        requireMandatedAction(action, tenant, actor)
        // Runs after the mandate checks, so a gated action is denied even at autonomy level 4.
        require(action !in approvalRequiredActions) { "Independent human approval required for $action" }
    }

    internal fun requireMandatedAction(action: String, tenant: String, actor: String) {
        require(tenant == tenantId && actor == actorId) { "Cross-tenant or unauthorised actor denied" }
        require(action in actions) { "Action is outside the operator mandate: $action" }
        // Unlisted actions, including READ_CI, need level 4; for example, PLAN at autonomyLevel 1
        // fails because 1 < 2.
        val required = when (action) {
            "READ" -> 0
            "PLAN" -> 2
            "IMPLEMENT", "TEST" -> 3
            else -> 4
        }
        require(autonomyLevel >= required) { "Autonomy ceiling denies $action" }
    }

    companion object {
        val PERMITTED_ACTIONS = setOf("READ", "PLAN", "IMPLEMENT", "TEST", "COMMIT", "PUSH_FEATURE_BRANCH", "CREATE_PR", "READ_CI", "UPDATE_TRELLO")
    }
}
