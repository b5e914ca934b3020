/*
 * Holds one classification result for an action, identifying it by executive, tenant, type, target
 * and hashes, with its risk class, required autonomy level and approval flags.
 */
package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.AutoLevel
import kotlinx.serialization.Serializable

/**
 * The property names become the encoded keys, so renaming one changes the serialized form.
 */
@Serializable
data class ClassifyActionResponse(
    val classificationId: String,
    val executiveId: String,
    val tenantId: String,
    val actionType: String,
    val target: String,
    val contentHash: String,
    val riskClass: ActionRiskClass,
    val policyVersion: String,
    val requiredAutonomy: AutoLevel,
    val requiresApproval: Boolean,
    val requiresStepUpAuth: Boolean,
    val actionHash: String
)
