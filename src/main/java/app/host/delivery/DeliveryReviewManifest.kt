/*
 * Serializable record of a delivery review: a kind tag, a target binding hash, material size and
 * hash, and its files, source ranges and sections.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Every field but kind must be given, since kind alone has a default tag.
 */
@Serializable
internal data class DeliveryReviewManifest(
    val kind: String = "CONTROL_PLANE_BYTE_SAFE_REVIEW_PACKAGE_V2",
    val targetBindingSha256: String,
    val materialBytes: Int,
    val materialSha256: String,
    val files: List<DeliveryReviewFile>,
    val sourceRanges: List<DeliveryReviewSourceRange>,
    val requiredSections: List<DeliveryReviewSection>,
    val contextSections: List<DeliveryReviewSection>
)
