/*
 * One versioned benchmark prompt under a definition; expected concepts default to empty and the
 * version starts at 1.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkCase(
    val caseId: String,
    val definitionId: String,
    val tenantId: String,
    val title: String,
    val prompt: String,
    val expectedConcepts: List<String> = emptyList(),
    val version: Int = 1,
    val createdAt: Instant,
    val traceId: String,
)
