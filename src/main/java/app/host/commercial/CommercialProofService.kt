package app.host.commercial

import app.host.persistence.CommercialProofRepository
import app.shared.domain.CommercialProofDefinitions
import app.shared.domain.CommercialProofGate
import app.shared.domain.CommercialProofStatus
import app.shared.domain.CommercialProofSummary
import app.shared.domain.CommercialProofSummaryRenderer
import app.shared.domain.CommercialProofSummaryStatus
import app.shared.domain.EvidenceClass

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Commercial proof gates.
 *
 * Guarantees: no gate can be marked proven with synthetic/test evidence; a gate's
 * prerequisites must themselves be proven; revoked means revoked — re-verification
 * needs a new evidence chain, and every change is logged.
 */
class CommercialProofService(private val repo: CommercialProofRepository) {

    /** Seeds the required gate definitions idempotently. */
    fun initialiseRegistry(traceId: String = newId()): List<CommercialProofGate> {
        // Keyed by gateId so existing rows, including proven or revoked ones, are never
        // overwritten by the seed definitions.
        val existing = repo.loadAllGates().associateBy { it.gateId }
        CommercialProofDefinitions.initialRegistry(traceId).forEach { gate ->
            if (gate.gateId !in existing) repo.upsertGate(gate)
        }
        // Reloaded rather than returned from the merge, so the result reflects what the repository
        // actually stores after seeding.
        return repo.loadAllGates()
    }

    fun gate(gateId: String): CommercialProofGate =
        repo.loadGate(gateId) ?: throw UnknownProofGate(gateId)

    fun allGates(): List<CommercialProofGate> = repo.loadAllGates()

    fun summary(traceId: String = newId(), now: Instant = Clock.System.now()): CommercialProofSummary =
        CommercialProofSummaryRenderer.build(repo.loadAllGates(), traceId, now)

    /**
     * Records a pre-proof state (blocked/in-progress/partial/failed). These changes are
     * never silent — they write a gate event.
     */
    fun markWorking(
        gateId: String,
        status: CommercialProofStatus,
        actor: String,
        reason: String,
        traceId: String = newId(),
    ): CommercialProofGate {
        // PROVEN and REVOKED are excluded so those transitions always go through the checks in
        // prove() and revoke().
        require(status in WORKING_STATES) { "markWorking supports only $WORKING_STATES" }
        require(actor.isNotBlank() && reason.isNotBlank()) { "gate changes require an actor and reason" }
        val current = gate(gateId)
        // Once decided, a gate cannot drift back to a working state; revoke() is the only way out
        // of PROVEN.
        if (current.status == CommercialProofStatus.PROVEN || current.status == CommercialProofStatus.REVOKED) {
            throw ProofGateException("gate $gateId is ${current.status}; use revoke() to change a decided gate")
        }
        // The failure reason is only replaced on FAILED; moving to another working state keeps any
        // earlier failure reason.
        val updated = current.copy(status = status, failureReason = if (status == CommercialProofStatus.FAILED) reason else current.failureReason)
        repo.upsertGate(updated)
        // The event records both the old and new status, so the log alone can reconstruct each
        // transition.
        repo.insertGateEvent(gateId, current.status, status, actor, reason)
        return updated
    }

