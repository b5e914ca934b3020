package app.shared.domain

import kotlinx.serialization.Serializable

/** A content/evidence defect: an uncited, stale or contradicted claim in an artifact. */
@Serializable
data class ContentDefect(
    val defectId: String,
    val kind: Kind,
    val claimId: String?,
    val description: String,
) {
    /**
     * Kinds are stored by constant name; renaming one breaks previously serialized defects.
     */
    @Serializable
    enum class Kind { MISSING_CITATION, STALE_EVIDENCE, CONTRADICTED_CLAIM, REQUIRED_CITATION_ABSENT, UNSUPPORTED_CLAIM }
}
