package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Brings an executive into a conversation to advise for one business tenant. */
@Serializable
data class BringExecutiveRequest(
    val executiveId: String,
    val businessTenantId: String,
    val idempotencyKey: String,
)
