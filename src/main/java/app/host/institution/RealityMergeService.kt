/*
 * Decides merge requests: evaluate yields the first denial reason or null. Submit stamps the
 * decision, reason and time onto a copy of the request, stores it and logs an event. Only an
 * accepted request is then applied to canonical state.
 */
package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.ConstitutionalKernel
import app.shared.domain.EvidenceTier
import app.shared.domain.FactFreshness
import app.shared.domain.MergeDecision
import app.shared.domain.RealityMergeRequest
import kotlinx.datetime.Clock

/**
 * The Reality Merge Service. Claim classes need minimum evidence
 * tiers, stale evidence cannot carry an external claim, unresolved
 * contradictions block, and Constitutional Kernel protections are
 * never merged. Accepted merges are applied to Canonical State;
 * decisions are logged.
 */
class RealityMergeService(private val repo: InstitutionRepository) {

    fun submit(request: RealityMergeRequest): RealityMergeRequest {
        val denial = evaluate(request)
        val decision = if (denial == null) MergeDecision.ACCEPTED else MergeDecision.REJECTED
        val decided = request.copy(
            decision = decision,
            decisionReason = denial ?: "evidence policy satisfied at tier ${request.evidenceTier}",
            decidedAt = Clock.System.now(),
        )
        repo.upsertMergeRequest(decided)
        repo.insertEvent(
            if (denial == null) "MERGE_ACCEPTED" else "MERGE_REJECTED",
            request.mergeRequestId,
            """{"claim":"${request.claimClass}","tier":"${request.evidenceTier}","reason":"${decided.decisionReason}"}""",
        )
        // Runs only after the decision and its event are stored.
        if (denial == null) {
            repo.applyCanonicalEntry(request.proposedCanonicalDiff, request.proposedValue, request.mergeRequestId)
        }
        return decided
    }

    /**
     * The first failing check gives the reason, in the order kernel protection, minimum tier,
     * staleness, contradictions.
     */
    private fun evaluate(request: RealityMergeRequest): String? {
        // Kernel protection is checked before any evidence rule.
        if (ConstitutionalKernel.protects(request.proposedCanonicalDiff) ||
            ConstitutionalKernel.protects(request.claimClass.name)
        ) return "merge touches a Constitutional Kernel protection"

        // Tiers rank by enum declaration order, so a tier passes when it is declared at or after
        // the claim's minimumTier.
        if (request.evidenceTier.ordinal < request.claimClass.minimumTier.ordinal) {
            return "evidence tier ${request.evidenceTier} below required " +
                "${request.claimClass.minimumTier} for ${request.claimClass}"
        }
        // Staleness only matters from E2_EXTERNAL_AUTHORITATIVE_OBSERVATION upward; stale evidence
        // at a lower tier still passes.
        if (request.evidenceTier.ordinal >= EvidenceTier.E2_EXTERNAL_AUTHORITATIVE_OBSERVATION.ordinal &&
            request.freshness == FactFreshness.STALE
        ) return "stale evidence cannot carry an external claim"

        if (request.contradictions.isNotEmpty()) {
            return "unresolved contradictions on the subject: ${request.contradictions.size}"
        }
        return null
    }
}
