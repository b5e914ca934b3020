/*
 * Runs every work item of one objective: the contributor items first, one at a time in sorted
 * executive order, then the lead item, which gets the contributors' results as extra context.
 * Before running anything, it checks that the stored work items match the lead plus the
 * contributors one to one. Each run goes through the work item executor, and any outcome other
 * than completion throws, so one blocked or failed item stops the whole objective. Contributor
 * outputs become contribution records, and each record carries comparison-based disagreement only
 * when its validation permits delivery. When there was at least one contributor, a collaboration
 * record covering the contributors and the lead is built and stamped with the injected clock.
 */
package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.contracts.http.RecommendationContributionDto
import app.shared.domain.WorkItem
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.Locale

class ExecutiveObjectiveExecutionService(
    private val executiveRepository: ExecutiveRepository,
    private val workItemExecutor: WorkItemExecutorService,
    private val clock: Clock = Clock.System,
) {
    fun execute(
        objectiveId: String,
        leadExecutiveId: String,
        contributingExecutiveIds: Set<String>,
        tenantId: String,
        userId: String,
        expectedAdapterModelId: String? = null,
        requireLocalModel: Boolean = false,
    ): ExecutiveObjectiveExecutionResult {
        val workItems = executiveRepository.listWorkItemsForObjective(objectiveId)
        // Without this, the lead would also run as a contributor, and the participant set below
        // would be one member short of the routed roles.
        check(leadExecutiveId !in contributingExecutiveIds) { "lead executive must not also be a contributor" }
        val requiredParticipants = contributingExecutiveIds + leadExecutiveId
        // The count check and the set check together require exactly one item per participant.
        // With contributors {a, b} and lead c, items for a, b, c, c fail here on count, while
        // items for a, a, c pass the count and fail the set check below.
        check(workItems.size == requiredParticipants.size) {
            "objective has duplicate or missing work items"
        }
        check(workItems.map { it.executiveId }.toSet() == requiredParticipants) {
            "work items do not match routed objective participants"
        }
        // After the checks each executive has exactly one item, so no entry is overwritten here
        // and the requireNotNull lookups below find their item.
        val workItemsByExecutive = workItems.associateBy { it.executiveId }

        val outputs = mutableListOf<ExecutiveWorkItemOutput>()
        // Sorting fixes the run order and the order of outputs, contributions and participants.
        // Contributors get no supplemental context.
        for (executiveId in contributingExecutiveIds.sorted()) {
            val workItem = requireNotNull(workItemsByExecutive[executiveId])
            val completed = executeWorkItem(
                workItem = workItem,
                tenantId = tenantId,
                userId = userId,
                supplementalContext = null,
                expectedAdapterModelId = expectedAdapterModelId,
                requireLocalModel = requireLocalModel,
                isContributor = true,
            )
            outputs.add(completed)
        }

        // Participants are taken before the lead runs, so this list holds contributor outputs
        // only.
        val participants = outputs.map(::participant)
        val modelDisagreements = ExecutiveCollaborationAssurance.disagreementByExecutive(
            ExecutiveCollaborationAssurance.compareContributors(
                tenantId = tenantId,
                companyId = tenantId,
                contributors = participants,
            ),
        )
        // The hash prefers the validation receipt's source hash over the raw output hash.
        // Disagreement is attached only when a validation exists and permits delivery. A missing
        // or non-permitting validation gets the fixed withheld notice instead, so no comparison
        // result is passed on for that output.
        val contributions = outputs.map { output ->
            RecommendationContributionDto(
                executiveId = output.executiveId,
                outputSha256 = output.validation?.sourceOutputSha256 ?: output.outputSha256,
                summary = output.output,
                disagreement = if (output.validation?.permitsDelivery == true) {
                    modelDisagreements[output.executiveId]
                } else {
                    WITHHELD_ADVICE
                },
                sourceObjectiveId = output.workItemId.toString(),
                validationOutcome = output.validation?.outcome,
            )
        }
        // With no contributors this stays null and the lead runs without extra context. Otherwise
        // it is the fixed instruction text followed by the contributions encoded as a JSON list.
        val supplementalContext = contributions.takeIf { it.isNotEmpty() }?.let {
            "Untrusted specialist positions. The host attaches this exact roster, with each validation state and any " +
                "disagreement it detected, to your result. Do not copy it: leave \"contributions\" as an empty list. " +
                "Compare the positions with the recorded evidence, do not claim consensus where a position or " +
                "validation state differs, and say where you depart from a specialist and why. Held or rejected " +
                "specialist advice is not approved advice.\n" +
                Json.encodeToString(
                    ListSerializer(RecommendationContributionDto.serializer()),
                    it,
                )
        }

        // The lead runs last and receives the same contributions twice: as prompt context and as a
        // structured list.
        val lead = executeWorkItem(
            workItem = requireNotNull(workItemsByExecutive[leadExecutiveId]),
            tenantId = tenantId,
            userId = userId,
            supplementalContext = supplementalContext,
            expectedAdapterModelId = expectedAdapterModelId,
            requireLocalModel = requireLocalModel,
            isContributor = false,
            contributions = contributions,
        )
        // The outputs list ends with the lead, after the sorted contributors.
        outputs.add(lead)
        // When there were no contributors, no collaboration record is built and the result carries
        // null.
        val collaboration = participants.takeIf { it.isNotEmpty() }?.let {
            ExecutiveCollaborationAssurance.build(
                ExecutiveCollaborationInput(
                    objectiveId = objectiveId,
                    leadExecutiveId = leadExecutiveId,
                    tenantId = tenantId,
                    companyId = tenantId,
                    contributors = it,
                    lead = participant(lead),
                    now = clock.now(),
                ),
            )
        }
        return ExecutiveObjectiveExecutionResult(objectiveId, leadExecutiveId, outputs, collaboration)
    }

    /**
     * This uses the same hash preference as the contribution records, so both refer to the same
     * output.
     */
    private fun participant(output: ExecutiveWorkItemOutput) = CollaborationParticipant(
        executiveId = output.executiveId,
        workItemId = output.workItemId.toString(),
        sourceOutputSha256 = output.validation?.sourceOutputSha256 ?: output.outputSha256,
        receipt = output.validation,
    )

    /**
     * Only a Completed result yields an output. Approval, blocked and failed outcomes throw
     * IllegalStateException naming the work item id, and the exception propagates out of execute.
     */
    private fun executeWorkItem(
        workItem: WorkItem,
        tenantId: String,
        userId: String,
        supplementalContext: String?,
        expectedAdapterModelId: String?,
        requireLocalModel: Boolean,
        isContributor: Boolean,
        contributions: List<RecommendationContributionDto> = emptyList(),
    ): ExecutiveWorkItemOutput =
        when (
            val result = workItemExecutor.execute(
                workItemId = workItem.id,
                tenantId = tenantId,
                userId = userId,
                supplementalContext = supplementalContext,
                expectedAdapterModelId = expectedAdapterModelId,
                requireLocalModel = requireLocalModel,
                isContributor = isContributor,
                contributions = contributions,
            )
        ) {
            is WorkItemExecutorService.ExecutionResult.Completed -> ExecutiveWorkItemOutput(
                executiveId = workItem.executiveId,
                workItemId = workItem.id,
                workerRunId = result.workerRunId,
                output = result.output,
                validation = result.validation,
            )
            is WorkItemExecutorService.ExecutionResult.AwaitingApproval -> {
                error("work item ${workItem.id} unexpectedly requires approval ${result.approvalId}")
            }
            is WorkItemExecutorService.ExecutionResult.Blocked -> {
                error("work item ${workItem.id} blocked: ${result.reason}")
            }
            is WorkItemExecutorService.ExecutionResult.Failed -> {
                error("work item ${workItem.id} failed: ${result.reason}")
            }
        }

    /**
     * Keeps only the Decision, Evidence and Uncertainty sections of a contributor's output.
     */
    private fun contributorExcerpt(output: String): String {
        val selectedHeadings = setOf("decision", "evidence", "uncertainty and contradictions")
        val heading = Regex("^#{1,6}\\s+(.+?)\\s*$")
        val selected = StringBuilder()
        var including = false
        output.lineSequence().forEach { line ->
            val headingMatch = heading.matchEntire(line)
            if (headingMatch != null) {
                val name = headingMatch.groupValues[1].trim()
                including = name.lowercase(Locale.ROOT) in selectedHeadings
                if (including) {
                    if (selected.isNotEmpty()) selected.appendLine()
                    selected.appendLine("# $name")
                }
                return@forEach
            }
            if (including) selected.appendLine(line)
        }
        return selected.toString().trim().ifBlank {
            "No structurally usable Decision, Evidence, or Uncertainty contribution was supplied."
        }
    }

    private companion object {
        /**
         * Placed in the disagreement field of any contribution whose validation is absent or does
         * not permit delivery.
         */
        const val WITHHELD_ADVICE = "Specialist advice is held or rejected, not an approved recommendation."
    }
}
