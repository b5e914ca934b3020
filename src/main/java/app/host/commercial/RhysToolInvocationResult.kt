/*
 * Serializable record of one tool run for a tenant, keeping facts, inferences and recommendations
 * apart alongside evidence references and an approval flag.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin builds the serializer here, so RhysDataMode must also be
 * serializable.
 */
@Serializable
data class RhysToolInvocationResult(
    val toolName: String,
    val tenantId: String,
    val dataMode: RhysDataMode,
    val status: String,
    val headline: String,
    val facts: List<String>,
    val inferences: List<String>,
    val recommendations: List<String>,
    val evidenceRefs: List<String>,
    val approvalRequired: Boolean,
    val executedAt: String,
    val runId: String
)
