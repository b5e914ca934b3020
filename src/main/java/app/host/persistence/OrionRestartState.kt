/*
 * Bundles intelligence records, recommendations, sources, objectives and related lists into a
 * single immutable value.
 */
package app.host.persistence

import app.shared.domain.EvidenceItem
import app.shared.domain.ExecutiveBrief
import app.shared.domain.ExplainWhy
import app.shared.domain.IntelligenceContradictionRef
import app.shared.domain.IntelligenceRecord
import app.shared.domain.OrionProofObjective
import app.shared.domain.OrionRealObjective
import app.shared.domain.Recommendation
import app.shared.domain.SourceRecord

/**
 * Only the first four lists are required. The rest default to empty, so callers can leave them out
 * and get empty lists.
 */
data class OrionRestartState(
    val records: List<IntelligenceRecord>,
    val recommendations: List<Recommendation>,
    val sources: List<SourceRecord>,
    val proofObjectives: List<OrionProofObjective>,
    val realObjectives: List<OrionRealObjective> = emptyList(),
    val evidence: List<EvidenceItem> = emptyList(),
    val explains: List<ExplainWhy> = emptyList(),
    val briefs: List<ExecutiveBrief> = emptyList(),
    val contradictionRefs: List<IntelligenceContradictionRef> = emptyList()
)
