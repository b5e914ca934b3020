/*
 * Skill retirement request with an idempotency key and an optional reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RetireSkillRequest(
    val idempotencyKey: String,
    val reason: String? = null,
)
