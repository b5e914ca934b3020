/*
 * Describes one tenant-scoped media asset as an immutable record that kotlinx.serialization can
 * encode and decode; omitted fields default to an approved, rights-verified 1200x627 PNG.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * When decoding, any field with a default may be missing from the input, but fields without a
 * default, such as altText, checksumSha256 and createdAt, must be present.
 */
@Serializable
data class SocialAsset(
    val assetId: String,
    val tenantId: String,
    val assetType: String,
    val title: String,
    val source: String = "SAMPLECO_BRAND_LIBRARY",
    val approvalStatus: String = "APPROVED",
    val rightsVerified: Boolean = true,
    val altText: String,
    val widthPx: Int = 1200,
    val heightPx: Int = 627,
    val mimeType: String = "image/png",
    val checksumSha256: String,
    val storageRef: String,
    val createdAt: String,
)
