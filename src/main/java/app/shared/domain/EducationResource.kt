/*
 * Serializable education resource with a type, an editorial status running from draft to retired,
 * and a version starting at 1.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class EducationResource(
    val resourceId: String,
    val type: Type,
    val status: Status,
    val version: Int = 1,
) {
    @Serializable
    enum class Type { GUIDE, TUTORIAL, FAQ, VIDEO, WORKSHOP }

    @Serializable
    enum class Status { DRAFT, IN_REVIEW, APPROVED, RETIRED }
}
