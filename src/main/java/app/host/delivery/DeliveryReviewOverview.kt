/*
 * Carries a serializable summary of three digest strings, a material byte count, and lists of
 * required review sections and files.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin encodes and decodes this class, using property names as keys,
 * so renaming a property changes its serialized form.
 */
@Serializable
internal data class DeliveryReviewOverview(
    val targetBindingSha256: String,
    val manifestSha256: String,
    val materialSha256: String,
    val materialBytes: Int,
    val requiredSections: List<DeliveryReviewSection>,
    val files: List<DeliveryReviewFile>,
)
