package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A denying decision carries a non-blank [denialReason]; an allowing one carries none. */
@Serializable
data class EntitlementGateDecision(
    val tenantId: String,
    val principalAccountId: String,
    val subjectKey: String,
    val correlationId: String,
    val allowed: Boolean,
    val denialReason: String? = null,
    val enforcementMode: CommercialEnforcementMode,
    val subscriptionTier: String = "",
    val securityOverrideActive: Boolean = false,
    val schemaVersion: Int = 1,
)
