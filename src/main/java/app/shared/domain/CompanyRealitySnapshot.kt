package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** What the Company Brain currently holds about a subject: facts, gaps, contradictions, freshness. */
@Serializable
data class CompanyRealitySnapshot(
    val tenantId: String,
    val subject: String,
    val queriedAt: Instant,
    val authoritativeFacts: List<RetrievedNoteRef>,
    val unknowns: List<RetrievedNoteRef>,
    val assumptions: List<RetrievedNoteRef>,
    val activeContradictions: List<String>,
    val corrections: List<KnowledgeCorrection>,
    val governingDecisions: List<String>,
    val freshness: FreshnessSummary,
    val sourcesOfTheory: List<String>,
)
