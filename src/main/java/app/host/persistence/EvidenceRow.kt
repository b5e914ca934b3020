/*
 * Holds one evidence record as the repository writes and reads it, with provider refs as a list
 * and the occurrence time as an Instant.
 */
package app.host.persistence

import kotlinx.datetime.Instant

data class EvidenceRow(
    val evidenceId: String,
    val tenantId: String,
    val moduleId: String,
    val connectionId: String,
    val capabilityKey: String,
    val operationKey: String,
    val correlationId: String,
    val callerId: String,
    val providerEntityRefs: List<String>,
    val resultSummary: String,
    val resultHash: String,
    val occurredAt: Instant,
)
