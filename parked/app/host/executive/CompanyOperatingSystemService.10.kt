package app.host.executive

import app.host.hq.HqAccessContext
import app.host.persistence.CompanyOperatingRepository
import app.host.security.SecretScrubGuard
import app.shared.domain.CompanyConsultation
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyExecutiveState
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyMemoryPage
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyOperatingRun
import app.shared.domain.CompanyUsage
import app.shared.domain.CompanyWorkspace
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class CompanyOperatingSystemService(
    private val repository: CompanyOperatingRepository,
    private val clock: () -> Instant,
    private val json: Json = Json { encodeDefaults = true },
) {

    // Runs the block and records an operating run with its outcome, evidence and involved executives.
    private fun <T> audited(
        context: HqAccessContext,
        mode: CompanyDataMode,
        operation: String,
        objectiveId: String? = null,
        block: () -> T,
    ): T {
        // Validation and the objective id check run before the try, so a rejected caller or
        // objective id throws without any run being recorded.
        requireContext(context, mode)
        objectiveId?.let { SecretScrubGuard.requireClear(it) }
        // The duration is taken from nanoTime and divided by 1_000_000 to store whole
        // milliseconds; for example, 2_500_000 ns is recorded as 2.
        val start = System.nanoTime(); var outcome = "FAILED"
        var evidenceRefs = emptyList<String>(); var executivesInvolved = emptyList<String>()
        // A fresh id is used unless the result or the failure carries its own correlation id.
        var correlationId: String = opaqueId()
        var recordedObjectiveId = objectiveId
        var recordedOperation = operation
        try {
            val result = block()
            when (result) {
                is CompanyConsultation -> {
                    evidenceRefs = result.evidenceRefs
                    executivesInvolved = result.executiveInputs.map(CompanyExecutiveInput::executiveId)
                }

                is CompanyWorkspace -> {
                    evidenceRefs = result.evidenceRefs
                    executivesInvolved = result.inputs.map(CompanyExecutiveInput::executiveId)
                }

                is CompanyMemoryPage -> evidenceRefs = result.evidenceRefs
                is CompanyUsage -> evidenceRefs =
                    result.executives.flatMap(CompanyExecutiveUsage::evidenceRefs).distinct()

                is CompanyObjective -> {
                    evidenceRefs = result.evidence
                    // An objective result replaces the generated correlation id and the caller's
                    // objective id, so the run points at the objective actually produced.
                    correlationId = result.correlationId
                    recordedObjectiveId = result.objectiveId
                }

                is CompanyOperatingEvent -> {
                    evidenceRefs = evidence(result.payload); correlationId = result.correlationId
                }

                is CompanyOperatingPayload.Review -> evidenceRefs = result.evidenceRefs
                is List<*> -> evidenceRefs = result.flatMap {
                    when (it) {
                        is CompanyExecutiveState -> it.evidenceRefs
                        is CompanyOperatingPayload.History -> it.evidenceRefs
                        else -> emptyList()
                    }
                }.distinct()

                else -> {}
            }
            // Marking success only after the evidence is gathered means a throw from block() or
            // from the field mapping is recorded as FAILED.
            outcome = "SUCCESS"; return result
        } catch (failure: CompanyDependencyCycleRejected) {
            // A rejected dependency cycle is still rethrown, but its run takes this operation name
            // and the dependency's evidence, executives and correlation id instead of the
            // caller's.
            recordedOperation = "DEPENDENCY_CYCLE_REJECTED"
            evidenceRefs = failure.dependency.evidenceRefs
            executivesInvolved =
                listOf(failure.dependency.fromExecutive, failure.dependency.toExecutive)
            correlationId = failure.correlationId
            throw failure
        } finally {
            // Recording happens in finally, so every call writes exactly one run, success or
            // failure, before the result returns or the exception propagates.
            repository.recordRun(
                CompanyOperatingRun(
                    opaqueId(),
                    context.tenantId,
                    context.human.userId,
                    mode,
                    recordedOperation,
                    recordedObjectiveId,
                    correlationId,
                    outcome,
                    (System.nanoTime() - start) / 1_000_000,
                    executivesInvolved,
                    evidenceRefs,
                    clock(),
                ))
        }
    }

    private fun requireContext(context: HqAccessContext, mode: CompanyDataMode) {
        // Checks happen in order: a non-blank tenant, membership in that tenant, then a live
        // session at the current clock time.
        require(
            context.tenantId.isNotBlank() && context.human.isMemberOf(context.tenantId) && context.human.isSessionAlive(
                clock()
            )
        ) { "Verified application membership and live session are required" }
        requireOperator(context)
        // UNCLASSIFIED is refused even for a valid operator.
        require(mode != CompanyDataMode.UNCLASSIFIED) { "UNCLASSIFIED is not an operating data mode" }
    }

    companion object
}