    /**
     * Proves a gate. Rejected when the gate is already revoked, when any prerequisite
     * is not itself proven, when no evidence is given, or when the evidence contains a
     * blank reference or is not external runtime evidence.
     */
    fun prove(
        gateId: String,
        evidenceRefs: List<String>,
        verificationAuthority: String,
        confidence: Int,
        traceId: String = newId(),
    ): CommercialProofGate {
        require(verificationAuthority.isNotBlank()) { "a verification authority is required" }
        // Looked up before the stored gate, so prerequisites and required evidence come from the
        // definition, not from stored fields that could differ.
        val definition = CommercialProofDefinitions.definition(gateId)
        val current = gate(gateId)
        // A revoked gate cannot be proven again in place; proving here would silently clear the
        // revocation reason.
        if (current.status == CommercialProofStatus.REVOKED) {
            throw ProofGateException("gate $gateId is REVOKED; re-verification requires a new evidence chain")
        }
        // Prerequisites must be proven — re-verified at prove time against a freshly
        // rendered summary, never trusted from a stored flag.
        val summaryById = CommercialProofSummaryRenderer.build(repo.loadAllGates(), traceId, Clock.System.now())
            .gates.associateBy { it.gateId }
        // A prerequisite counts only if every condition holds; a stored PROVEN with a leftover
        // failure reason or non-external evidence is still listed as unmet.
        val unproven = definition.prerequisites.filterNot { prereqId ->
            val prereq = gate(prereqId) // fails closed for unknown gates too
            // Every condition below must hold for the prerequisite to count as proven:
            // stored PROVEN status, no revocation, no failure, external-runtime evidence
            // chain, and a freshly rendered PROVEN summary.
            prereq.status == CommercialProofStatus.PROVEN &&
                prereq.revocationReason.isNullOrBlank() &&
                prereq.failureReason.isNullOrBlank() &&
                CommercialProofSummaryRenderer.classifyEvidence(prereq.evidenceRefs) ==
                EvidenceClass.EVIDENCE_EXTERNAL_RUNTIME &&
                summaryById[prereqId]?.status == CommercialProofSummaryStatus.PROVEN
        }
        // A denial is logged with an unchanged status before throwing, so refused attempts leave a
        // trace.
        if (unproven.isNotEmpty()) {
            repo.insertGateEvent(gateId, current.status, current.status, verificationAuthority,
                "PROOF_DENIED prerequisites unmet: $unproven")
            throw ProofGateException("gate $gateId prerequisites not PROVEN: $unproven")
        }
        // An empty list is refused without writing a gate event, unlike the other denials.
        if (evidenceRefs.isEmpty()) {
            throw ProofGateException("gate $gateId requires evidence: ${definition.requiredEvidence}")
        }
        // Refuse blank references and synthetic/test evidence shape.
        if (evidenceRefs.any { it.isBlank() } ||
            CommercialProofSummaryRenderer.classifyEvidence(evidenceRefs) != EvidenceClass.EVIDENCE_EXTERNAL_RUNTIME
        ) {
            repo.insertGateEvent(gateId, current.status, current.status, verificationAuthority,
                "PROOF_DENIED synthetic evidence rejected")
            throw ProofGateException("synthetic/test evidence cannot prove a commercial gate: $evidenceRefs")
        }
        // Built fresh instead of copied, so revocationReason and failureReason from earlier states
        // are not carried into the proven gate.
        val proven = CommercialProofGate(
            gateId = definition.gateId,
            description = definition.description,
            prerequisites = definition.prerequisites,
            requiredEvidence = definition.requiredEvidence,
            evidenceRefs = evidenceRefs,
            status = CommercialProofStatus.PROVEN,
            confidence = confidence,
            verificationAuthority = verificationAuthority,
            provenAt = Clock.System.now(),
            traceId = traceId,
        )
        // The gate row is written before its event; if the event insert fails, the gate stays
        // PROVEN without a log entry.
        repo.upsertGate(proven)
        repo.insertGateEvent(gateId, current.status, CommercialProofStatus.PROVEN, verificationAuthority,
            "proven with ${evidenceRefs.size} evidence refs")
        return proven
    }

    /** Revokes a gate, recording the reason and a gate event. */
    fun revoke(gateId: String, actor: String, reason: String, traceId: String = newId()): CommercialProofGate {
        // Only the reason is checked; a blank actor is accepted here, unlike markWorking.
        require(reason.isNotBlank()) { "revocation requires a reason" }
        val current = gate(gateId)
        // Revoking has no status precondition, so a gate in any state, even already REVOKED, can
        // be revoked again with a new reason.
        val updated = current.copy(status = CommercialProofStatus.REVOKED, revocationReason = reason)
        repo.upsertGate(updated)
        repo.insertGateEvent(gateId, current.status, CommercialProofStatus.REVOKED, actor, reason)
        return updated
    }

    private fun newId(): String = UUID.randomUUID().toString()

    companion object {
        // States markWorking may set; PROVEN and REVOKED go through prove() and revoke().
        private val WORKING_STATES = setOf(
            CommercialProofStatus.IN_PROGRESS,
            CommercialProofStatus.PARTIAL,
            CommercialProofStatus.BLOCKED,
            CommercialProofStatus.FAILED,
        )
    }
}
