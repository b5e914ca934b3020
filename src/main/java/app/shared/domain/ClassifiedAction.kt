/*
 * Carries an action's risk class, required autonomy level, and approval and step-up flags, stamped
 * with the policy version and time of classification.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A proposed action after deterministic classification; actionHash binds every load-bearing field. */
@Serializable
data class ClassifiedAction(
    val executiveId: String,
    val tenantId: String,
    val actionType: String,
    val target: String,
    val contentHash: String,
    val riskClass: ActionRiskClass,
    val policyVersion: String,
    val requiredAutonomy: AutoLevel,
    val requiresHumanApproval: Boolean,
    val requiresStepUpAuth: Boolean,
    val actionHash: String,
    val timestamp: Instant,
) {
    /**
     * Alias of requiresHumanApproval; it has no backing field, so it is not serialized.
     */
    val requiresApproval: Boolean get() = requiresHumanApproval
}
