/*
 * Holds one company review for a principal as an immutable value: classified items per section,
 * confidence, evidence references and dissents, plus the obsidianPath string and the rendered
 * Markdown text.
 */
package app.host.executive

import app.shared.domain.ConfidenceAssessment

/**
 * As a data class, its equality and copy cover every field, the rendered Markdown included.
 */
data class OwnedCompanyIntelligenceReview(
    val reviewId: String,
    val principalId: String,
    val companyId: String,
    val executiveSummary: String,
    val whatChanged: List<ClassifiedReviewItem>,
    val currentPosition: List<ClassifiedReviewItem>,
    val signals: List<ClassifiedReviewItem>,
    val risks: List<ClassifiedReviewItem>,
    val opportunities: List<ClassifiedReviewItem>,
    val unknownOrWeakEvidence: List<String>,
    val recommendedActions: List<ClassifiedReviewItem>,
    val confidence: ConfidenceAssessment,
    val evidenceReferences: List<String>,
    val decisionBoundaries: List<String>,
    val executiveDissents: List<ExecutiveDissentRecord>,
    val categoryAvailability: Map<String, String>,
    val obsidianPath: String,
    val renderedMarkdown: String
)
