/*
 * Names a version id to submit; expectedRevision, an Int like SkillVersionDto.revision, and note
 * are both optional.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SubmitForReviewRequest(
    val versionId: String,
    val idempotencyKey: String,
    val expectedRevision: Int? = null,
    val note: String? = null,
)
