/*
 * Decides whether one outreach message to a prospect may go out, and records the attempt either
 * way. attemptOutreach gets the prospect's eligibility from the registry, validates the message
 * claims, checks earlier sends, stage and channel authorisation, then inserts an OutreachRecord.
 * The registry is told of the send only when no gate fails.
 */
package app.host.acquisition

import app.host.persistence.AcquisitionRepository
import app.shared.domain.ChannelAuthorisation
import app.shared.domain.OutreachChannel
import app.shared.domain.OutreachEligibility
import app.shared.domain.OutreachRecord
import app.shared.domain.OutreachStatus
import app.shared.domain.PipelineStage
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Governed outreach. A message is only marked *sent* if every gate passes.
 * Otherwise it is recorded as a denied attempt with a clear reason.
 */
class OutreachGovernor(
    private val repo: AcquisitionRepository,
    private val claims: ClaimsDisciplineValidator,
    private val registry: ProspectRegistryService,
    /** Channel -> authorisation state provider. */
    private val channelAuthorisation: (OutreachChannel) -> ChannelAuthorisation,
) {
    /**
     * Blank inputs throw. Every other denial comes back as a stored record with sent false and a
     * denialReason.
     */
    fun attemptOutreach(
        prospectId: String,
        channel: OutreachChannel,
        messageRef: String,
        complianceChecked: Boolean,
        brandQaRef: String,
        traceId: String = UUID.randomUUID().toString(),
    ): OutreachRecord {
        require(brandQaRef.isNotBlank()) { "brand QA evidence is required" }
        require(messageRef.isNotBlank()) { "outreach message content is required" }

        val prospect = registry.evaluateOutreachEligibility(prospectId, complianceChecked)
        val claimsResult = claims.validate(messageRef)
        // A prospect counts as already contacted if its status is SENT or REPLIED, or if any
        // stored outreach record for it was sent.
        val alreadySent = prospect.outreachStatus == OutreachStatus.SENT ||
            prospect.outreachStatus == OutreachStatus.REPLIED ||
            repo.loadOutreach(prospectId).any { it.sent }

        // Only the first failing gate is reported. For example, an eligible prospect with allowed
        // claims and no earlier send, but not in stage OUTREACH_READY, gets the stage reason even
        // if the channel is also unauthorised.
        val denialReason: String? = when {
            prospect.outreachEligibility != OutreachEligibility.ELIGIBLE ->
                "outreach eligibility: ${prospect.outreachEligibility}"
            !claimsResult.allowed ->
                "claims violations: ${claimsResult.violations.joinToString(",")}"
            alreadySent -> "duplicate outreach denied: outreach already sent for prospect $prospectId"
            prospect.stage != PipelineStage.OUTREACH_READY ->
                "prospect stage ${prospect.stage} is not OUTREACH_READY"
            channelAuthorisation(channel) != ChannelAuthorisation.AVAILABLE_AUTHORISED ->
                "channel $channel is not authorised/available"
            else -> null
        }

        val now = Clock.System.now()
        val record = OutreachRecord(
            outreachId = UUID.randomUUID().toString(),
            prospectId = prospectId,
            channel = channel,
            messageRef = messageRef.take(200),
            claimsCheckRef = if (claimsResult.allowed) "claims-ok:${traceId}" else "claims-denied:${traceId}",
            brandQaEvidenceRef = brandQaRef,
            complianceCheckRef = if (complianceChecked) "compliance-ok" else "compliance-missing",
            sent = denialReason == null,
            sentAt = if (denialReason == null) now else null,
            denialReason = denialReason,
            recordedAt = now,
            traceId = traceId,
        )
        // Denied attempts are stored too. The registry is updated only after the insert, and only
        // for sends.
        repo.insertOutreach(record)
        if (record.sent) {
            registry.recordOutreachSent(prospectId, record.outreachId, now, "operator", traceId)
        }
        return record
    }
}
