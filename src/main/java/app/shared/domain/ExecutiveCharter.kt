/*
 * Serializable charter record; responsibility lists default to empty, while version and creation
 * time are required.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An executive's charter, stored as JSON at the manifest's charterRef. */
@Serializable
data class ExecutiveCharter(
    val executiveId: String,
    val purpose: String,
    val mission: String,
    val scope: String,
    val responsibilities: List<String> = emptyList(),
    val nonResponsibilities: List<String> = emptyList(),
    val accountableTo: String,
    val version: Int,
    val createdAt: Instant,
) {
    /**
     * Alias of scope; no backing field, not serialized.
     */
    val authorityScope: String get() = scope
    /**
     * Alias returning responsibilities; nonResponsibilities has no alias.
     */
    val objectives: List<String> get() = responsibilities
}
