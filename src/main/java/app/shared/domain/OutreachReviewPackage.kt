package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The persisted, self-contained review package for one outreach intent. */
@Serializable
data class OutreachReviewPackage(
    val reviewPackageId: String,
    val outreachIntentId: String,
    val target: String,
    val whyThisCompany: String,
    val verifiedFacts: List<String>,
    val inferences: List<String>,
    val evidenceSourcesAndDates: String,
    val recipientEmailOrContactMethod: String,
    val exactSubject: String,
    val exactPlainTextBody: String,
    val exactHtmlBodyOrRender: String,
    val cta: String,
    val followUpPlan: String,
    val legalConsentBasis: String,
    val estimatedCostAndRisk: String,
    val riskClass: String,
    val approverIdentity: String,
    val approvedActions: String,
    val approvalTimestamp: Instant,
    val auditCorrelationId: String,
)
