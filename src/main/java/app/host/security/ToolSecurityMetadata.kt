/*
 * Per-tool security policy the registry evaluates: allowed roles and tenants, write and resource
 * scope, rate, time and cost limits, and risk class.
 */
package app.host.security

import app.shared.domain.ActionRiskClass
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole

/**
 * An empty allowedTenants set places no tenant limit in either authorize check.
 */
data class ToolSecurityMetadata(
    val toolId: String,
    /** Purpose/description of the tool. */
    val purpose: String,
    val allowedCallerRoles: Set<HumanRole>,
    val allowedTenants: Set<String>,
    val writeScope: WriteScope,
    val resourceScope: String,
    val rateLimitPerMinute: Long,
    val timeoutSeconds: Long,
    val costLimitMicroUsd: Long,
    val approvalClass: ActionRiskClass,
    val requiredAutonomy: AutoLevel,
    val outputIsUntrusted: Boolean,
)
