/*
 * Holds one run's deployment, image, traffic and host-health facts as a serializable value record
 * with no behaviour of its own.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * When decoded input lacks the last three fields, kotlinx.serialization fills them from their
 * defaults instead of failing.
 */
@Serializable
data class ExecutiveRuntimeProofMetadata(
    val runId: String,
    val deployedRevision: String,
    val imageDigest: String,
    val mainSha: String,
    val environment: String,
    val trafficPercent: Int,
    val containerIdentity: String,
    val hostHealth: String,
    val hostReadiness: String,
    val executiveRuntimeVersion: String = "executive-runtime-v1",
    val routingVersion: String = "v7",
    val skillVersions: List<String> = listOf()
)
