/*
 * Holds one social post as an immutable serializable record, with its text, target link, schedule,
 * status, quality audit, approval fields, published identifiers and performance metrics.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent, but a missing field without a default causes
 * a decoding error.
 */
@Serializable
data class EzraSocialPostItem(
    val postId: String,
    val campaignId: String? = null,
    val briefId: String? = null,
    val channel: String = "LINKEDIN_COMPANY_PAGE",
    val title: String,
    val hook: String,
    val body: String,
    val callToAction: String,
    val targetUrl: String,
    val scheduledForDate: String,
    val status: String,
    val qualityAudit: EzraContentQualityAuditResult,
    val founderApproved: Boolean = false,
    val founderApprovedBy: String? = null,
    val founderApprovedAt: String? = null,
    val linkedInPostUrn: String? = null,
    val publishedAt: String? = null,
    val performance: EzraPostPerformanceMetrics = EzraPostPerformanceMetrics(),
    val createdAt: String,
    val updatedAt: String
)
