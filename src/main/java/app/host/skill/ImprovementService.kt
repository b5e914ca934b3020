/*
 * Exposes the improvement loop's observation and proposal operations by forwarding each call, with
 * its arguments unchanged, to the shared SkillService. It keeps no state of its own, so any
 * validation, storage, state-transition and idempotency rules belong to SkillService.
 */
package app.host.skill

import app.shared.contracts.http.ApproveProposalRequest
import app.shared.contracts.http.ApproveProposalResponse
import app.shared.contracts.http.CreateObservationRequest
import app.shared.contracts.http.CreateProposalRequest
import app.shared.contracts.http.ImprovementObservationDto
import app.shared.contracts.http.ImprovementProposalDto
import app.shared.contracts.http.UpdateObservationStateRequest
import app.shared.contracts.http.UpdateProposalStateRequest

// --- Improvement loop: observations and proposals, delegated to SkillService.
class ImprovementService(private val skills: SkillService) {
    fun createObservation(req: CreateObservationRequest): String = skills.createObservation(req)
    /**
     * The Boolean from SkillService is returned as is.
     */
    fun updateObservationState(id: String, req: UpdateObservationStateRequest): Boolean =
        skills.updateObservationState(id, req)
    fun observationsForSkill(skillId: String): List<ImprovementObservationDto> = skills.observationsForSkill(skillId)

    fun createProposal(req: CreateProposalRequest, requestedBy: String): String =
        skills.createProposal(req, requestedBy)
    /**
     * requestedBy is passed through, so SkillService receives the acting user for the state
     * change.
     */
    fun updateProposalState(id: String, req: UpdateProposalStateRequest, requestedBy: String): Boolean =
        skills.updateProposalState(id, req, requestedBy)
    fun proposalsForSkill(skillId: String): List<ImprovementProposalDto> = skills.proposalsForSkill(skillId)
    /**
     * Unlike create, update and reject, approval takes no separate requestedBy argument;
     * everything SkillService gets comes from the request.
     */
    fun approveProposal(req: ApproveProposalRequest): ApproveProposalResponse =
        skills.approveProposal(req)
    /**
     * idempotencyKey defaults to null, so callers may omit it; it is forwarded unchanged together
     * with the optional reason.
     */
    fun rejectProposal(
        proposalId: String,
        reason: String?,
        requestedBy: String,
        idempotencyKey: String? = null,
    ): Boolean =
        skills.rejectProposal(proposalId, reason, requestedBy, idempotencyKey)
}
