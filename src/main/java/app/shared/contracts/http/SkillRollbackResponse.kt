/*
 * Reports the skill id and published version id; previousVersionId may be null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SkillRollbackResponse(
    val skillId: String,
    val publishedVersionId: String,
    val previousVersionId: String? = null,
)
