/*
 * Response naming the skill, its published version id and version string; publishedAt may be null.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class PublishSkillResponse(
    val skillId: String,
    val publishedVersionId: String,
    val version: String,
    val publishedAt: Instant? = null,
)
