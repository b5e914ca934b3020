/*
 * Serializable result of an execution guard check: an allow flag plus optional refusal details,
 * processed target and output, and evidence digest.
 */
package app.host.security

import kotlinx.serialization.Serializable

@Serializable
data class HardExecutionGuardDecision(
    val allowed: Boolean,
    val refusalCode: String? = null,
    val refusalReason: String? = null,
    val normalisedTarget: String? = null,
    val isolatedCustomerDataEnvelope: String? = null,
    val redactedToolOutput: String? = null,
    val evidenceDigest: String? = null,
)
