/*
 * Takes a work item through claim, approval, model call, validation and recording. The claim step
 * runs under a lock on this service: it checks tenant, status, approval and model, then marks the
 * item RUNNING, so a second concurrent call finds it no longer QUEUED or BLOCKED. The model call
 * and validation run outside the lock. The item then ends COMPLETED with a REPORT evidence record,
 * or FAILED when the model throws or returns blank output. Any other exception returns it to
 * QUEUED and propagates.
 */
package app.host.executive

import app.host.model.ModelAdapter
import app.host.persistence.ExecutiveRepository
import app.host.session.ApprovalService
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.RecommendationContributionDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveEvidence
import app.shared.domain.Id
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemStatus
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Runs one routed work item on its executive's model and records the outcome. High-risk items wait
 * for a single-use human approval; every output is validated before it counts as advice.
 */
class WorkItemExecutorService(
    private val executiveRepository: ExecutiveRepository,
    private val modelAdapterFor: (modelId: String) -> ModelAdapter,
    private val approvalService: ApprovalService? = null,
    private val evidenceFor: (WorkItem) -> List<RecommendationEvidenceDto> = { emptyList() },
    private val validator: ExecutiveRecommendationValidator = ExecutiveRecommendationValidator(),
    private val clock: Clock = Clock.System,
) {
    // Completed is returned for any non-blank output, whatever the validation outcome, so callers
    // must read validation to know whether the advice may be delivered.
    sealed class ExecutionResult {
        data class Completed(
            val workerRunId: Id,
            val output: String,
            val validation: ExecutiveRecommendationValidationDto?,
        ) : ExecutionResult()
        data class AwaitingApproval(val approvalId: String) : ExecutionResult()
        data class Blocked(val reason: String) : ExecutionResult()
        data class Failed(val reason: String) : ExecutionResult()
    }

    fun execute(
        workItemId: Id,
        tenantId: String,
        userId: String,
        grantedApprovalId: String? = null,
        supplementalContext: String? = null,
        expectedAdapterModelId: String? = null,
        requireLocalModel: Boolean = false,
        isContributor: Boolean = false,
        contributions: List<RecommendationContributionDto> = emptyList(),
    ): ExecutionResult {
        // The lock covers only this instance; the load, check and update sequence depends on it to
        // stop two threads claiming the same item.
        val claimed = synchronized(this) {
            val item = executiveRepository.loadWorkItem(workItemId) ?: return ExecutionResult.Failed("work item $workItemId not found")
            if (item.tenantReference != tenantId) return ExecutionResult.Blocked("work item belongs to another tenant")
            // Only QUEUED and BLOCKED items can be claimed; RUNNING, COMPLETED and FAILED items
            // are refused.
            if (item.status != WorkItemStatus.QUEUED && item.status != WorkItemStatus.BLOCKED) {
                return ExecutionResult.Blocked("work item is ${item.status}")
            }
            // Approval is checked before the item is marked running, so an item that is waiting
            // for approval keeps its status.
            approvalBlock(item, userId, grantedApprovalId)?.let { return it }
            // An explicit expected model overrides the routed one, and the adapter must then
            // report that same id.
            val modelId = expectedAdapterModelId ?: item.allowedModelId
            if (modelId.isBlank()) return ExecutionResult.Blocked("no model is routed for work item $workItemId")
            val adapter = try {
                modelAdapterFor(modelId)
            } catch (failure: IllegalArgumentException) {
                return ExecutionResult.Blocked(failure.message ?: "model $modelId is unavailable")
            }
            if (expectedAdapterModelId != null && adapter.modelId != expectedAdapterModelId) {
                return ExecutionResult.Blocked("model ${adapter.modelId} is not the expected $expectedAdapterModelId")
            }
            if (requireLocalModel && !adapter.isLocal) return ExecutionResult.Blocked("model ${adapter.modelId} is not local")
            val running = item.copy(status = WorkItemStatus.RUNNING)
            executiveRepository.updateWorkItem(running)
            running to adapter
        }
        val (item, adapter) = claimed
        // The run id is recorded on the item for completion and for both failure paths, but not
        // when an unexpected exception requeues it.
        val runId = Id("run-${UUID.randomUUID()}")
        try {
            // Evidence is fetched once and used for both the prompt and the validation, so the
            // model is judged on exactly what it was shown.
            val evidence = evidenceFor(item)
            val output = try {
                adapter.generate(prompt(item, evidence, supplementalContext, isContributor))
            } catch (failure: Exception) {
                executiveRepository.updateWorkItem(item.copy(status = WorkItemStatus.FAILED, workerRunIds = item.workerRunIds + runId.value))
                return ExecutionResult.Failed("model call failed: ${failure.message ?: failure::class.simpleName}")
            }
            if (output.isBlank()) {
                executiveRepository.updateWorkItem(item.copy(status = WorkItemStatus.FAILED, workerRunIds = item.workerRunIds + runId.value))
                return ExecutionResult.Failed("model returned no output")
            }
            val now = clock.now()
            // companyId is set to the tenant id, so evidence must carry the tenant id as its
            // company id to count as in scope.
            val validation = validator.validate(
                output,
                ExecutiveRecommendationContext(
                    issuerExecutiveId = item.executiveId,
                    tenantId = tenantId,
                    companyId = tenantId,
                    model = ExecutiveModelIdentity(adapter.provider.name, adapter.modelId, adapter.isLocal),
                    now = now,
                    evidence = evidence,
                ),
                contributions,
            )
            // The summary holds the outcome plus at most 200 cleaned characters of public text;
            // for a held outcome that text is the hold notice, not the model's words. contentHash
            // ties the record to the raw output.
            executiveRepository.insertEvidence(
                ExecutiveEvidence(
                    id = Id("evidence-${UUID.randomUUID()}"),
                    executiveId = item.executiveId,
                    objectiveId = item.objectiveId,
                    workItemId = item.id.value,
                    kind = EvidenceKind.REPORT,
                    summary = "${validation.outcome}: ${ExecutiveDecisionAssurance.clean(validation.publicText, 200)}",
                    contentHash = validation.sourceOutputSha256,
                    contentRef = "work-item://${item.id.value}/${runId.value}",
                    publishedAt = now,
                    executiveVersion = executiveRepository.loadInstance(item.executiveId)?.manifestVersion ?: 1,
                ),
            )
            executiveRepository.updateWorkItem(item.copy(status = WorkItemStatus.COMPLETED, workerRunIds = item.workerRunIds + runId.value))
            return ExecutionResult.Completed(runId, output, validation)
        } catch (failure: Exception) {
            // Requeues the item so it can be claimed again, then rethrows the original exception.
            executiveRepository.updateWorkItem(item.copy(status = WorkItemStatus.QUEUED))
            throw failure
        }
    }

    /** Null when the item may run; otherwise why it waits or stops. */
    private fun approvalBlock(item: WorkItem, userId: String, grantedApprovalId: String?): ExecutionResult? {
        // Items not marked as needing approval run without any approval lookup.
        if (!item.requiresApprovalForHighRisk) return null
        val approvals = approvalService ?: return ExecutionResult.Blocked("high-risk work needs approval, but no approval service is available")
        if (grantedApprovalId == null) {
            // Without a granted id, an approval is requested or an existing one reused, and the
            // caller is told to wait with its id.
            return when (val requested = approvals.requestOrReuse(APPROVAL_KIND, item.id.value, userId, "Execute high-risk work item: ${item.title}")) {
                is ApprovalService.Result.Ok -> ExecutionResult.AwaitingApproval(requested.value.id)
                is ApprovalService.Result.Failure -> ExecutionResult.Blocked("approval could not be requested: ${requested.code}")
            }
        }
        val approval = approvals.find(grantedApprovalId)
        return when {
            // The approval must be of this kind and target this exact item, so an approval for one
            // item cannot unlock another.
            approval == null || approval.kind != APPROVAL_KIND || approval.targetId != item.id.value ->
                ExecutionResult.Blocked("approval $grantedApprovalId does not cover this work item")
            approval.state == ApprovalStateDto.APPROVED -> null
            // A still-requested approval gives AwaitingApproval again; any state other than
            // APPROVED or REQUESTED blocks.
            approval.state == ApprovalStateDto.REQUESTED -> ExecutionResult.AwaitingApproval(approval.id)
            else -> ExecutionResult.Blocked("approval $grantedApprovalId is ${approval.state}")
        }
    }

    // Builds the prompt in a fixed order: identity, role, work item, criteria, evidence, optional
    // extra context, then the JSON shape that validate expects. An executive with no registry
    // definition falls back to its id and a generic title.
    private fun prompt(
        item: WorkItem,
        evidence: List<RecommendationEvidenceDto>,
        supplementalContext: String?,
        isContributor: Boolean,
    ): String = buildString {
        val definition = CanonicalExecutiveRuntimeRegistry.definition(item.executiveId)
        appendLine("You are ${definition?.manifest?.name ?: item.executiveId}, ${definition?.manifest?.title ?: "an executive"}.")
        definition?.charter?.let { appendLine("Purpose: ${it.purpose}") }
        appendLine(if (isContributor) "Give your specialist position on the work below." else "You lead this work; give the team's recommendation.")
        appendLine("Work item: ${item.title}")
        appendLine(item.description)
        appendLine("Acceptance criteria:")
        item.acceptanceCriteria.forEach { appendLine("- $it") }
        if (evidence.isEmpty()) {
            appendLine("No evidence was retrieved. State nothing as fact; mark what you do not know.")
        } else {
            appendLine("Retrieved evidence (cite by id):")
            // Each evidence line is the id and statement, with " = value unit" added only when a
            // value exists. Example: e1, "Revenue", 100, "money" gives "- e1: Revenue = 100
            // money".
            evidence.forEach { appendLine("- ${it.id}: ${it.statement}${it.value?.let { v -> " = $v ${it.unit.orEmpty()}" }.orEmpty()}") }
        }
        supplementalContext?.let { appendLine(it) }
        // The requested keys match ModelRecommendation's fields except contributions, which the
        // decoder ignores; the host's own contributions are passed to validate instead.
        appendLine(
            "Answer with one JSON object: {\"publicText\": string, \"claims\": [{\"id\", \"text\", \"classification\", " +
                "\"evidenceIds\", \"calculationId\"}], \"calculations\": [{\"id\", \"inputs\": [{\"name\", \"value\", \"unit\", " +
                "\"currency\", \"evidenceId\"}], \"formula\", \"resultUnit\", \"scale\", \"kind\", \"statedResult\"}], " +
                "\"confidence\": 0-100, \"supportingClaimIds\", \"riskClaimIds\", \"limitations\", \"contributions\": []}.",
        )
    }

    private companion object {
        /**
         * The same kind is used when requesting approval and when checking a granted one.
         */
        const val APPROVAL_KIND = "WORK_ITEM_EXECUTION"
    }
}
