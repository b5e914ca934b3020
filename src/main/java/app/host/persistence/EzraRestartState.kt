package app.host.persistence

import app.shared.domain.BrandClaim
import app.shared.domain.BrandRiskRecord
import app.shared.domain.ContentItem
import app.shared.domain.EzraDecisionRecord
import app.shared.domain.EzraLessonRecord
import app.shared.domain.EzraObjective
import app.shared.domain.EzraRealObjective
import app.shared.domain.TerminologyRecord

/**
 * Snapshot of the living-memory state that is restored after a process restart.
 */
data class EzraRestartState(
    val claims: List<BrandClaim>,
    val terminology: List<TerminologyRecord>,
    val content: List<ContentItem>,
    val risks: List<BrandRiskRecord>,
    val decisions: List<EzraDecisionRecord>,
    val lessons: List<EzraLessonRecord>,
    val objectives: List<EzraObjective>,
    val realObjectives: List<EzraRealObjective> = emptyList(),
)
