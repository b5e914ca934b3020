/*
 * Creates, updates and lists acquisition experiments stored in AcquisitionRepository.
 * openExperiment checks and trims the variant strings, gives the record a fresh experimentId and
 * DESIGNED status, and stores it. recordProgress looks up the stored record, lets the caller build
 * a changed copy, and stores that copy only if it passes every check. Since all checks run before
 * the upsert, a rejected update writes nothing.
 */
package app.host.acquisition

import app.host.persistence.AcquisitionRepository
import app.shared.domain.AcquisitionExperiment
import app.shared.domain.AcquisitionExperimentStatus
import app.shared.domain.OutreachChannel
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Designs, records, and advances acquisition experiments. There is no spend
 * authority: [recordProgress] rejects any attempt to record spend.
 */
class AcquisitionExperimentService(private val repo: AcquisitionRepository) {

    /**
     * When no traceId is given, each call gets its own random one. It is separate from the
     * experimentId, which is always generated, so callers can reuse one traceId across
     * experiments.
     */
    fun openExperiment(
        channel: OutreachChannel,
        icpVariant: String,
        positioningVariant: String,
        offerVariant: String,
        messageVariant: String,
        traceId: String = java.util.UUID.randomUUID().toString(),
    ): AcquisitionExperiment {
        // isNotBlank rejects empty and whitespace-only values. Values that pass are stored
        // trimmed, so "  A " is saved as "A".
        require(icpVariant.isNotBlank()) { "icpVariant is required" }
        require(positioningVariant.isNotBlank()) { "positioningVariant is required" }
        require(offerVariant.isNotBlank()) { "offerVariant is required" }
        require(messageVariant.isNotBlank()) { "messageVariant is required" }
        require(traceId.isNotBlank()) { "traceId is required" }
        val experiment = AcquisitionExperiment(
            experimentId = java.util.UUID.randomUUID().toString(),
            channel = channel,
            icpVariant = icpVariant.trim(),
            positioningVariant = positioningVariant.trim(),
            offerVariant = offerVariant.trim(),
            messageVariant = messageVariant.trim(),
            status = AcquisitionExperimentStatus.DESIGNED,
            createdAt = Clock.System.now(),
            traceId = traceId.trim(),
        )
        repo.upsertExperiment(experiment)
        return experiment
    }

    fun recordProgress(
        experimentId: String,
        update: (AcquisitionExperiment) -> AcquisitionExperiment,
    ): AcquisitionExperiment {
        // singleOrNull yields null for both no match and several matches, so duplicate ids also
        // fail as "unknown experiment".
        val current = repo.loadExperiments().singleOrNull { it.experimentId == experimentId }
            ?: throw IllegalArgumentException("unknown experiment: $experimentId")
        val updated = update(current)
        // The caller may return any copy. Here only id, channel and createdAt are pinned, while
        // status, variants and traceId may change.
        require(
            updated.experimentId == current.experimentId &&
                updated.channel == current.channel &&
                updated.createdAt == current.createdAt
        ) { "experiment identity and channel are immutable" }
        // Any non-zero costUsd is rejected: no spend authority is granted
        // for acquisition experiments.
        require(updated.costUsd == 0.0) {
            "general spend authority is not granted for acquisition experiments"
        }
        require(
            updated.prospectCount >= 0 && updated.delivered >= 0 && updated.replies >= 0 &&
                updated.positiveReplies >= 0 && updated.negativeReplies >= 0 && updated.meetings >= 0 &&
                updated.qualified >= 0 && updated.offers >= 0 && updated.accepted >= 0
        ) { "experiment funnel counts must be non-negative" }
        // Counts must shrink along prospectCount ≥ delivered ≥ replies ≥ meetings. For example,
        // 10, 8, 3 with 2 positive and 1 negative replies passes, but 2 positive and 2 negative
        // fails.
        require(updated.delivered <= updated.prospectCount) {
            "delivered cannot exceed prospectCount"
        }
        require(updated.replies <= updated.delivered) { "replies cannot exceed delivered" }
        require(updated.positiveReplies + updated.negativeReplies <= updated.replies) {
            "positiveReplies + negativeReplies cannot exceed replies"
        }
        require(updated.meetings <= updated.replies) { "meetings cannot exceed replies" }
        require(updated.qualified <= updated.prospectCount) { "qualified cannot exceed prospectCount" }
        // The qualified branch is bounded by prospectCount, not by meetings, and offers ≥ accepted
        // follow from qualified.
        require(updated.offers <= updated.qualified) { "offers cannot exceed qualified" }
        require(updated.accepted <= updated.offers) { "accepted cannot exceed offers" }
        repo.upsertExperiment(updated)
        return updated
    }

    fun experiments(): List<AcquisitionExperiment> = repo.loadExperiments()
}
