/*
 * Holds one immutable snapshot of a social post's text, links, assets, claims, evidence and
 * quality evaluation.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * The generated kotlinx serializer requires SocialPostFormat and SocialQualityEvaluation to be
 * serializable as well.
 */
@Serializable
data class SocialPostVersion(
    val versionNumber: Int,
    val title: String,
    val hook: String,
    val body: String,
    val callToAction: String,
    val targetUrl: String,
    val hashtags: List<String>,
    val format: SocialPostFormat,
    val assetIds: List<String>,
    val claims: List<String>,
    val evidenceRefs: List<String>,
    val qualityEvaluation: SocialQualityEvaluation,
    val editedBy: String,
    val createdAt: String,
)
