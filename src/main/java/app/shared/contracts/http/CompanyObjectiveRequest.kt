/*
 * Serializable company objective request with idempotency key, title, description, business
 * outcome, main domain, supporting domains defaulting to empty, and evidence references.
 */
package app.shared.contracts.http

import app.shared.domain.CompanyDataMode
import kotlinx.serialization.Serializable

@Serializable
data class CompanyObjectiveRequest(
    val dataMode: CompanyDataMode,
    val idempotencyKey: String,
    val title: String,
    val description: String,
    val businessOutcome: String,
    val domain: String,
    val supportingDomains: Set<String> = emptySet(),
    val evidenceRefs: List<String>,
)
