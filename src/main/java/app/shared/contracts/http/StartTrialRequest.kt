/*
 * Carries a tenant id, an offer id and an idempotency key, all required.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class StartTrialRequest(
    val tenantId: String,
    val offerId: String,
    val idempotencyKey: String,
)
