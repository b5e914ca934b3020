/*
 * Request to submit an objective for a tenant with a caller-supplied idempotency key; preferred
 * executives default to empty and priority to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqSubmitObjectiveRequest(
    val title: String,
    val description: String,
    val tenantId: String,
    val requestedBy: String,
    val idempotencyKey: String,
    val preferredExecutives: List<String> = emptyList(),
    val priority: String? = null,
)
