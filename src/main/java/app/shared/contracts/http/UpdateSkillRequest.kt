package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Null fields keep the stored value. */
@Serializable
data class UpdateSkillRequest(
    val name: String? = null,
    val purpose: String? = null,
    val category: SkillCategoryDto? = null,
    val owner: String? = null,
    val scope: SkillScopeDto? = null,
)
