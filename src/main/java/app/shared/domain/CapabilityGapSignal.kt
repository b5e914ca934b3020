/*
 * One candidate capability gap within a tenant, tied to a source kind and a source reference;
 * status starts as CANDIDATE.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CapabilityGapSignal(
    val signalId: String,
    val tenantId: String,
    val source: CapabilityGapSource,
    val sourceRef: String,
    val description: String,
    val status: CapabilityGapStatus = CapabilityGapStatus.CANDIDATE,
    val createdAt: Instant,
    val traceId: String,
)
