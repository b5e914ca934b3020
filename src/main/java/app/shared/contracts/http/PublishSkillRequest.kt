/*
 * Request to publish one skill version, with an idempotency key and an optional approval
 * reference.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class PublishSkillRequest(
    val versionId: String,
    val idempotencyKey: String,
    val approvalRequestId: String? = null,
)
