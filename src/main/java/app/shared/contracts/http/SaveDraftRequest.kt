/*
 * Wraps a skill draft with an idempotency key; expectedRevision is optional and decodes as null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SaveDraftRequest(
    val draft: SkillDraftDto,
    val idempotencyKey: String,
    val expectedRevision: Int? = null,
)
