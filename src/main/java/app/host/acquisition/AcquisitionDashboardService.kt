package app.host.acquisition

import app.host.persistence.AcquisitionRepository
import app.shared.domain.AcquisitionDashboard
import app.shared.domain.OutreachStatus
import app.shared.domain.PipelineStage
import app.shared.domain.QualificationStatus

/**
 * Computes [AcquisitionDashboard] from persisted state. This is a projection,
 * not a source of truth: every number is derived from `loadProspects()` and
 * `loadExperiments()` rather than cached separately.
 *
 * Stage milestones compare `stage.ordinal`, so a prospect at a later stage
 * also counts toward the earlier stage milestones unless it ended in a
 * terminal negative stage.
 */
class AcquisitionDashboardService(private val repo: AcquisitionRepository) {

    private val TERMINAL_NEGATIVE = setOf(
        PipelineStage.DISQUALIFIED,
        PipelineStage.LOST,
        PipelineStage.DO_NOT_CONTACT,
    )

    /**
     * autonomyRatio is not derived here; it is passed through unchanged, and NaN, infinities and
     * values outside 0.0..1.0 are rejected before any repository read.
     */
    fun dashboard(autonomyRatio: Double = 0.0): AcquisitionDashboard {
        require(autonomyRatio.isFinite() && autonomyRatio in 0.0..1.0) {
            "autonomyRatio must be finite and within 0.0..1.0"
        }
        val prospects = repo.loadProspects()

        // These are positive milestone reconstruction metrics, not mutually
        // exclusive final buckets. A contacted prospect may later be lost,
        // disqualified, or opt out while still counting as having been reached.
        val contacted = prospects.count {
            // A SENT or REPLIED outreach status counts even when the stage is terminal negative,
            // so a reached prospect that was later lost still counts as contacted.
            it.outreachStatus == OutreachStatus.SENT ||
                it.outreachStatus == OutreachStatus.REPLIED ||
                it.stage.ordinal >= PipelineStage.CONTACTED.ordinal &&
                    it.stage !in TERMINAL_NEGATIVE
        }
        val responded = prospects.count {
            it.stage.ordinal >= PipelineStage.RESPONDED.ordinal &&
                it.stage !in TERMINAL_NEGATIVE
        }
        // Meetings are not tracked separately here; the count is the same as responded.
        val meetings = responded
        // Qualification comes from qualificationStatus alone, so a prospect that was later lost or
        // disqualified still counts as qualified.
        val qualified = prospects.count {
            it.qualificationStatus == QualificationStatus.QUALIFIED ||
                it.qualificationStatus == QualificationStatus.QUALIFIED_WITH_CONSTRAINTS
        }
        val p44Readiness = prospects.count { it.stage == PipelineStage.READY_FOR_P44 }
        // DO_NOT_CONTACT is left out of lost even though it is terminal negative.
        val lost =
            prospects.count { it.stage == PipelineStage.LOST || it.stage == PipelineStage.DISQUALIFIED }
        val offers = prospects.count {
            it.stage.ordinal >= PipelineStage.DESIGN_PARTNER_PROPOSED.ordinal &&
                it.stage !in TERMINAL_NEGATIVE
        }
        val experiments = repo.loadExperiments()
        // Each zero denominator yields 0.0 rather than NaN. For example, 3 responded out of 12
        // contacted gives 0.25.
        return AcquisitionDashboard(
            prospects.size,
            prospects.size,
            qualified,
            contacted,
            responded,
            meetings,
            prospects.count {
                // This discovery milestone uses the same rule as the others: the DISCOVERY stage
                // or any later stage, unless the prospect ended in a terminal negative stage.
                it.stage.ordinal >= PipelineStage.DISCOVERY.ordinal &&
                    it.stage !in TERMINAL_NEGATIVE
            },
            offers,
            p44Readiness,
            lost,
            if (contacted == 0) 0.0 else responded.toDouble() / contacted,
            if (prospects.isEmpty()) 0.0 else qualified.toDouble() / prospects.size,
            if (prospects.isEmpty()) 0.0 else p44Readiness.toDouble() / prospects.size,
            experiments.sumOf { it.costUsd },
            experiments.sumOf { it.humanMinutes },
            autonomyRatio,
        )
    }
}
